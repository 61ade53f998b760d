/*
 * Wraps a native HDR renderer, whose handle is created by nativeInit and stored in mHdrRender, and
 * feeds it frames from one of two inputs. One is a SurfaceTexture built around the renderer's OES
 * texture; the other is a caller-owned GL texture drawn into a caller-set output texture. Calls
 * must run in order: init checks the license and sets STATE_INIT, then a prepare method creates
 * the renderer and sets STATE_PREPARED. After that come size, content-type and metadata setters,
 * then either startRenderFromSurface or drawFrameFromTexId, which set STATE_STARTED, and finally
 * release. For non-SDR content, the window brightness of an Activity context is raised on the main
 * thread while rendering and reset to the system default on release.
 */
package com.baidu.cloud.hdrkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.baidu.cloud.hdrkit.listener.OnHdrKitRenderFrameListener;
import com.baidu.cloud.hdrkit.utils.ScreenUtil;
import com.baidu.cloud.hdrkit.utils.Logger;
import com.baidu.cloud.license.LicenseManager;

import java.util.concurrent.atomic.AtomicInteger;

public class HDRKit {

    /**
     * Process-wide counter shared by all instances. Each init takes the next value, starting at 1,
     * for log tags and nativeInit, and the atomic increment keeps ids distinct when instances init
     * concurrently.
     */
    private static final AtomicInteger NEXT_HDRKIT_ID = new AtomicInteger(1);

    /**
     * Created by getInputSurface around the renderer's OES texture, and released both when
     * replaced and in release.
     */
    private SurfaceTexture mSurfaceTexture = null;

    /**
     * Native renderer handle; 0 means none exists, and most setters then return without doing
     * anything.
     */
    private long mHdrRender = 0;

    private int mHdrKitId;

    private Context mContext;
    private Handler mHandler;
    private boolean bEnableBrightAdjust = true;

    /**
     * -1 marks an unset texture; prepareWithInputTexId uses it to choose between creating a
     * renderer and retargeting the existing one.
     */
    private int mInputTexId = -1;
    private int mOutputTexId = -1;

    /**
     * Cached sizes let the setters skip native calls when nothing changed; release zeroes them so
     * the first call after re-preparing is always forwarded.
     */
    private int mInputWidth;
    private int mInputHeight;
    private int mOutWidth;
    private int mOutHeight;
    /**
     * Stays null until setInputVideoContentType runs, and the brightness checks treat null like
     * any non-SDR type.
     */
    private ContentType mContentType;

    public int mState = STATE_RELEASED;
    /**
     * Lifecycle states ordered numerically so checks can use < and >=, from RELEASED at -1 through
     * STARTED at 2.
     */
    public static final int STATE_RELEASED = -1;
    public static final int STATE_INIT = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_STARTED = 2;

    /**
     * Set per frame in onFrameAvailable and read in nativeUpdateTexImage to time the render of the
     * surface path.
     */
    private long mSurfaceRenderStartTimeMs;
    private long mSurfaceRenderEndTimeMs;
    private OnHdrKitRenderFrameListener mOnHdrKitRenderFrameListener;

    /**
     * Relies on the numeric ordering: below STATE_INIT means not inited, below STATE_PREPARED
     * means inited but not prepared.
     */
    private void checkPreparedState() {
        if (mState < STATE_INIT) {
            throw new IllegalStateException("Not inited! Call create with appid first!");
        }
        if (mState < STATE_PREPARED) {
            throw new IllegalStateException(
                    "Not prepared! Call prepare with surface or texid first!");
        }
    }

    static {
        // The shared C++ runtime is loaded first so its symbols are present when hdrJNI, which
        // uses it, is loaded.
        System.loadLibrary("c++_shared");
        System.loadLibrary("hdrJNI");
    }

    private SensorManager mSensorManager;

