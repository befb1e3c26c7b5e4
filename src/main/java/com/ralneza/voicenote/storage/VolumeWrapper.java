package com.ralneza.voicenote.storage;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper class to get following information of a StorageVolume
 * object through Java reflection:
 * <ul>
 * <li>1.The storage path of this volume.</li>
 * <li>2.The description of this volume.</li>
 * <li>3.Whether this volume is removable.</li>
 * </ul>
 */
public class VolumeWrapper {

    private Object volume = null;

    public VolumeWrapper(Object object) {
        this.volume = object;
    }

    /**
     * Returns the path of this volume or empty String if exception happens when
     * invoking method.
     */
    public String getPath() {
        // A lookup or invoke failure gives null here, which is turned into "" so callers never see
        // null.
        String path = invokeStringMethod(findMethod("getPath",
                (Class<?>[]) null));
        if (path == null) {
            path = "";
        }
        return path;
    }

    /**
     * Returns the description of this volume or empty String if exception
     * happens when invoking method.
     */
    public String getDescription(Context context) {
        String desc = null;
        // On Jelly Bean and later the getDescription(Context) overload is looked up; older
        // releases use the no-argument form. The flag passed must match the overload found, or
        // invoke gets the wrong argument count.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            desc = invokeDescriptionMethod(
                    findMethod("getDescription", Context.class), context, true);
        } else {
            desc = invokeDescriptionMethod(
                    findMethod("getDescription", (Class<?>[]) null), context,
                    false);
        }
        if (desc == null) {
            desc = "";
        }
        return desc;
    }

    private Method findMethod(String name, Class<?>... classes) {
        Method method = null;
        try {
            // Looks up public methods only, including inherited ones, on the runtime class of the
            // wrapped volume.
            method = volume.getClass().getMethod(name, classes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    private String invokeStringMethod(Method method) {
        String value = null;
        if (method != null) {
            try {
                // A null return from getPath stays null here, and a non-String return throws an
                // uncaught ClassCastException.
                value = (String) method.invoke(volume, (Object[]) null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    private String invokeDescriptionMethod(Method method, Context context,
                                           boolean withContext) {
        String value = null;
        if (method != null) {
            try {
                if (withContext) {
                    value = (String) method.invoke(volume, context);
                } else {
                    value = (String) method.invoke(volume, (Object[]) null);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns if it is removable or not or false if exception happens when invoking method.
     */
    public boolean isRemovable() {
        return invokeBooleanMethod(findMethod("isRemovable",
                (Class<?>[]) null));
    }

    private boolean invokeBooleanMethod(Method method) {
        boolean value = false;
        if (method != null) {
            try {
                // Unboxing a null return would throw an uncaught NullPointerException; lookup and
                // invoke failures leave false.
                value = (Boolean) method.invoke(volume, (Object[]) null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

}
