/*
 * In this stub each engine-option setter only stores its value and logs it, and playback is plain
 * MediaPlayer, so these options change nothing, unlike the real engine.
 */
package com.baidu.cloud.media.player;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Stand-in for the maker's native player engine: android.media.MediaPlayer does the playing, and
 * this adds only the engine's own options, which it keeps and logs.
 */
public class BDCloudMediaPlayer extends MediaPlayer {

    private static final String TAG = "BDCloudMediaPlayer";
    private static String ak;

    private int bufferSizeInBytes;
    private int bufferTimeInMs;
    private int maxCacheSizeInBytes;
    private int maxProbeSize;
    private int maxProbeTime;
    private int decodeMode;
    private boolean logEnabled;

    public static void setAK(String accessKey) {
        ak = accessKey;
        Log.d(TAG, "ak " + ak);
    }

    public void setBufferSizeInBytes(int bytes) {
        bufferSizeInBytes = bytes;
        Log.d(TAG, "buffer size " + bufferSizeInBytes);
    }

    public void setBufferTimeInMs(int ms) {
        bufferTimeInMs = ms;
        Log.d(TAG, "buffer time " + bufferTimeInMs);
    }

    public void setMaxCacheSizeInBytes(int bytes) {
        maxCacheSizeInBytes = bytes;
        Log.d(TAG, "cache size " + maxCacheSizeInBytes);
    }

    public void setMaxProbeSize(int bytes) {
        maxProbeSize = bytes;
        Log.d(TAG, "probe size " + maxProbeSize);
    }

    public void setMaxProbeTime(int ms) {
        maxProbeTime = ms;
        Log.d(TAG, "probe time " + maxProbeTime);
    }

    public void setDecodeMode(int mode) {
        decodeMode = mode;
        Log.d(TAG, "decode mode " + decodeMode);
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        Log.d(TAG, "log " + logEnabled);
    }
}
