// Stand-in for the phone's media session service: a Robolectric shadow of MediaSessionManager.createSession.
// Robolectric leaves the system side of a MediaSession as a do-nothing proxy, so no controller reaches the
// session. The session record made here keeps what the session publishes (queue, metadata, playback state,
// extras, flags, launch intent) for its controllers, and hands each controller call to the session's
// callback, as the phone's session service does.
package com.lanrebex.stubs;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaSessionManager.class)
public class ShadowSessionManager extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        SessionRecord record = new SessionRecord(callback, tag);
        Object session = Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class, ISessionController.class}, record);
        record.binder.attachInterface((ISessionController) session, ISessionController.class.getName());
        return (ISession) session;
    }

    private static final class SessionRecord implements InvocationHandler {
        private final ISessionCallback callback;
        private final String tag;
        private final Binder binder = new Binder();
        private final Map<String, Object> published = Collections.synchronizedMap(new HashMap<>());

        SessionRecord(ISessionCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public Object invoke(Object session, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "asBinder":
                    return binder;
                case "getController":
                    return session;
                case "getTag":
                    return tag;
                case "getPackageName":
                    return RuntimeEnvironment.getApplication().getPackageName();
                case "getBinderForSetQueue":
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                            queue -> published.put("Queue", new ParceledListSlice<>(queue)));
                case "resetQueue":
                    published.remove("Queue");
                    return null;
                case "sendMediaButton":
                    Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.view.KeyEvent) args[1]);
                    callback.onMediaButton((String) args[0], Process.myPid(), Process.myUid(), button, 0, null);
                    return true;
                default:
                    break;
            }
            // A set call is only stored for later get calls, and no controller callback hears of
            // the change, unlike the phone's session service, which tells each registered
            // controller callback.
            if (method.getDeclaringClass() == ISession.class && name.startsWith("set")) {
                published.put(name.substring(3), args[0]);
                return null;
            }
            Object value = name.startsWith("get") ? published.get(name.substring(3)) : args == null ? null : forward(name, args);
            if (value == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            }
            return method.getReturnType() == long.class ? ((Number) value).longValue() : value;
        }

        // A controller call such as play(pkg) or sendCommand(pkg, ...) reaches the callback as
        // onPlay(pkg, pid, uid) or onCommand(pkg, pid, uid, ...).
        private Object forward(String name, Object[] args) throws Exception {
            String action = name.startsWith("send") ? name.substring(4) : name;
            String target = "on" + Character.toUpperCase(action.charAt(0)) + action.substring(1);
            for (Method method : ISessionCallback.class.getMethods()) {
                if (method.getName().equals(target) && method.getParameterCount() == args.length + 2) {
                    Object[] callArgs = new Object[args.length + 2];
                    callArgs[0] = args[0];
                    callArgs[1] = Process.myPid();
                    callArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                    method.invoke(callback, callArgs);
                }
            }
            return null;
        }
    }
}
