// Stand-in for the phone's media session service, controller side: Robolectric's MediaController shadow
// answers metadata and playback state from fields of its own; this one asks the session, as a phone does.
package com.lanrebex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaController.class)
public class ShadowSessionController extends ShadowMediaController {
    @RealObject
    private MediaController controller;

    @Implementation
    protected MediaMetadata getMetadata() {
        return reflector(ControllerReflector.class, controller).getMetadata();
    }

    @Implementation
    protected PlaybackState getPlaybackState() {
        return reflector(ControllerReflector.class, controller).getPlaybackState();
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        MediaMetadata getMetadata();

        @Direct
        PlaybackState getPlaybackState();
    }
}
