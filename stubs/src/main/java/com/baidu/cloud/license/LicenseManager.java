package com.baidu.cloud.license;

import android.content.Context;

/**
 * Stand-in for the maker's licence service, which cannot be had here. It always refuses: every
 * check answers false, whatever key or context it is given.
 */
public class LicenseManager {

    public static void init(Context context, String licenseId) {
    }

    public static boolean isValid() {
        return false;
    }

    public static boolean isCastLicenseValid() {
        return false;
    }

    public static boolean isHdrLicenseValid() {
        return false;
    }

    public static boolean isSrLicenseValid() {
        return false;
    }

    public static boolean isVirtualLiveLicenseValid() {
        return false;
    }
}
