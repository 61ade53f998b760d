package com.baidu.cloud.hdrkit.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;

import com.baidu.cloud.hdrkit.HDRInfo;
import com.baidu.cloud.hdrkit.utils.HdrPrefs;
import com.baidu.cloud.hdrkit.utils.Logger;

import java.util.regex.Pattern;

/**
 * check HDR10/HLG/Hable support in current system
 */
public class HdrSupport {

    /**
     * The tag names HDRInfo, not this class, so log lines from here carry "[HDRInfo]".
     */
    private static final String TAG = HDRInfo.class.getSimpleName();

    // Device blacklists
    // Format: "Manufacturer.Model" or "ManufacturerPattern+HwDecoderNamePrefix"
    // Example
    // "HUAWEI.*+OMX.hisi": HUAWEI devices whose HDR10 hardware decoder name starts with "OMX.hisi"
    @Deprecated
    private static final String[] TRUE_HDR_BLACKLIST = {
            "HUAWEI.*+OMX.hisi",
            "Xiaomi.Redmi Note 8 Pro"
    };
    @Deprecated
    private static final String[] TRUE_HLG_BLACKLIST = {
            "HUAWEI.*+OMX.hisi",
            "Xiaomi.MI CC9 Pro"
    };
    @Deprecated
    private static final String[] HABLE_BLACKLIST = {

    };
    @Deprecated
    private static final String[] TRUE_HLG_TV_VE_BLACKLIST = {
            "(.*?)\\.(.*?)*+OMX.qcom",
            "Xiaomi.Redmi Note 8 Pro"
    };

    /**
     * Devices checked by isHdrTvBlacklisted.
     */
    private static final String[] HDR_TV_BLACKLIST = {
            "HUAWEI.DVC-AN20"
    };

    /**
     * check whether device supports HDR10 output.
     * <p>
     * A value cached in preferences takes precedence; otherwise the EGL extensions of the
     * default display are checked for EGL_EXT_gl_colorspace_bt2020_pq.
     */
    public static boolean supportsHdr10(Context context) {
        // The cached value wins even when false, so a stored false suppresses the EGL query
        // entirely.
        if (HdrPrefs.hasKey(context, "EGLSupportHDR10"))
            return HdrPrefs.getBoolean(context, "EGLSupportHDR10");

        // Queries the default EGL display without initializing it; a null extension string is
        // treated as unsupported.
        String extensions = EGL14.eglQueryString(
                EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY),
                EGL14.EGL_EXTENSIONS);

