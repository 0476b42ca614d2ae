/*
 * Creates an object through a chosen constructor by reflection, whatever that constructor's
 * visibility.
 */
package com.miui.miwallpaper.utils;

import java.lang.reflect.Constructor;

public class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Makes an instance through the constructor with the given parameter types, including one that
     * is hidden from the SDK.
     */
    public static Object newInstance(Class<?> clazz, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        // Looks only at this class's own constructors, of any visibility, matched exactly by
        // parameter types; when none matches, it throws NoSuchMethodException.
        Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
        // Lifts Java's access checks, so private and package-private constructors can be called.
        constructor.setAccessible(true);
        // args must fit parameterTypes in number and type, with primitives unboxed; an exception
        // thrown by the constructor comes back wrapped in InvocationTargetException.
        return constructor.newInstance(args);
    }
}
