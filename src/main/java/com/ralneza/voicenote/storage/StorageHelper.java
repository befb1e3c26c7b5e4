package com.ralneza.voicenote.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class calls the volume methods of {@link StorageManager}
 * through Java reflection.
 */
public class StorageHelper {

    /**
     * Holds the first Context passed to getInstance; later calls reuse it and ignore their own
     * context.
     */
    private static StorageHelper sInstance = null;

    private StorageManager storageManager = null;

    private StorageHelper(Context application) {
        storageManager = (StorageManager) application
                .getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Returns the singleton instance of StorageHelper.
     *
     * @return a instance of {@link StorageHelper}.
     */
    public static synchronized StorageHelper getInstance(Context context) {
        // Rejects null even when an instance already exists, so callers cannot rely on a cached
        // instance to skip the argument.
        if (context == null) {
            throw new NullPointerException("application can't be null");
        }

        // Safe against double creation only because getInstance is synchronized.
        if (sInstance == null) {
            sInstance = new StorageHelper(context);
        }
        return sInstance;
    }

    /**
     * Returns the array consists of {@link VolumeWrapper} objects. Each
     * {@link VolumeWrapper} object represents Storage. Will return an empty
     * Array if no volumes are returned from getVolumeList or the method failed.
     */
    public VolumeWrapper[] getVolumes() {
        VolumeWrapper[] volumes = null;
        // The method lookup is repeated on every call; a missing method or a failed invoke both
        // reach the empty-array branch below.
        Object[] volumeObjects = invokeVolumeList(getVolumeListMethod());
        if (volumeObjects == null) {
            volumes = new VolumeWrapper[0];
        } else {
            int len = volumeObjects.length;
            volumes = new VolumeWrapper[len];
            for (int i = 0; i < len; i++) {
                // Each wrapper holds the raw StorageVolume object and resolves its getters later,
                // so a volume with no usable getters still takes a slot here.
                VolumeWrapper volume = new VolumeWrapper(volumeObjects[i]);
                volumes[i] = volume;
            }
        }
        return volumes;
    }

    // Get getVolumeList method.
    private Method getVolumeListMethod() {
        Method method = null;
        try {
            method = storageManager.getClass().getMethod("getVolumeList",
                    (Class<?>[]) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    private Object[] invokeVolumeList(Method method) {
        Object[] volumes = null;
        if (method != null) {
            try {
                // The cast assumes getVolumeList returns an array; any other return type throws
                // ClassCastException, which is not caught.
                volumes = (Object[]) method.invoke(storageManager,
                        (Object[]) null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return volumes;
    }

    /**
     * Returns the state of a volume at a given path, which in return invoke
     * getVolumeState. Returns null if the method failed.
     */
    public String getVolumeState(String path) {
        // A null path is passed through to getVolumeState unchecked; failures print a stack trace
        // and give null rather than throwing.
        return (String) invokeMethod(getVolumeStateMethod(), path);
    }

    // Get getVolumeState method.
    private Method getVolumeStateMethod() {
        Method method = null;
        try {
            method = storageManager.getClass().getMethod("getVolumeState",
                    String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    private Object invokeMethod(Method method, Object... args) {
        Object value = null;
        if (method != null) {
            try {
                // Exceptions thrown inside getVolumeState arrive wrapped in
                // InvocationTargetException and are swallowed, giving null.
                value = method.invoke(storageManager, args);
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
