/*
 * Static helpers for the recorder: formatting durations and timestamps, checking free space and
 * the default storage path, binding the recording service, reading settings from shared
 * preferences, listing mounted volumes, and system calls such as notification channels and
 * ringtone broadcasts. Service connections are kept in a static map keyed by the caller, so each
 * bindRecorderService needs a matching unbindRecorderService with the same object. Several helpers
 * reach hidden or vendor methods through reflection and fall back to public values when that
 * fails.
 */
package com.ralneza.voicenote.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralneza.voicenote.R;
import com.ralneza.voicenote.service.SoundRecorderService;
import com.ralneza.voicenote.storage.StorageHelper;
import com.ralneza.voicenote.storage.VolumeInfo;
import com.ralneza.voicenote.storage.VolumeWrapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RecorderUtil {

    /**
     * Maps each bound caller to the wrapper passed to bindService; unbinding looks the wrapper up
     * here because the platform needs the same ServiceConnection instance.
     */
    public static HashMap<Context, DelegatingServiceConnection> activityConnections =
            new HashMap<Context, DelegatingServiceConnection>();

    /**
     * Buffer and formatter reused by formatDuration; the formatter writes into this builder.
     */
    static StringBuilder timeBuilder;
    static Formatter timeFormatter;
    public static int sessionCount = 0;

    /**
     * Splits milliseconds into hours, minutes and seconds; hours do not wrap. For 3,725,000 ms:
     * 3725 s, minutes (3725/60)%60 = 2, hours 1, seconds 5, giving "01:02:05".
     */
    public static String formatDuration(final long duration) {
        long seconds = duration / 1000;
        long minutes = (seconds / 60) % 60;
        long hours = seconds / 3600;
        seconds %= 60;

        if (timeBuilder == null) {
            timeBuilder = new StringBuilder();
        }
        if (timeFormatter == null) {
            // Created once with the locale in effect at the first call, so later locale changes
            // are not picked up.
            timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        }
        // The formatter appends to timeBuilder, so clearing it drops the previous result before
        // formatting.
        timeBuilder.setLength(0);

        return timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Takes seconds since the epoch (multiplied by 1000 for Date) and returns "yyyy/MM/dd HH:mm",
     * or only the "HH:mm" part when the date falls on the current day of the current year in the
     * default time zone.
     */
    public static String formatDateTime(final long dateTimeStamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(dateTimeStamp * 1000);
        String str = format.format(date);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(new Date(System.currentTimeMillis()));
        Calendar dateTimeCalendar = Calendar.getInstance();
        dateTimeCalendar.setTime(date);
        boolean today = dateTimeCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && (dateTimeCalendar.get(Calendar.DAY_OF_YEAR) -
                currentCalendar.get(Calendar.DAY_OF_YEAR)) == 0;
        String[] tmp = str.split(" ");
        if (today) {
            str = tmp[1];
        }

        return str;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Converts free blocks to kilobytes and requires at least 5 * 1024 KB (5 MiB); for example
     * 1000 free blocks of 4096 bytes give 4000 KB, so it returns false.
     */
    public static boolean hasEnoughSpace(Context context) {
        StatFs f = new StatFs(getDefaultStoragePath(context));

        float availableBlocks = f.getAvailableBlocks();
        float blockKilobytes = f.getBlockSize() / (float)1024;
        float size = availableBlocks * blockKilobytes;
        if (size < 5 * 1024) {
            Logger.logDebug("No mem");
            return false;
        } else {
            Logger.logDebug("has mem");
            return true;
        }
    }
    /**
     * Starts the service if needed, and registers with it. Calls onServiceConnected() when the
     * service is connected.
     */
    public static boolean bindRecorderService(Activity activity, ServiceConnection callback) {
        // For an activity embedded in a parent, the service is started from the parent; the
        // connection is still stored under the passed activity.
        Activity realActivity = activity.getParent();
        if (realActivity == null) {
            realActivity = activity;
        }
        ContextWrapper cw = new ContextWrapper(realActivity);
        // Starting the service first matters because the bind below uses flags 0, without
        // BIND_AUTO_CREATE, so binding alone would not create it; the started service also
        // outlives this connection.
        cw.startService(new Intent(cw, SoundRecorderService.class));
        DelegatingServiceConnection conn = new DelegatingServiceConnection(callback);

        // A second bind with the same activity replaces the stored connection, so only the latest
        // one is unbound later.
        activityConnections.put(activity, conn);
        return activity.getApplicationContext().bindService((new Intent()).setClass(
                activity.getApplicationContext(), SoundRecorderService.class), conn, 0);
    }

    /**
     * Unbinds the recorder service, and unregisters the connection.
     */
    public static void unbindRecorderService(Context activity) {
        // With no stored connection there is nothing to unbind.
        DelegatingServiceConnection conn = activityConnections.remove(activity);
        // The application context is used here because bindService was called on it.
        if (conn != null) {
            activity.getApplicationContext().unbindService(conn);
        }
    }

    /**
     * Forwards connect and disconnect callbacks to the caller's connection, ignoring them when no
     * delegate was given.
     */
    private static class DelegatingServiceConnection implements ServiceConnection {
        ServiceConnection delegate;

        DelegatingServiceConnection(ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (delegate != null) {
                delegate.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (delegate != null) {
                delegate.onServiceDisconnected(name);
            }
        }
    }

    // Returns whether the device is in a phone call.
    public static boolean isInCall(Context context) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int audioMode = audioManager.getMode();
        // Only MODE_IN_CALL counts; other modes such as MODE_IN_COMMUNICATION return false.
        return (AudioManager.MODE_IN_CALL == audioMode);
    }


    /**
     * Set by initSupportSelectEncoder and false until then.
     */
    public static boolean supportSelectEncoder = false;

    /**
     * On N and later the value comes from a boolean resource. Below N, when the first resource
     * entry reads "true", the profile XML decides and only the carrier match turns it on;
     * otherwise, or on any Throwable such as a missing resource, the amr.support system property
     * is used with false as default.
     */
    public static void initSupportSelectEncoder(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            RecorderUtil.supportSelectEncoder = context.getResources()
                    .getBoolean(R.bool.config_supportSelectEncoder);
            Logger.logInfo("sSupportSelectEncoder: " + supportSelectEncoder);
        } else {
            try {
                Resources resource = context.getResources();
                TypedValue value = new TypedValue();
                resource.getValue("@FIHCDAOneImage@isCDAValid", value, false);

                boolean isCDAValid = value.coerceToString().equals("true");
                if (isCDAValid) {
                    resource.getValue("@FIHCDAOneImage@getProfileInfo", value, false);
                    String xmlstr = value.coerceToString().toString();
                    Logger.logDebug("ValueString is " + xmlstr);
                    if (!parseCarrierIsCmcc(xmlstr)) {
                        supportSelectEncoder = false;
                    } else {
                        supportSelectEncoder = true;
                    }
                } else {
                    supportSelectEncoder = SystemProperties.getBoolean("amr.support", false);
                }
            } catch (Throwable err) {
                Logger.logError("Read cda info failed");
                supportSelectEncoder = SystemProperties.getBoolean("amr.support", false);
            }
        }
    }

    /**
     * Returns true at the first Carrier end tag whose latest text equals the fixed carrier string
     * exactly, case included; tmpstr is not cleared at start tags, so an empty Carrier element is
     * compared with the text seen before it. Parse errors give false.
     */
    private static boolean parseCarrierIsCmcc(String xmlstr) {
        Logger.logInfo("parserCDAProfileInfoWithPullParser() Begin xmlstr = " + xmlstr);
        String tmpstr = "";
        boolean ret = false;
        if (xmlstr != null && "" != xmlstr) {
            try {
                XmlPullParserFactory pullparseFactory = XmlPullParserFactory
                        .newInstance();
                pullparseFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = pullparseFactory.newPullParser();
                StringReader stringReader = new StringReader(xmlstr);
                xmlPullParser.setInput(stringReader);

                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            String tagName = xmlPullParser.getName();
                            if (tagName.compareToIgnoreCase("Carrier") == 0) {
                                Logger.logInfo("set vale = " + tmpstr);
                                if ("CMCC".equals(tmpstr)) {
                                    ret = true;
                                    return ret;
                                }
                            }
                            break;
                        case XmlPullParser.TEXT:
                            tmpstr = xmlPullParser.getText();
                            break;
                    }
                    eventType = xmlPullParser.next();
                }
            } catch (XmlPullParserException e) {
                Logger.logInfo("parser exception:" + e);
                return false;
            } catch (IOException e) {
                Logger.logInfo("parser exception:" + e);
                return false;
            } catch (Exception e) {
                Logger.logInfo("parser exception:" + e);
                return false;
            }
        }
        Logger.logInfo("parserCDAProfileInfoWithPullParser() End");
        return ret;
    }

    /**
     * Returns the default storage path.
     */
    public static String getDefaultStoragePath(Context context) {
        // Tries, in order: a vendor storage class loaded by the system class loader, then a
        // getDefaultPath declared on the StorageManager runtime class, then the external storage
        // directory. callNoArgMethod returns null instead of throwing, so most failures reach the
        // final null check rather than the catch blocks.
        String path = null;
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageManagerExClass =
                    classLoader.loadClass("com.mediatek.storage.StorageManagerEx");
            // newInstance needs an accessible no-argument constructor; its failure goes to the
            // general catch and the external storage directory.
            Object storageManagerEx = storageManagerExClass.newInstance();
            path = (String) callNoArgMethod(storageManagerEx, "getDefaultPath");
        } catch (ClassNotFoundException e) {
            try {
                path = (String) callNoArgMethod(storageManager, "getDefaultPath");
            } catch (Exception err) {
                path = Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception e) {
            path = Environment.getExternalStorageDirectory().toString();
        }
        if (null == path) {
            path = Environment.getExternalStorageDirectory().toString();
        }
        return path;
    }

    public static Object callNoArgMethod(Object subject,
                                                String methodName) {
        // Uses the runtime class of subject with getDeclaredMethod, so only methods declared on
        // that exact class are found, not inherited ones; a null subject throws before the guarded
        // call.
        return callMethodSafely(subject.getClass(), subject, methodName);
    }

    public static Object
    callMethodSafely(final Class<?> clazz, final Object receiver, String methodName) {
        try {
            return RecorderUtil.invokeDeclaredMethod(clazz, receiver, methodName);
        } catch (Exception err) {
            // Failures are ignored; null is returned.
        }
        return null;
    }

    public static Object invokeDeclaredMethod(final Class<?> clazz,
                                                    final Object receiver,
                                                    final String methodName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object ret = null;
        // getDeclaredMethod throws NoSuchMethodException rather than returning null, and
        // setAccessible lets private methods be called.
        final Method method = clazz.getDeclaredMethod(methodName);
        if (method != null) {
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            ret = method.invoke(receiver);
        }
        return ret;
    }

    /**
     * All settings live in the private "SettingPrefsFile"; sort_flag defaults to 0.
     */
    public static int getSortFlag(Context context) {
        SharedPreferences preference =
                context.getSharedPreferences("SettingPrefsFile",
                        Context.MODE_PRIVATE);
        return preference.getInt("sort_flag", 0);
    }

    /**
     * get the permission notice flag.
     * @return boolean
     */
    public static boolean getPermissionNoticeFlag(Context context) {
        SharedPreferences preference =
                context.getSharedPreferences("SettingPrefsFile",
                        Context.MODE_PRIVATE);
        // Returns true when the key was never written.
        return preference.getBoolean("permission_notice_flag", true);
    }

    /**
     * set the permission notice flag.
     */
    public static void setPermissionNoticeFlag(Context context, boolean showflag) {
        SharedPreferences preference =
                context.getSharedPreferences("SettingPrefsFile",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean("permission_notice_flag", showflag);
        // commit writes synchronously and blocks until the value is stored.
        edit.commit();
    }

    /**
     * Asks StorageHelper for every volume and keeps those whose state is "mounted". Unmounted
     * volumes leave path and description null and are skipped; mounted ones are always kept
     * because VolumeWrapper returns "" rather than null when reflection fails.
     */
    public static ArrayList<VolumeInfo> getExternalVolumes(Context context) {
        ArrayList<VolumeInfo> infos = new ArrayList<VolumeInfo>();
        for (VolumeWrapper volume : StorageHelper.getInstance(context).getVolumes()) {
            VolumeInfo info = new VolumeInfo();
            if ("mounted".equals(StorageHelper.getInstance(context).getVolumeState(
                    volume.getPath()))) {
                info.setRemovable(volume.isRemovable());
                info.setPath(volume.getPath());
                info.setDescription(volume.getDescription(context));
            }

            if (info.getPath() != null && info.getDescription() != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    public static Uri getAudioContentUri(){
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    public static String getFileName(String filePath){
        // Returns the part after the last "/", or the whole string when there is none (lastIndexOf
        // gives -1); null and "" come back unchanged.
        return (!TextUtils.isEmpty(filePath)) ? filePath.substring(filePath.lastIndexOf("/") + 1) : filePath;
    }

    public static String getFileNameWithoutExtension(String filePath) {
        String name = getFileName(filePath);
        if (!TextUtils.isEmpty(name)) {
            int idx = name.lastIndexOf(".");
            // Requiring idx > 0 keeps names that only start with a dot, such as ".nomedia", whole;
            // "a.b.mp3" becomes "a.b".
            if (idx > 0) {
                name = name.substring(0, idx);
            }
        }
        return name;
    }

    public static long getFileSize(String filePath){
        // File.length gives 0 for a file that does not exist.
        return new File(filePath).length();
    }

    public static void toggleSoftInput(boolean activate, Context context,
            View currentFocus) {
        // Every exception is caught and printed, including a null currentFocus when hiding the
        // keyboard.
        try {
            InputMethodManager methodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activate) {
                methodManager.showSoftInput(currentFocus,
                        InputMethodManager.SHOW_IMPLICIT);
            } else {
                methodManager.hideSoftInputFromWindow(
                        currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createNotificationChannel(Context context) {
        Logger.logDebugWithTag("SoundRecorderUtil", "createNotificationChannel");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        String channelId = "id_channel_recorder";
        CharSequence channelName = context.getResources().getString(R.string.notification_channel_name);
        // Low importance; the result of making the channel non-blockable through reflection is
        // only logged and does not stop creation.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(
                channelId, channelName, importance);
        boolean result = ReflectUtil.setChannelBlockable(notificationChannel,
                false);
        Logger.logDebugWithTag("SoundRecorderUtil", "Block result: " + result);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static boolean hasMultiSim(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int count = telephonyManager.getPhoneCount();
        Logger.logDebugWithTag("SoundRecorderUtil", "Phone count: " + count);
        // True only when the telephony service reports more than one phone slot.
        return count > 1;
    }

    public static void setCallRingtone(Context context, Uri uri) {
        if (null == context || null == uri) {
            throw new NullPointerException("context/ringtone is null.");
        }
        Intent intent = new Intent("AP_SET_CALL_RINGTONE");
        // On O and later the flag is read by reflection; if the field cannot be read, the value of
        // FLAG_ACTIVITY_NEW_TASK is added instead. The URI goes as a string extra under
        // callringUri.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int includeBackgroundFlag = ReflectUtil.readStaticIntField(
                    "android.content.Intent", "FLAG_RECEIVER_INCLUDE_BACKGROUND",
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(includeBackgroundFlag);
        }
        intent.putExtra("callringUri", uri.toString());
        context.sendBroadcast(intent);
    }
}
