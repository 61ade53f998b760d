/*
 * Wraps a native keying renderer that takes a video texture and writes the keyed result to an
 * output texture, with the key color set by hand or computed automatically. A caller runs init,
 * which checks the license, then prepareWithInputTexId, which creates the native handle, then the
 * size, color and output-texture setters, and then drawFrameFromTexId per frame, ending with
 * release. All native calls go through the mVLRender handle, and mState records how far that
 * sequence has run. Per-frame timings reach the listener either from drawFrameFromTexId or from
 * the start and end timestamps kept around surface-texture frames.
 */
package com.baidu.cloud.vlkit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.baidu.cloud.license.LicenseManager;
import com.baidu.cloud.vlkit.listener.OnVLKitRenderFrameListener;
import com.baidu.cloud.vlkit.util.VLKitLog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 虚拟直播工具类
 */
public class VirtualLiveKit {
    /**
     * Shared by all instances, so each init gets a distinct id starting at 1, even across threads;
     * the id only prefixes log lines.
     */
    public static final AtomicInteger NEXT_VLKIT_ID = new AtomicInteger(1);

    /**
     * The numeric order matters: checks compare with <, so released (-1) < init (0) < prepared (1)
     * < started (2).
     */
    public static final int STATE_RELEASED = -1;
    public static final int STATE_INIT = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_STARTED = 2;

    static {
        // The shared C++ runtime is loaded first so it is present when the JNI library that
        // depends on it loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("virtualLiveJNI");
    }

    public int mVLKitId;
    public Context mContext;

    /**
     * Native renderer handle; 0 means none, and every native call below is skipped while it is 0.
     */
    public long mVLRender = 0;
    /**
     * -1 means no input texture yet, which tells prepareWithInputTexId to create the native
     * renderer instead of updating it.
     */
    public int mInputTexId = -1;
    public int mOutputTexId = -1;
    public SurfaceTexture mSurfaceTexture;
    public int mInputWidth;
    public int mInputHeight;
    public int mOutWidth;
    public int mOutHeight;

    public OnVLKitRenderFrameListener mOnVLKitRenderFrameListener;
    /**
     * Set when a surface frame arrives or is latched, and read in nativeOnFrameRender to compute
     * the reported cost.
     */
    public long mSurfaceRenderStartTimeMs;
    public long mSurfaceRenderEndTimeMs;
    public int mState = STATE_RELEASED;

    /**
     * 初始化
     * 检查鉴权结果
     * @param context 上下文
     * @param appId 鉴权用的appid
     */
    public void init(Context context, String appId) {
        Log.i("BDVLKit", "[BDVirtualLive_INFO] MODEL = " + Build.MODEL + ", API level = " + Build.VERSION.SDK_INT +
                ", Version = " + "1.0.0" + ", build by " + "root" + " at " + "20230605");
        // The id is taken before the license checks, so a failed init still uses up an id.
        mVLKitId = NEXT_VLKIT_ID.getAndIncrement();

        LicenseManager.init(context, appId);
        // Either failure throws before mContext and mState are set, leaving the kit in the
        // released state.
        if (!LicenseManager.isValid()) {
            throw new IllegalStateException("Authentication failure, apply fo license please!");
        }

        if (!LicenseManager.isVirtualLiveLicenseValid()) {
            throw new IllegalStateException("Authentication does't support virtual live feature, apply fo license please!");
        }

        mContext = context;
        mState = STATE_INIT;
    }

    /**
     * 停止运行，并释放相关资源
     */
    public void release() {
        if (mSurfaceTexture != null) {
            // The listener is detached before release so no frame callback runs against a released
            // texture.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mVLRender != 0) {
            nativeUninit(mVLRender);
            // Zeroing the handle makes a second release skip nativeUninit.
            mVLRender = 0;
        }

        // Resetting to -1 makes the next prepare create a fresh native renderer.
        mInputTexId = -1;
        mOutputTexId = -1;
        mInputWidth = 0;
        mInputHeight = 0;
        mOutWidth = 0;
        mOutHeight = 0;

        mState = STATE_RELEASED;
    }

