/*
 * Probes the device once and stores two facts for HdrSupport to read back later from HdrPrefs. The
 * first is whether the display path handles HDR10, taken from HdrSupport itself. The second is the
 * name of a hardware HEVC decoder that lists the HDR10 profile, found by walking every codec the
 * platform reports.
 */
package com.baidu.cloud.hdrkit;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.baidu.cloud.hdrkit.display.HdrSupport;
import com.baidu.cloud.hdrkit.utils.HdrPrefs;

/**
 * Learns what HdrSupport needs about this device and caches it in HdrPrefs.
 */
public class HDRInfo {

    /**
     * Caches "EGLSupportHDR10" and, when the device has one, "HDR10HWDecoderName": the first
     * hardware HEVC decoder that supports the HDR10 profile.
     */
    public static void initHDRDeviceInfo(Context context) {
        // This is saved before the codec search, so it is cached even when no suitable decoder
        // exists and nothing else is written.
        HdrPrefs.saveBoolean(context, "EGLSupportHDR10", HdrSupport.supportsHdr10(context));

        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            // Encoders and software codecs are skipped, because only a hardware decoder is of
            // interest.
            if (info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Codec MIME types are compared ignoring case against the HEVC type.
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    continue;
                }
                for (MediaCodecInfo.CodecProfileLevel level
                        : info.getCapabilitiesForType(type).profileLevels) {
                    if (level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10) {
                        // The first match wins. If no codec matches, the loop ends without writing
                        // a decoder name.
                        HdrPrefs.saveString(context, "HDR10HWDecoderName", info.getName());
                        return;
                    }
                }
            }
        }
    }

    public static boolean isOnHdrKitProcessBlackList(Context context) {
        return HdrSupport.isHdrTvBlacklisted(context);
    }
}