    /**
     * For a TYPE_LIGHT sensor, values[0] is the ambient illuminance in lux.
     */
    private SensorEventListener sensorEventlistener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            //光强
            float lightX = event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * Called from init; the matching unregister happens in release.
     */
    private void addLightSensorListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mSensorManager.registerListener(sensorEventlistener, lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }
    private void removeLightSensorListener() {
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(sensorEventlistener);
        }
    }
    /**
     * The int values are what the native side receives through toInt, so their order must match
     * the native enum.
     */
    public enum ContentType {

        HDR10(0),
        HLG(1),
        VIVID(2),
        SDR(3),
        ;

        private final int value;

        private ContentType(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }
    }

    /**
     * 初始化SDK
     *
     * @param context
     * @param appkey
     */
    public void init(Context context, String appkey) {
        Logger.info("[BDHDR_INFO] MODEL = " + Build.MODEL + ", API level = "
                + Build.VERSION.SDK_INT + ", Version = " + "1.0.1" + ", " +
                "build by " + "root" + " at " + "20230605");
        // The id is taken before the license check, so an init that throws still consumes one id.
        mHdrKitId = NEXT_HDRKIT_ID.getAndIncrement();
        LicenseManager.init(context,appkey);

        // Both the general and the HDR license must be valid; otherwise the method throws before
        // any field or state is set, leaving a fresh instance in STATE_RELEASED.
        if(LicenseManager.isValid()) {
            if(!LicenseManager.isHdrLicenseValid()) {
                throw new IllegalStateException(
                        "Authentication does't support hdr feature, apply fo license please!");
            }
        }else {
            throw new IllegalStateException(
                    "Authentication failure, apply fo license please!");
        }


        mContext = context;
        // Posting brightness changes to the main looper puts every window update on the UI thread,
        // whichever thread calls start or release.
        mHandler = new Handler(mContext.getMainLooper());

        //注册光强（亮度）传感器
        addLightSensorListener(mContext);

        // Loads the device data that the process-blacklist checks in the content-type and Vivid
        // setters rely on.
        HDRInfo.initHDRDeviceInfo(mContext);
        mState = STATE_INIT;
    }

    /**
     * 释放内部资源
     */
    public void release() {
        if (mSurfaceTexture != null) {
            // The frame listener is detached first so no callback can reach a released texture.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mHdrRender != 0) {
            nativeUninit(mHdrRender);
            mHdrRender = 0;
        }
        mInputTexId = -1;
        mOutputTexId = -1;
        mInputWidth = 0;
        mInputHeight = 0;
        mOutWidth = 0;
        mOutHeight = 0;
        // Restores the window brightness (-1f) only when it was raised for non-SDR content. A null
        // content type also counts as non-SDR here. mHandler is null if init never succeeded, and
        // then nothing was raised.
        if (bEnableBrightAdjust && mContentType != ContentType.SDR && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContext instanceof Activity) {
                        ScreenUtil.setScreenBrightness(((Activity) mContext).getWindow(), -1f);
                    }
                }
            });
        }

        //移除光强传感器
        removeLightSensorListener();

        mState = STATE_RELEASED;
    }

    public int getState() {
        return mState;
    }

    /**
     * 设置输入视频流的内容格式，标准是否是HDR
     *
     * @param contentType
     */
    public void setInputVideoContentType(ContentType contentType) {
        // Ignored until a prepare call has created the renderer. A null argument throws from
        // toString. On blacklisted devices the stored type is forced to SDR as well, so the
        // brightness logic also skips those devices.
        if (mHdrRender != 0) {
            Logger.debug(mHdrKitId, "setContentType: " + contentType.toString());
            if (HDRInfo.isOnHdrKitProcessBlackList(mContext)) {
                Logger.debug(mHdrKitId, "Cur device is on Hdrkit Process " +
                        "Blacklist, force content type to SDR");
                contentType = ContentType.SDR;
            }
            mContentType = contentType;
            nativeSetInputVideoContentType(mHdrRender, contentType.toInt());
        }
    }

    /**
     * 设置输入视频流的分辨率
     *
     * @param inputWidth
     * @param inputHeight
     */
    public void setInputSize(int inputWidth, int inputHeight) {

        checkPreparedState();

        if (mHdrRender != 0) {
            // Equal sizes skip the native call; for example, calling setInputSize(1920, 1080)
            // twice reaches nativeSetInputVideoSize once.
            if (mInputWidth != inputWidth || mInputHeight != inputHeight) {
                Logger.debug(mHdrKitId, "setInputSize width " + inputWidth + ", height " + inputHeight);
                mInputWidth = inputWidth;
                mInputHeight = inputHeight;

                nativeSetInputVideoSize(mHdrRender, inputWidth, inputHeight);
            }
        }
    }

    /**
     * 设置输出的分辨率
     *
     * @param outWidth
     * @param outHeight
     */
    public void setOutputSize(int outWidth, int outHeight) {

        checkPreparedState();

        if (mHdrRender != 0) {
            // Same change-only rule as for the input size, applied to the renderer's output
            // dimensions.
            if (mOutWidth != outWidth || mOutHeight != outHeight) {
                Logger.debug(mHdrKitId, "setOutputSize width " + outWidth + ", height " + outHeight);
                mOutWidth = outWidth;
                mOutHeight = outHeight;
                nativeSetOutputSize(mHdrRender, outWidth, outHeight);
            }
        }
    }

    /**
     * 设置HDR标准静态元数据
     * 只可在HDRKit创建后生效.
     *
     * @param id
     * @param data [in] 元数据
     */
    public void setHdrStaticMetadata(int id, byte[] data) {

        // Like the other setters, this does nothing before a renderer exists, so it must follow a
        // prepare call.
        if (mHdrRender != 0) {
            nativeSetHdrStaticMetadata(mHdrRender, id, data);
        }
    }

    /**
     * 设置Vivid mp4标准动态元数据, 接口可重复设置,逐帧生效
     * 内容格式不是VIVID时会自动切换为VIVID。
     *
     * @param data [in] 元数据
     */
    public void setVividMetadata(byte[] data) {

        if (mHdrRender != 0) {
            // Blacklisted devices return before the type switch, so their content stays SDR and no
            // Vivid data reaches native.
            if (HDRInfo.isOnHdrKitProcessBlackList(mContext)) {
                return;
            }
            // The first call switches the type to VIVID; later calls only forward the per-frame
            // metadata, always with the flag true.
            if (mContentType != ContentType.VIVID) {
                setInputVideoContentType(ContentType.VIVID);
            }
            nativeSetVividMetadata(mHdrRender, data, true);
        }
    }

    public void setOnHdrKitRenderFrameListener(OnHdrKitRenderFrameListener listener) {
        mOnHdrKitRenderFrameListener = listener;
    }

    /**
     * native function 可供外部调用
     */
    public void nativeUpdateTexImage() {
        // Reports the time from the last onFrameAvailable timestamp to now, then latches the
        // newest frame. updateTexImage must run on the thread whose GL context owns the OES
        // texture.
        if (mSurfaceTexture != null) {
            if (mOnHdrKitRenderFrameListener != null) {
                mSurfaceRenderEndTimeMs = SystemClock.elapsedRealtime();
                mOnHdrKitRenderFrameListener.onHdrKitRenderFrame(mSurfaceRenderEndTimeMs - mSurfaceRenderStartTimeMs);
            }
            mSurfaceTexture.updateTexImage();
        }
    }
    /*******************  private native functions *********************/
    private static native long nativeInit(Surface surface, int inputTexId,
                                          Object objBdVideoProcessKit,
                                          int idStr);
    private static native int nativeUninit(long render);
    private static native void nativeSetMaxDisplayLum(long render, int value);
    private static native int nativeFrameAvailable(long render, float[] texMatrix);
    private static native int nativeSetInputVideoSize(long render, int width, int height);
    private static native int nativeSetInputVideoContentType(long render, int contentType);
    private static native int nativeSetOutputSize(long render, int width, int height);
    private static native int nativeSetHdrStaticMetadata(long render, int id, byte[] data);
    private static native int nativeSetVividMetadata(long render,
                                                     byte[] vividMetaData, boolean bs1AB);
    private static native int nativeGetOesTexId(long render);
    private static native int nativeSetInputTexId(long render, int texId);
    private static native int nativeSetOutputTexId(long render, int texId);
    private static native int nativeStartRenderToSurface(long render);
    private static native int nativeDrawFrameFromTexId(long render, float[] texMatrix);


    /*************** strategy for surface or surfacetexture ****************/
    public void prepareWithTargetSurface(Surface surface) {
        // Accepts INIT or later; a renderer already prepared is uninited before the new one.
        if (mState >= STATE_INIT) {
            // surface must be non-null, since toString is called on it before native init.
            Logger.debug(mHdrKitId, "prepareWithTargetSurface " + surface.toString());
            if (mHdrRender != 0) {
                nativeUninit(mHdrRender);
            }
            // Passes mInputTexId, which is -1 unless a texture was prepared, and this instance as
            // the object native code receives.
            mHdrRender = nativeInit(surface, mInputTexId, this, mHdrKitId);
            mState = STATE_PREPARED;
        } else {
            throw new IllegalStateException("BDHdrKit not inited");
        }
    }

    public Surface getInputSurface() {

        checkPreparedState();

        // Each call creates a new SurfaceTexture and releases the one it replaces.
        if (mHdrRender != 0) {
            // A negative id means the native OES texture is not ready yet; the method then returns
            // null so the caller can retry.
            int inputTexId = nativeGetOesTexId(mHdrRender);
            if (inputTexId >= 0) {
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.setOnFrameAvailableListener(null);
                    mSurfaceTexture.release();
                }
                // Each call releases the previous SurfaceTexture, so a Surface returned by an
                // earlier call stops delivering frames.
                mSurfaceTexture = new SurfaceTexture(inputTexId);
                mSurfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);

                // The caller's producer writes frames into this Surface, and each frame triggers
                // onFrameAvailableListener.
                Surface surface = new Surface(mSurfaceTexture);
                Logger.debug(mHdrKitId, "getInputSurface " + surface.toString());

                return surface;
            } else {
                Logger.debug(mHdrKitId, "InputSurface not ready yet");
                return null;
            }
        }
        return null;
    }

    public void startRenderFromSurface() {
        checkPreparedState();

        // A repeated call returns early, so the brightness post and the native start happen only
        // once per start.
        if (mState == STATE_STARTED) {
            Logger.debug(mHdrKitId, "Already started");
            return;
        }
        if (mHdrRender != 0) {
            Logger.debug(mHdrKitId, "startRenderFromSurface");
            // Brightness is raised when the type is non-SDR or still unset, so an SDR type must be
            // set before this call to avoid the change.
            if (bEnableBrightAdjust && mContentType != ContentType.SDR) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext instanceof Activity) {
                            ScreenUtil.setScreenBrightness(((Activity) mContext).getWindow(), 1f);
                        }
                    }
                });
            }

            nativeStartRenderToSurface(mHdrRender);
            mState = STATE_STARTED;
        }
    }

    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener
            = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // A fresh 16-float array is filled with the SurfaceTexture's transform for every
            // frame. The start time recorded here is what nativeUpdateTexImage later subtracts.
            if (mHdrRender != 0) {
                float[] mtx = new float[16];
                surfaceTexture.getTransformMatrix(mtx);
                mSurfaceRenderStartTimeMs = SystemClock.elapsedRealtime();
                nativeFrameAvailable(mHdrRender, mtx);
            }
        }
    };

    /*************** strategy for texture **********************/
    public void prepareWithInputTexId(int texId) {
        if (mState >= STATE_INIT) {
            // The first call creates the renderer with no output Surface. Later calls with a
            // different id retarget it, and the same id makes no native call.
            if (mInputTexId == -1) {
                Logger.debug(mHdrKitId, "Prepare with InputTexId " + texId);
                mInputTexId = texId;

                mHdrRender = nativeInit(null, mInputTexId, this, mHdrKitId);
            } else if (texId != mInputTexId) {
                if (mHdrRender != 0) {
                    Logger.debug(mHdrKitId, "Change InputTexId to " + texId);
                    nativeSetInputTexId(mHdrRender, texId);
                    mInputTexId = texId;
                }
            }
            // The brightness post runs on every call, even when the texture is unchanged.
            if (bEnableBrightAdjust && mContentType != ContentType.SDR) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext instanceof Activity) {
                            ScreenUtil.setScreenBrightness(((Activity) mContext).getWindow(), 1f);
                        }
                    }
                });
            }
            mState = STATE_PREPARED;
        } else {
            throw new IllegalStateException("BDHdrKit not inited");
        }
    }

    public void setOutputTexId(int outputTexId) {

        checkPreparedState();

        // Negative ids are logged and ignored rather than thrown.
        if (outputTexId < 0) {
            Logger.error("Invalid output texid!");
            return;
        }

        if (mOutputTexId != outputTexId) {
            // mOutputTexId is updated only once a renderer exists, so a call made before that is
            // retried in full on the next call.
            if (mHdrRender != 0) {
                mOutputTexId = outputTexId;
                Logger.info("set OutputTexId to " + mOutputTexId);
                nativeSetOutputTexId(mHdrRender, mOutputTexId);
            }
        }
    }

    public void drawFrameFromTexId() {

        checkPreparedState();

        if (mHdrRender != 0) {
            long startTime = SystemClock.elapsedRealtime();
            float[] mtx = new float[16];
            // The texture path has no SurfaceTexture transform, so an identity matrix is passed.
            Matrix.setIdentityM(mtx, 0);
            nativeDrawFrameFromTexId(mHdrRender, mtx);

            if (mOnHdrKitRenderFrameListener != null) {
                long endTime = SystemClock.elapsedRealtime();
                // The reported duration covers only the synchronous native draw, measured in
                // elapsedRealtime milliseconds.
                mOnHdrKitRenderFrameListener.onHdrKitRenderFrame(endTime - startTime);
            }

            // The first draw sets STARTED, after which startRenderFromSurface returns at its
            // "Already started" check.
            mState = STATE_STARTED;
        }
    }

    public void setEnableBrightAdjust(boolean enable) {
        // Read only at the moment prepareWithInputTexId, startRenderFromSurface or release run, so
        // it affects only the calls made after it.
        bEnableBrightAdjust = enable;
    }

    public boolean getEnableBrightAdjust() {
        return bEnableBrightAdjust;
    }
}