    /**
     * 获取当前服务的运行状态
     * @return 0 init
     *         1 prepared
     *         2 started
     *        -1 released
     */
    public int getState() {
        return mState;
    }

    private void checkPreparedState() {
        // State -1 gives "not inited", 0 gives "not prepared", and 1 or 2 pass.
        if (mState < STATE_INIT) {
            throw new IllegalStateException("Not inited! Call create with appid first!");
        }
        if (mState < STATE_PREPARED) {
            throw new IllegalStateException("Not prepared! Call prepare with surface or texid first!");
        }
    }

    /**
     * 设置输入视频宽高
     * @param width 视频宽
     * @param height 视频高
     */
    public void setInputSize(int width, int height) {
        checkPreparedState();
        if (mVLRender == 0) {
            return;
        }
        // Native code is only called on a change: setInputSize(1280, 720) twice forwards once.
        // Release resets the cached sizes to 0.
        if (mInputWidth != width || mInputHeight != height) {
            VLKitLog.d(mVLKitId, "setInputSize width " + width + ", height " + height);
            mInputWidth = width;
            mInputHeight = height;
            nativeSetInputVideoSize(mVLRender, width, height);
        }
    }

    /**
     * 设置输出视频宽高
     * @param width 视频宽
     * @param height 视频高
     */
    public void setOutputSize(int width, int height) {
        checkPreparedState();
        if (mVLRender == 0) {
            return;
        }
        if (mOutWidth != width || mOutHeight != height) {
            VLKitLog.d(mVLKitId, "setOutputSize width " + width + ", height " + height);
            mOutWidth = width;
            mOutHeight = height;
            nativeSetOutputSize(mVLRender, width, height);
        }
    }

    /**
     * 设置素材绿幕色
     * @param colors 绿幕色
     */
    public void setKeyColor(float[] colors) {
        checkPreparedState();
        if (mVLRender == 0) {
            return;
        }
        // The array goes to native code as given; its length is not checked here.
        VLKitLog.d(mVLKitId, "set key color to " + Arrays.toString(colors));
        nativeSetKeyColor(mVLRender, colors);
    }

    /**
     * 是否自动计算绿幕色
     * @param enable true为开启自动计算
     */
    public void setAutoCalculateKeyColor(boolean enable) {
        checkPreparedState();
        if (mVLRender == 0) {
            return;
        }
        VLKitLog.d(mVLKitId, "enable auto calculate " + enable);
        nativeSetAutoCalculate(mVLRender, enable);
    }

    /**
     * 设置耗时回调
     * @param listener 耗时回调
     */
    public void setOnVLKitRenderFrameListener(OnVLKitRenderFrameListener listener) {
        // No state check, so this may be set at any time; null turns timing callbacks off.
        mOnVLKitRenderFrameListener = listener;
    }

    /**
     * 准备运行，输入参数为纹理id
     * @param inputTexId 输入视频的纹理id
     */
    public void prepareWithInputTexId(int inputTexId) {
        // Prepare is allowed from the init, prepared or started state.
        if (mState < STATE_INIT) {
            throw new IllegalStateException("BDVLKit not inited");
        }

        // The first call creates the renderer with no surface. A later call with a different id
        // updates the native side, and the same id does nothing.
        if (mInputTexId == -1) {
            // 初始化
            VLKitLog.d(mVLKitId, "Prepare with InputTexId " + inputTexId);
            mInputTexId = inputTexId;
            mVLRender = nativeInit(null, inputTexId, this, mVLKitId);
        } else if (mInputTexId != inputTexId) {
            // If nativeInit returned 0, the id stays recorded and the state still becomes
            // prepared, but the setters and draw then return silently.
            if (mVLRender != 0) {
                // 更新输入纹理
                VLKitLog.d(mVLKitId, "Change InputTexId to " + inputTexId);
                nativeSetInputTexId(mVLRender, inputTexId);
                mInputTexId = inputTexId;
            }
        }

        // This also moves a started kit back to prepared.
        mState = STATE_PREPARED;
    }