        return extensions != null && extensions.contains(
                "EGL_EXT_gl_colorspace_bt2020_pq");
    }

    /**
     * check device status to see whether the current device is listed in the (TRUE_HDR_BLACKLIST)
     */
    @Deprecated
    public static boolean isTrueHdrBlacklisted(Context context) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;
        for (String blacklist : TRUE_HDR_BLACKLIST) {
            if (matchesDevice(context, blacklist)) {
                Logger.errorTagged(TAG, devicePrint + " " + "is on TrueHDR Blacklist");
                return true;
            }
        }
        return false;
    }

    /**
     * check device status to see whether the current device is listed in the (TRUE_HLG_BLACKLIST)
     */
    @Deprecated
    public static boolean isTrueHlgBlacklisted(Context context) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;
        for (String blacklist : TRUE_HLG_BLACKLIST) {
            if (matchesDevice(context, blacklist)) {
                Logger.errorTagged(TAG, devicePrint + " " + "is on TrueHlg Blacklist");
                return true;
            }
        }
        return false;
    }

    /**
     * check device status to see whether the current device is listed in the
     * (TRUE_HLG_TV_VE_BLACKLIST)
     */
    @Deprecated
    public static boolean isTrueHlgTvVeBlacklisted(Context context) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;
        for (String blacklist : TRUE_HLG_TV_VE_BLACKLIST) {
            if (matchesDevice(context, blacklist)) {
                Logger.errorTagged(TAG, devicePrint + " " + "is on TrueHlgTvVe Blacklist");
                return true;
            }
        }
        return false;
    }

    /**
     * check the cached GPU vendor and model against known older Adreno and Mali generations.
     */
    @Deprecated
    public static boolean isGpuBlacklisted(Context context) {
        String vendor = HdrPrefs.getString(context, "GPUVendor");
        String model = HdrPrefs.getString(context, "GPUModel");

        if ("Qualcomm".equalsIgnoreCase(vendor)) {
            // Expects the model string to have at least three space-separated words, the third
            // being the number; for "Adreno (TM) 640" that is 640, which is not blacklisted. A
            // shorter string throws.
            String num = model.split(" ")[2];
            // A non-numeric third word falls through and the device is not blacklisted. An empty
            // word passes this check and then fails to parse.
            if (isNumeric(num)) {
                int gen = Integer.parseInt(num);
                // Blacklisted ranges: below 430, 500 to 529 and 600 to 614, so 530 and 615 are the
                // first accepted in their series.
                return (gen < 430 ||
                        (gen >= 500 && gen < 530) ||
                        (gen >= 600 && gen < 615));
            }
        }
        if ("ARM".equalsIgnoreCase(vendor)) {
            // Drops the first five characters of the first word; "Mali-G76 MC4" gives "G76". A
            // first word shorter than five characters throws.
            String num = model.split(" ")[0].substring(5);
            if (num.startsWith("G")) {
                int gen = Integer.parseInt(num.substring(1));
                // Blacklisted: G below 57, G60 to G67 and G70 to G75; G76 is accepted, G52 is not.
                return (gen < 57 ||
                        (gen >= 60 && gen < 68) ||
                        (gen >= 70 && gen < 76));
            }

            // Any ARM model not of the G series is treated as blacklisted.
            return true;
        }
        // Vendors other than Qualcomm and ARM, including an empty cached value, are never
        // blacklisted.
        return false;
    }

    /**
     * check device status to see whether the current device is listed in the (HABLE_BLACKLIST)
     */
    @Deprecated
    public static boolean isHableBlacklisted(Context context) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;
        for (String blacklist : HABLE_BLACKLIST) {
            if (matchesDevice(context, blacklist)) {
                Logger.errorTagged(TAG, devicePrint + " " + "is on Hable Blacklist");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the device matches any entry in HDR_TV_BLACKLIST. The log text repeats the
     * TrueHlgTvVe label.
     */
    public static boolean isHdrTvBlacklisted(Context context) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;
        for (String blacklist : HDR_TV_BLACKLIST) {
            if (matchesDevice(context, blacklist)) {
                Logger.errorTagged(TAG, devicePrint + " " + "is on TrueHlgTvVe Blacklist");
                return true;
            }
        }
        return false;
    }

    /**
     * generic check to see if device match the given description string
     * format: devicePattern+hwDecoderNamePrefix
     * <p>
     * "devicePattern" can be "Manufacturer.Model" or "Manufacturer.*"
     * "hwDecoderNamePrefix" can be "OMX.hisi" etc
     */
    private static boolean matchesDevice(Context context, String desc) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;

        // Only entries with "+" consult the cached decoder name; plain entries compare
        // "Manufacturer.Model" ignoring case.
        if (desc.contains("+")) {
            // Text after a second "+" is ignored. An entry ending in "+" yields no second element
            // and throws.
            String deviceDesc = desc.split("\\+")[0];
            String decoderDesc = desc.split("\\+")[1];

            return matchesModel(deviceDesc) && hasHwDecoder(context, decoderDesc);
        }
        return desc.equalsIgnoreCase(devicePrint);
    }

    /**
     * check if current device model match the given description string
     * format: Manufacturer.Model
     * <p>
     * A description containing "*" is matched as a regular expression against the whole
     * "Manufacturer.Model" string, otherwise it is compared ignoring case.
     */
    private static boolean matchesModel(String desc) {
        String devicePrint = Build.MANUFACTURER + "." + Build.MODEL;
        // A regex match is case-sensitive and must cover the whole print, unlike the plain
        // comparison; "." in the pattern matches any character.
        if (desc.contains("*")) {
            return Pattern.matches(desc, devicePrint);
        } else {
            return desc.equalsIgnoreCase(devicePrint);
        }
    }

    private static boolean hasHwDecoder(Context ctx, String decoderPrefix) {
        String decoderName = HdrPrefs.getString(ctx,
                "HDR10HWDecoderName");
        // With no cached decoder name, no prefix entry can match.
        if (!TextUtils.isEmpty(decoderName))
            return decoderName.toLowerCase().startsWith(decoderPrefix.toLowerCase());

        return false;
    }

    /**
     * An empty string counts as numeric.
     */
    private static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }


    public static class Luminance {

        /**
         * The desired maximum mastering luminance, in candelas per square metre.
         */
        public float maxLuminance;

        /**
         * The desired maximum frame-average luminance, in candelas per square metre.
         */
        public float maxAverageLuminance;

        /**
         * The desired minimum mastering luminance, in candelas per square metre.
         */
        public float minLuminance;

        /**
         * Reads the HDR luminance capabilities of display 0.
         *
         * @return the desired luminance values of the display
         */
        @TargetApi(Build.VERSION_CODES.N)
        public static Luminance fromDisplay(Context ctx) {
            DisplayManager dm = ((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE));
            // Display 0 is assumed to exist; getHdrCapabilities needs API 24, which the annotation
            // only declares and does not enforce.
            Display.HdrCapabilities hdr = dm.getDisplay(0).getHdrCapabilities();

            Luminance l = new Luminance();
            l.maxAverageLuminance = hdr.getDesiredMaxAverageLuminance();
            l.maxLuminance = hdr.getDesiredMaxLuminance();
            l.minLuminance = hdr.getDesiredMinLuminance();

            return l;
        }
    }

}
