/*
 * Video view that joins a TextureView to a BDCloudMediaPlayer. It keeps its own PlayerState, which
 * it reports through a listener, and it gates every player call on that state. Settings given
 * through the setters are only stored. setVideoPath copies them into a fresh player, so they apply
 * to the next source opened. The surface and the player may appear in either order, and whichever
 * comes second attaches the surface to the player. start can be called before preparation ends:
 * mStartWhenPrepared holds the request until the prepared callback.
 */
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;

import java.util.Map;

/**
 * Player view: a TextureView render view whose surface goes to a BDCloudMediaPlayer, and the
 * player's state as seen by the screen around it.
 */
public class BDCloudVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private static final String TAG = "BDCloudVideoView";

    public enum PlayerState {
        STATE_ERROR,
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PREPARED,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED
    }

    public interface OnPlayerStateListener {
        void onPlayerStateChanged(PlayerState state);
    }

    /**
     * Replaced by reSetRender. getBitmap reads the current frame from it.
     */
    private TextureView mRenderView;
    private Surface mSurface;
    private BDCloudMediaPlayer mPlayer;
    /**
     * Changed only through setState, so the listener sees every change exactly once.
     */
    private PlayerState mState = PlayerState.STATE_IDLE;
    private OnPlayerStateListener mOnPlayerStateListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    private String mUrl;
    private Map<String, String> mHeaders;
    private int mInitPlayPosition;
    /**
     * Set by start and cleared by pause, stopPlayback, completion and error. The prepared callback
     * starts playback only while it is set.
     */
    private boolean mStartWhenPrepared;

    private boolean mLooping;
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private int mBufferSizeInBytes;
    private int mBufferTimeInMs;
    private int mMaxCacheSizeInBytes;
    private int mMaxProbeSize;
    private int mMaxProbeTime;
    private int mDecodeMode;
    private boolean mLogEnabled;

    public BDCloudVideoView(Context context) {
        super(context);
        reSetRender();
    }

    /**
     * Puts a fresh render view in place of the old one; its surface reaches the player once it is
     * available.
     */
    public void reSetRender() {
        if (mRenderView != null) {
            removeView(mRenderView);
        }
        // The new view is put at index 0, beneath any other child, and fills the layout. It
        // reaches the player only once onSurfaceTextureAvailable runs.
        mRenderView = new TextureView(getContext());
        mRenderView.setSurfaceTextureListener(this);
        addView(mRenderView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the url in a new player with the settings and headers, prepared asynchronously.
     */
    public void setVideoPath(String url) {
        // Any previous player is reset and released first, so one view never drives two players.
        releasePlayer();
        mUrl = url;
        mPlayer = new BDCloudMediaPlayer();
        mPlayer.setBufferSizeInBytes(mBufferSizeInBytes);
        mPlayer.setBufferTimeInMs(mBufferTimeInMs);
        mPlayer.setMaxCacheSizeInBytes(mMaxCacheSizeInBytes);
        mPlayer.setMaxProbeSize(mMaxProbeSize);
        mPlayer.setMaxProbeTime(mMaxProbeTime);
        mPlayer.setDecodeMode(mDecodeMode);
        mPlayer.setLogEnabled(mLogEnabled);
        mPlayer.setLooping(mLooping);
        mPlayer.setVolume(mLeftVolume, mRightVolume);
        mPlayer.setOnPreparedListener(mp -> {
            setState(PlayerState.STATE_PREPARED);
            // The start position is used once and then reset to 0. For example, "pos" 15000 seeks
            // the first prepared player to 15000 ms, and a later setVideoPath starts from the
            // beginning unless the position is set again.
            if (mInitPlayPosition > 0) {
                mp.seekTo(mInitPlayPosition);
                mInitPlayPosition = 0;
            }
            if (mStartWhenPrepared) {
                start();
            }
        });
        // Clearing the flag here means a later prepare won't resume on its own. Calling start
        // again still plays, since STATE_PLAYBACK_COMPLETED counts as a playback state.
        mPlayer.setOnCompletionListener(mp -> {
            mStartWhenPrepared = false;
            setState(PlayerState.STATE_PLAYBACK_COMPLETED);
        });
        // Returning true marks the error as handled. The error is logged and reported as
        // STATE_ERROR, which blocks start and pause until a new source is opened.
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "error " + what + ", " + extra);
            mStartWhenPrepared = false;
            setState(PlayerState.STATE_ERROR);
            return true;
        });
        mPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        try {
            mPlayer.setDataSource(getContext(), Uri.parse(url), mHeaders);
            mPlayer.setVideoScalingMode(mScalingMode);
            // If the surface is not available yet, it is attached later in
            // onSurfaceTextureAvailable.
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            mPlayer.prepareAsync();
            // If setDataSource or prepareAsync throws, the catch reports STATE_ERROR. In that case
            // the new player stays in mPlayer until the next release.
            setState(PlayerState.STATE_PREPARING);
        } catch (Exception e) {
            Log.e(TAG, "unable to open " + url, e);
            setState(PlayerState.STATE_ERROR);
        }
    }

    public void start() {
        // The request is recorded even when the player cannot start yet, such as while preparing.
        // The prepared callback then calls start again.
        mStartWhenPrepared = true;
        if (isInPlaybackState()) {
            mPlayer.start();
            setState(PlayerState.STATE_PLAYING);
        }
    }

    public boolean canPause() {
        return isInPlaybackState();
    }

    public void pause() {
        mStartWhenPrepared = false;
        // Pausing only happens while the player is actually playing, so repeated calls report
        // STATE_PAUSED once.
        if (isInPlaybackState() && mPlayer.isPlaying()) {
            mPlayer.pause();
            setState(PlayerState.STATE_PAUSED);
        }
    }

    public void stopPlayback() {
        mStartWhenPrepared = false;
        releasePlayer();
        // mUrl is kept, so getCurrentPlayingUrl still returns the last source after stopping.
        setState(PlayerState.STATE_IDLE);
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mPlayer.isPlaying();
    }

    public Bitmap getBitmap() {
        return mRenderView.getBitmap();
    }

    public PlayerState getCurrentPlayerState() {
        return mState;
    }

    public String getCurrentPlayingUrl() {
        return mUrl;
    }

    /**
     * Returns 0 while no player exists, such as after stopPlayback.
     */
    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    /**
     * @param positionMs where the next prepared player starts
     */
    public void setInitPlayPosition(int positionMs) {
        mInitPlayPosition = positionMs;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setOnPlayerStateListener(OnPlayerStateListener listener) {
        mOnPlayerStateListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
    }

    public void setVideoScalingMode(int mode) {
        mScalingMode = mode;
    }

    public void setBufferSizeInBytes(int bytes) {
        mBufferSizeInBytes = bytes;
    }

    public void setBufferTimeInMs(int ms) {
        mBufferTimeInMs = ms;
    }

    public void setMaxCacheSizeInBytes(int bytes) {
        mMaxCacheSizeInBytes = bytes;
    }

    public void setMaxProbeSize(int bytes) {
        mMaxProbeSize = bytes;
    }

    public void setMaxProbeTime(int ms) {
        mMaxProbeTime = ms;
    }

    public void setDecodeMode(int mode) {
        mDecodeMode = mode;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    private boolean isInPlaybackState() {
        // True in PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED, and only while a player
        // exists.
        return mPlayer != null && mState != PlayerState.STATE_ERROR
                && mState != PlayerState.STATE_IDLE && mState != PlayerState.STATE_PREPARING;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(PlayerState state) {
        // Setting the current state again does nothing, so listeners such as the screen's
        // broadcaster never repeat a state.
        if (mState != state) {
            mState = state;
            if (mOnPlayerStateListener != null) {
                mOnPlayerStateListener.onPlayerStateChanged(state);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        // Handles the case where the player was created before the surface existed.
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is released, so it never holds a released
        // surface.
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