    /**
     * 设置输出纹理id
     * @param textureId 输出纹理id
     */
    public void setOutputTexId(int textureId) {
        checkPreparedState();
        // A negative id is rejected with a log line. A valid id is stored only when a handle
        // exists, so it is retried on the next call.
        if (textureId < 0) {
            Log.d("BDVLKit", "[" + mVLKitId + "] " + "Invalid output texid!");
            return;
        }

        if (mOutputTexId != textureId) {
            if (mVLRender != 0) {
                // 更新输出纹理
                mOutputTexId = textureId;
                VLKitLog.d(mVLKitId, "set OutputTexId to " + mOutputTexId);
                nativeSetOutputTexId(mVLRender, mOutputTexId);
            }
        }
    }

    /**
     * 渲染，直接从输入纹理渲染到输出纹理中
     */
    public void drawFrameFromTexId() {
        checkPreparedState();
        if (mVLRender == 0) {
            return;
        }
        long startTimeMs = SystemClock.elapsedRealtime();

        // Texture input passes an identity matrix; the surface-texture paths pass the texture's
        // own transform instead.
        float[] textureMatrix = new float[16];
        Matrix.setIdentityM(textureMatrix, 0);
        nativeDrawFrameFromTexId(mVLRender, textureMatrix);

        // Cost is the elapsedRealtime difference around the native draw: a start of 1000 ms and an
        // end of 1016 ms reports 16.
        if (mOnVLKitRenderFrameListener != null) {
            long endTimeMs = SystemClock.elapsedRealtime();
            mOnVLKitRenderFrameListener.onVLKitRenderFrame(endTimeMs - startTimeMs);
        }

        // The first successful draw marks the kit as started.
        mState = STATE_STARTED;
    }

    public SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener =
        new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Frames arriving with no handle are dropped; otherwise the transform is read and the
            // start time stamped before native code runs.
            if (mVLRender != 0) {
                float[] textureMatrix = new float[16];
                surfaceTexture.getTransformMatrix(textureMatrix);
                mSurfaceRenderStartTimeMs = SystemClock.elapsedRealtime();
                nativeFrameAvailable(mVLRender, textureMatrix);
            }
        }
    };

    public void nativeUpdateTexImage() {
        if (mSurfaceTexture != null) {
            // updateTexImage must come first, because getTransformMatrix returns the matrix of the
            // frame it latched.
            mSurfaceTexture.updateTexImage();

            float[] textureMatrix = new float[16];
            mSurfaceTexture.getTransformMatrix(textureMatrix);
            mSurfaceRenderStartTimeMs = SystemClock.elapsedRealtime();
            nativeSetFrameMatrix(mVLRender, textureMatrix);
        }
    }

    public void nativeOnFrameRender() {
        if (mOnVLKitRenderFrameListener != null) {
            mSurfaceRenderEndTimeMs = SystemClock.elapsedRealtime();
            // Reports the time since the last start stamp set by onFrameAvailable or
            // nativeUpdateTexImage.
            mOnVLKitRenderFrameListener.onVLKitRenderFrame(mSurfaceRenderEndTimeMs - mSurfaceRenderStartTimeMs);
        }
    }

    /**
     * Returns the renderer handle, which the callers above treat as absent when it is 0.
     */
    public static native long nativeInit(Surface surface, int inputTexId, Object kit, int vlKitId);

    public static native int nativeUninit(long render);

    public static native void nativeSetAutoCalculate(long render, boolean auto);

    public static native void nativeSetShrink(long render, boolean shrink);

    public static native int nativeFrameAvailable(long render, float[] textureMatrix);

    public static native int nativeSetFrameMatrix(long render, float[] textureMatrix);

    public static native int nativeSetInputVideoSize(long render, int width, int height);

    public static native int nativeSetOutputSize(long render, int width, int height);

    public static native int nativeGetOesTexId(long render);

    public static native int nativeSetInputTexId(long render, int textureId);

    public static native int nativeSetOutputTexId(long render, int textureId);

    public static native int nativeStartRenderToSurface(long render);

    public static native int nativeDrawFrameFromTexId(long render, float[] textureMatrix);

    public static native void nativeSetKeyColor(long render, float[] colors);
}
