/*
 * Full-screen player activity: reads its settings from SharedPreferencesUtils and its video,
 * title, headers and start position from the intent. It then builds a BDCloudVideoView and starts
 * playback. Player state changes go out as broadcasts while the screen is open. The static mVV
 * lets other code reach the current view. onDestroy stops playback, clears mVV and broadcasts
 * "android.intent.finish".
 */
package com.baidu.cloud.videoplayer.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.e4a.runtime.components.impl.android.u65b0u767eu5ea6u4e91u64adu653eu5668u7c7bu5e93.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The player screen: plays the "url" extra with the stored settings, broadcasts each player
 * state as "android.intent." + its name, and closes on "android.intent.finishActivity".
 */
public class AdvancedPlayActivity extends Activity {

    /**
     * The open screen's player view; null while no screen is open.
     */
    public static BDCloudVideoView mVV;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the finish broadcast only reaches a
     * screen that is open.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored 1 forces portrait and 0 forces landscape. The default -1 matches neither, so the
        // orientation is left as it is. Each key read in this method must have been stored with
        // the same type as its default, or the cast fails.
        int orientation = (Integer) SharedPreferencesUtils.getParam(this, "orientation", -1);
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Intent intent = getIntent();
        // The extra is read under the key "tittle", spelled as it stands.
        setTitle(intent.getStringExtra("tittle"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        final BDCloudVideoView videoView = new BDCloudVideoView(this);
        root.addView(videoView);
        // The buffering percentage overlay is only created when "CacheInfo" is true. Otherwise no
        // buffering listener is set on the view.
        if ((Boolean) SharedPreferencesUtils.getParam(this, "CacheInfo", false)) {
            final TextView cacheInfo = new TextView(this);
            cacheInfo.setTextColor(Color.WHITE);
            root.addView(cacheInfo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            videoView.setOnBufferingUpdateListener((mp, percent) -> cacheInfo.setText(percent + "%"));
        }
        setContentView(root);

        final boolean finishOnCompletion = (Boolean) SharedPreferencesUtils.getParam(this, "isfinish", false);
        // Each state goes out as its enum name after the prefix; for example, STATE_PAUSED is
        // broadcast as "android.intent.STATE_PAUSED". This happens before any finish on
        // completion, so the completion broadcast is always sent.
        videoView.setOnPlayerStateListener(state -> {
            sendBroadcast(new Intent("android.intent." + state.name()));
            if (state == BDCloudVideoView.PlayerState.STATE_PLAYBACK_COMPLETED && finishOnCompletion) {
                finish();
            }
        });

        String[] keys = intent.getStringArrayExtra("key");
        String[] values = intent.getStringArrayExtra("value");
        // Headers are set only when both arrays are present, and keys[i] is paired with values[i]
        // by index.
        if (keys != null && values != null) {
            Map<String, String> headers = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                headers.put(keys[i], values[i]);
            }
            videoView.setHeaders(headers);
        }
        videoView.setInitPlayPosition(intent.getIntExtra("pos", 0));

        // The view copies these settings, the headers and the start position into its player only
        // in setVideoPath. So all of them must be set before setVideoPath below.
        BDCloudMediaPlayer.setAK((String) SharedPreferencesUtils.getParam(this, "ak", ""));
        videoView.setLooping((Boolean) SharedPreferencesUtils.getParam(this, "loop", false));
        videoView.setBufferSizeInBytes((Integer) SharedPreferencesUtils.getParam(this, "BufferSize", 0));
        videoView.setBufferTimeInMs((Integer) SharedPreferencesUtils.getParam(this, "BufferTime", 0));
        videoView.setLogEnabled((Boolean) SharedPreferencesUtils.getParam(this, "LogEnabled", false));
        videoView.setMaxCacheSizeInBytes((Integer) SharedPreferencesUtils.getParam(this, "CacheSize", 0));
        videoView.setMaxProbeSize((Integer) SharedPreferencesUtils.getParam(this, "ProbeSize", 0));
        videoView.setMaxProbeTime((Integer) SharedPreferencesUtils.getParam(this, "ProbeTime", 0));
        videoView.setDecodeMode((Integer) SharedPreferencesUtils.getParam(this, "decodeMode", 0));
        videoView.setVideoScalingMode((Integer) SharedPreferencesUtils.getParam(this, "ScalingMode",
                BDCloudMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT));
        videoView.setVolume((Float) SharedPreferencesUtils.getParam(this, "leftVolume", 1f),
                (Float) SharedPreferencesUtils.getParam(this, "rightVolume", 1f));

        // The receiver and mVV are in place before playback starts, so a finish request or a
        // caller using mVV can act as soon as the video is opening.
        registerReceiver(finishReceiver, new IntentFilter("android.intent.finishActivity"));
        mVV = videoView;
        videoView.setVideoPath(intent.getStringExtra("url"));
        // Right after setVideoPath the view is still preparing. start only records the request
        // here, and the view starts playing once preparation ends.
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        // Stopping playback releases the player and moves the view to STATE_IDLE. Because the
        // state listener is still set, that change is also broadcast before the final
        // "android.intent.finish".
        mVV.stopPlayback();
        mVV = null;
        sendBroadcast(new Intent("android.intent.finish"));
        super.onDestroy();
    }
}
