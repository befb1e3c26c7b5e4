/*
 * Reflection helpers that read a static int field by class and field name and call a
 * NotificationChannel setter, each turning every failure into a default or false result after
 * printing the stack trace.
 */
package com.ralneza.voicenote.util;

import android.app.NotificationChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

    private static final String TAG = ReflectUtil.class.getSimpleName();

    /**
     * Returns defaultValue when the class or field is missing or unreadable; setAccessible lets
     * private fields be read, and getInt(null) works only for static fields. The value is logged
     * in decimal and hex.
     */
    public static int readStaticIntField(String fullClassName, String staticFieldName,
                                               int defaultValue) {
        int fieldValue = defaultValue;
        try {
            Class<?> clz = Class.forName(fullClassName);
            Field field = clz.getDeclaredField(staticFieldName);
            field.setAccessible(true);
            fieldValue = field.getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String hex = Integer.toHexString(fieldValue);
        Logger.logDebugWithTag(TAG, "fieldValue " + staticFieldName + ": "
                + fieldValue + " ; hex: " + hex);
        return fieldValue;
    }

    // Calls NotificationChannel.setBlockableSystem through reflection;
    // returns whether the call succeeded.
    public static boolean setChannelBlockable(NotificationChannel notificationChannel,
                                                    boolean block) {
        try {
            Class<?> clz = Class.forName("android.app.NotificationChannel");
            Method setBlockableSystem = clz.getMethod("setBlockableSystem", boolean.class);
            setBlockableSystem.setAccessible(true);
            // An exception thrown inside the setter arrives as InvocationTargetException and also
            // returns false.
            setBlockableSystem.invoke(notificationChannel, block);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
