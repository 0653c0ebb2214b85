// Stand-in for the NativeScript runtime: a JavaScript runtime cannot run on a JVM.
// It keeps nothing for an instance; a call of a script method runs the base class's
// implementation of that method, as the runtime does for a method that the script leaves to its base.
package com.tns;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public final class Runtime {
    private Runtime() {
    }

    public static void initInstance(Object instance) {
    }

    public static Object callJSMethod(Object instance, String methodName, Class<?> retType, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Overloads match on argument count only; the most derived declaration found first
                // is used.
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    try {
                        return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                                .findSpecial(type.getSuperclass(), methodName, methodType, type)
                                .bindTo(instance).invokeWithArguments(params);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(methodName);
    }
}
