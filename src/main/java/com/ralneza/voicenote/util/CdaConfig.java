/*
 * Decides whether a network permission check is needed, using a resource flag on Android N and
 * later and, below N, static carrier, locale and one-image values. initCdaConfigure fills those
 * values from two resource entries, parsing the second as XML into a ProfileInfo, so it must run
 * before isNeedCheckNetwork for the older path to see them; until then they keep their defaults of
 * false and empty strings. A device model number read from a system property decides the remaining
 * case.
 */
package com.ralneza.voicenote.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ralneza.voicenote.R;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CdaConfig {

    /**
     * Static state shared by every caller and written only by initCdaConfigure; a later call
     * overwrites it.
     */
    private static boolean mIsOneImage = false;
    private static String mCarrierName = "";
    private static String mLocaleName = "";

    /**
     * Returns whether the network permission check is needed.
     */
    public static boolean isNeedCheckNetwork(Context context) {
        boolean ret = true;
        Logger.logInfo("isNeedCheckNetwork mIsOneImage:"
                + mIsOneImage + " mCarrierName:" + mCarrierName + " mLocaleName:" + mLocaleName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ret = context.getResources().getBoolean(R.bool.config_enableNetworkPermissionDialog);
            Logger.logInfo("isNeedCheckNetwork config_enableNetworkPermissionDialog: " + ret);
        } else {
            // Below N the checks run in order: one of three carrier names forces true; otherwise a
            // locale that is empty or outside the four listed names gives false when mIsOneImage
            // is set or the model is not special, and true for a special model; a listed locale
            // gives true. With the defaults (false, "", "") the result equals isSpecialModel().
            if (!TextUtils.isEmpty(mCarrierName) &&
                    (mCarrierName.equalsIgnoreCase("CMCC")
                            || mCarrierName.equalsIgnoreCase("China Telecom")
                            || mCarrierName.equalsIgnoreCase("China Unicom"))) {
                ret = true;
            } else if (TextUtils.isEmpty(mLocaleName)
                    || (!mLocaleName.equalsIgnoreCase("CTA")
                    && !mLocaleName.equalsIgnoreCase("Operation Test")
                    && !mLocaleName.equalsIgnoreCase("Certification with root")
                    && !mLocaleName.equalsIgnoreCase("CHINA"))) {
                if (mIsOneImage || !isSpecialModel()) {
                    ret = false;
                } else {
                    ret = true;
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public static void initCdaConfigure(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources resources = context.getResources();
        // If the first resource entry is missing, the method returns at once and leaves all three
        // static values as they were.
        try {
            resources.getValue("@FIHCDAOneImage@isCDAValid", typedValue,
                    false);
        } catch (Resources.NotFoundException e) {
            Logger.logError("initCDAConfigure error" + e);
            return;
        }
        if (typedValue == null) {
            mIsOneImage = false;
        } else {
            CharSequence oneImageVal = typedValue.coerceToString();
            // Only text equal to "true", case included, sets the flag; any other value clears it.
            if (oneImageVal.equals("true")) {
                mIsOneImage = true;
            } else {
                mIsOneImage = false;
            }
        }
        // The profile XML is read into the same TypedValue only when the flag is set, so carrier
        // and locale stay unchanged otherwise.
        if (mIsOneImage) {
            resources.getValue("@FIHCDAOneImage@getProfileInfo",
                    typedValue, false);
            if (typedValue == null) {
                return;
            }
            String xmlcontent = typedValue.coerceToString().toString();
            ProfileInfo profileInfo = parseProfileInfo(xmlcontent);
            // A parse failure yields null and keeps the old values; a document lacking Carrier or
            // Locale elements assigns null, which isNeedCheckNetwork treats like an empty string
            // through TextUtils.isEmpty.
            if (profileInfo != null) {
                mLocaleName = profileInfo.locale;
                mCarrierName = profileInfo.carrier;
            }
        }
        Logger.logInfo("initCDAConfigure mIsOneImage:" + mIsOneImage
                + " mLocaleName:" + mLocaleName
                + " mCarrierName:" + mCarrierName);
    }

    /**
     * Walks the XML with a pull parser, keeping the most recent text in tmpstr and storing it when
     * a Brand, Carrier or Locale end tag closes; names match without regard to case. A later
     * element with the same name replaces an earlier value. Any exception returns null, while null
     * input returns an object whose fields are all null.
     */
    private static ProfileInfo parseProfileInfo(String xmlstr) {
        ProfileInfo info = new ProfileInfo();
        String tmpstr = "";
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
                            // Clearing the text at each start tag keeps an element without text
                            // from inheriting the text of a previous one.
                            tmpstr = "";
                            break;
                        case XmlPullParser.END_TAG:
                            String tagName = xmlPullParser.getName();
                            // Each tag takes the text since its start tag, so for
                            // <Carrier>CMCC</Carrier> carrier becomes "CMCC"; an empty element
                            // gives "".
                            if (tagName.compareToIgnoreCase("Brand") == 0) {
                                info.brand = tmpstr;
                            } else if (tagName.compareToIgnoreCase("Carrier") == 0) {
                                info.carrier = tmpstr;
                            } else if (tagName.compareToIgnoreCase("Locale") == 0) {
                                info.locale = tmpstr;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            tmpstr = xmlPullParser.getText();
                            break;
                    }
                    eventType = xmlPullParser.next();
                }
            } catch (XmlPullParserException e) {
                Logger.logError("parser exception:" + e);
                info = null;
            } catch (IOException e) {
                Logger.logError("parser exception:" + e);
                info = null;
            } catch (Exception e) {
                Logger.logError("parser exception:" + e);
                info = null;
            }
        }
        return info;
    }

    static class ProfileInfo {
        String brand;
        String carrier;
        String locale;
    }

    /**
     * Returns whether the device model number marks a special model.
     */
    private static boolean isSpecialModel() {
        // Matches fixed prefixes and suffixes of the model number; for example "12XY" matches by
        // prefix and "XY0C" by suffix.
        String modelnum = getModelNum();
        boolean ret = false;
        if ((null != modelnum && modelnum.startsWith("10"))
                || modelnum.startsWith("0S")
                || modelnum.startsWith("12")
                || modelnum.startsWith("13")
                || modelnum.startsWith("1B")
                || modelnum.endsWith("0A")
                || modelnum.endsWith("0C")
                || modelnum.endsWith("0T")
                || modelnum.endsWith("CN")) {
            ret = true;
        }
        return ret;
    }

    /**
     * Reads a system property through reflection on the SystemProperties class; since get is
     * static, the receiver passed to invoke is ignored. Any reflection failure leaves the empty
     * string, which matches none of the patterns in isSpecialModel.
     */
    private static String getModelNum() {
        String modelNum = "";
        try {
            Class classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getDeclaredMethod("get", String.class);
            modelNum = (String) method.invoke(classType, "ro.product.model.num");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        Logger.logInfo("getModelNum:" + modelNum);
        return modelNum;
    }
}
