/*
 * Wraps a native super-resolution renderer behind the BaseVideoProcessor API, holding it as the
 * handle mSrRender, where 0 means none. Calls must go in order: init checks the license, a prepare
 * call creates the native handle, optional size and texture setters follow, and rendering comes
 * last. In surface mode the caller draws into the Surface from getInputSurface; each new frame
 * sends its transform matrix to native code, and the native render thread calls back
 * nativeUpdateTexImage to latch the image. In texture mode drawFrameFromTexId renders
 * synchronously from an input texture id into an output texture id. Native code also calls back to
 * get the resource directory and model through EngineConfigurator, and to report power and
 * processing results.
 */
package com.baidu.cloud.srkit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.opengl.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.baidu.cloud.license.LicenseManager;
import com.baidu.cloud.srkit.core.ModelManager;
import com.baidu.cloud.srkit.core.SrLog;
import com.baidu.cloud.videoprocessor.BaseVideoProcessor;
import com.baidu.cloud.videoprocessor.IVideoProcessor;
import com.baidu.cloud.videoprocessor.annotations.CalledByNative;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

public class SRKit extends BaseVideoProcessor {
  /**
   * Shared by all instances; each init takes the next value, counting up from 1, as mSrKitId, the
   * code attached to this instance's log lines.
   */
  private static final AtomicInteger NEXT_SRKIT_ID = new AtomicInteger(1);
  private int mSrKitId;

  private static final int MODE_SURFACE = 0;
  private static final int MODE_TEXTURE = 1;

  @Retention(RetentionPolicy.SOURCE)
  private @interface RENDER_MODE {
  }

  /**
   * Holds the native renderer handle from nativeInit; 0 means none exists, and every native call
   * below is guarded by this check.
   */
  private long mSrRender = 0;
  private EngineConfigurator mSrCore;
  @RENDER_MODE
  private int mRenderMode;

  /**
   * Set when a surface frame is handed to native code and when native code asks for the next
   * image; their difference is the render time reported in surface mode.
   */
  private long mSurfaceRenderStartTimeMs;
  private long mSurfaceRenderEndTimeMs;
  /**
   * Stays false until native code reports a processed frame through nativeOnProcessEnd, so
   * render-time callbacks are suppressed until then; init and release reset it.
   */
  private boolean bSrProcessHappened = false;

  /**
   * Read when native code requests configuration through nativeConfigureIni; setTargetFps must run
   * before that request to affect the model choice.
   */
  private float mTargetFps = 25.0F;
  private int mModelStrategy = 0;
  /**
   * Model name from the last successful configuration; it stays null until then.
   */
  private String mCurModelName;

  static {
    // These libraries load once, when the class is initialized, before any native method here can
    // run; c++_shared comes first as the shared C++ runtime.
    System.loadLibrary("c++_shared");
    System.loadLibrary("srJNI");
    System.loadLibrary("videoenhance");
    System.loadLibrary("paddle_light_api_shared");
  }

  private Context mContext;
  private IVideoProcessor.OnVideoProcessorInitListener mVideoProcessorInitListener;


  /**
   * Runs for each new frame of the input SurfaceTexture; it only forwards the transform matrix and
   * records the start time, and the image itself is latched later in nativeUpdateTexImage.
   */
  private OnFrameAvailableListener onFrameAvailableListener = surfaceTexture -> {
    if (mSrRender != 0) {
      float[] mtx = new float[16];
      surfaceTexture.getTransformMatrix(mtx);
      mSurfaceRenderStartTimeMs = SystemClock.elapsedRealtime();
      nativeFrameAvailable(mSrRender, mtx);
    }
  };

  /**
   * SR渲染线程绘制完成后回调，使用updateTexImage()刷新输入纹理
   */
  @CalledByNative
  private void nativeUpdateTexImage() {
    // The texture can be gone after release or replaced by a later getInputSurface; the reported
    // time is measured from the last frame-available callback.
    if (super.mSurfaceTexture != null) {
      mSurfaceRenderEndTimeMs = SystemClock.elapsedRealtime();
      if (super.mOnRenderFrameListener != null && bSrProcessHappened) {
        super.mOnRenderFrameListener.onRenderFrame(mSurfaceRenderEndTimeMs - mSurfaceRenderStartTimeMs);
      }
      super.mSurfaceTexture.updateTexImage();
    }
  }

  @CalledByNative
  private String nativeConfigureIni(int width, int height, boolean isDefault) {
    // A zero dimension yields an empty path and writes no files.
    if (width * height == 0) {
      SrLog.errorWithCode(mSrKitId, "config engine with invalid width or height, ignore");
      return "";
    }
    // Each dimension is padded by 16 before it serves as the model size and engine maximum; e.g.
    // 640x360 becomes 656x376.
    width = width + 16;
    height = height + 16;
    String modelName = EngineConfigurator.generateConfig(mContext, width, height, mTargetFps, mModelStrategy, isDefault);
    if (TextUtils.isEmpty(modelName)) {
      return "";
    }
    mCurModelName = modelName;
    // Returns the directory that holds the copied resources and configure.ini, not the path of the
    // file itself.
    return mContext.getCacheDir().getAbsolutePath()
        + "/videoenhance_resource";
  }

  /**
   * 检测是否能拿到消耗的功耗值
   */
  @CalledByNative
  private boolean nativeHasDevicePower() {
    // True only when ModelManager holds a positive power value for this context, such as one
    // recorded through nativeCalcDevicePower.
    return ModelManager.getInstance().getDevicePower(mContext) > 0;
  }

  /**
   * SR测试消耗的功耗值
   */
  @CalledByNative
  private void nativeCalcDevicePower(long powerNum) {
    ModelManager.getInstance().setDevicePower(mContext, powerNum);
  }

  @CalledByNative
  private void nativeOnProcessEnd(int videoCodecType, int videoOrientation, long costInfo) {
    bSrProcessHappened = true;
    if (super.mOnProcessedFrameUpdateListener != null) {
      super.mOnProcessedFrameUpdateListener.onProcessedFrameUpdate(videoCodecType, videoOrientation, costInfo);
    }
  }

  // 获取engine初始化完成的回调
  @CalledByNative
  private void nativeOnEngineInited() {
    if (mVideoProcessorInitListener != null) {
      mVideoProcessorInitListener.onVideoProcessorInited();
    }
  }

  public void init(Context context, String licence, IVideoProcessor.OnVideoProcessorInitListener onVideoProcessorInitListener) {
    SrLog.info("[BDSRKit_INFO] MODEL = " + Build.MODEL + ", API level = " + Build.VERSION.SDK_INT +
        ", Version = " + "1.0.5" + ", build by " + "user1" + " at " + "20240325");
    // A fresh id is taken on every init, including a repeated init of the same object.
    mSrKitId = NEXT_SRKIT_ID.getAndIncrement();

    LicenseManager.init(context, licence);
    // Both license checks must pass before any field is stored, so a failed init throws and leaves
    // the previous context, listener and state unchanged.
    if (!LicenseManager.isValid()) {
      throw new IllegalStateException("Authentication failure, apply fo license please!");
    } else if (!LicenseManager.isSrLicenseValid()) {
      throw new IllegalStateException("Authentication does't support sr feature, apply fo license please!");
    }

    mContext = context;
    mVideoProcessorInitListener = onVideoProcessorInitListener;
    bSrProcessHappened = false;
    mState = STATE_INIT;
  }

  public void release() {
    SrLog.infoWithCode(mSrKitId, "release");
    // The frame listener is detached before the texture is released, so no callback reaches a
    // released texture.
    if (mSurfaceTexture != null) {
      mSurfaceTexture.setOnFrameAvailableListener(null);
      mSurfaceTexture.release();
      mSurfaceTexture = null;
    }
    if (mSrRender != 0) {
      nativeUninit(mSrRender);
      mSrRender = 0;
    }
    // Resetting mInputTexId to -1 makes the next prepareWithInputTexId create a new native handle
    // instead of only switching textures.
    mInputTexId = -1;
    mOutputTexId = -1;
    mInputWidth = 0;
    mInputHeight = 0;
    mOutWidth = 0;
    mOutHeight = 0;
    bSrProcessHappened = false;
    mVideoProcessorInitListener = null;
    mState = STATE_RELEASED;
  }

  public void setInputSize(int width, int height) {
    // A zero dimension throws; an unchanged size, or a missing native handle, leaves the stored
    // size and the native side untouched, so a size set before prepare is not kept.
    if (width * height != 0) {
      checkPreparedState();
      if (mSrRender != 0 && (mInputWidth != width || mInputHeight != height)) {
        SrLog.infoWithCode(mSrKitId, "setInputVideoSize width " + width + ", height " + height);
        mInputWidth = width;
        mInputHeight = height;
        nativeSetInputVideoSize(mSrRender, width, height);
      }
    } else
      throw new IllegalArgumentException("Input video width or height is 0");
  }

  /**
   * Follows the same rules as setInputSize, applied to the output size.
   */
  public void setOutputSize(int width, int height) {
    if (width * height != 0) {
      checkPreparedState();
      if (mSrRender != 0 && (mOutWidth != width || mOutHeight != height)) {
        SrLog.infoWithCode(mSrKitId, "setOutputSize width " + width + ", height " + height);
        mOutWidth = width;
        mOutHeight = height;
        nativeSetOutputSize(mSrRender, width, height);
      }
    } else
      throw new IllegalArgumentException("Output video width or height is 0");
  }

  /**
   * Only stores the values and makes no native call, so they apply at the next configuration
   * request.
   */
  public void setTargetFps(float targetFps, int strategy) {
    mTargetFps = targetFps;
    mModelStrategy = strategy;
  }

  public String getCurrentModelName() {
    return ModelManager.getInstance().getModelLabel(mCurModelName);
  }

  /**
   * 返回预测帧率
   */
  public float probeExpectedFpsForResolution(int width, int height, float targetFps, int strategy) {
    // Returns 0 until a device power value exists; unlike nativeConfigureIni, width and height are
    // used here without the 16-pixel padding.
    if (nativeHasDevicePower()) {
      String modelName = ModelManager.getInstance().selectModel(mContext, width, height, targetFps, strategy);
      return ModelManager.getInstance().getExpectedFps(mContext, width, height, modelName);
    }
    return 0;
  }

  public void enableProcess(boolean enable) {
    checkPreparedState();
    if (mSrRender != 0) {
      SrLog.infoWithCode(mSrKitId, "enable SR processing: " + enable);
      nativeSetEnableSr(mSrRender, enable);
    }
  }

  public void prepareWithTargetSurface(Surface targetSurface) {
    // Allowed after init (state 0) and again when already prepared; calling it again uninits the
    // old native handle before creating a new one.
    if (mState >= STATE_INIT) {
      SrLog.infoWithCode(mSrKitId, "Prepare With TargetSurface " + targetSurface.toString());
      if (mSrRender != 0) {
        nativeUninit(mSrRender);
      }
      // The new handle receives the current mInputTexId (-1 unless a texture-mode prepare set it)
      // and this object as msgHandler.
      mSrRender = nativeInit(targetSurface, mInputTexId, this);
      mRenderMode = MODE_SURFACE;
      mState = STATE_PREPARED;
    } else {
      throw new IllegalStateException("SRKit not inited");
    }
  }

  /**
   * @brief 获取基于SurfaceTexture的输入Surface
   */
  public Surface getInputSurface() {
    checkPreparedState();
    if (mSrRender != 0) {
      // A negative id means the native input texture is not ready yet, and null is returned.
      int inputTex = nativeGetTexId(mSrRender);
      if (inputTex >= 0) {
        // Each call replaces and releases the stored SurfaceTexture, so only the Surface returned
        // last is connected to the frame listener.
        if (super.mSurfaceTexture != null) {
          super.mSurfaceTexture.setOnFrameAvailableListener(null);
          super.mSurfaceTexture.release();
        }
        super.mSurfaceTexture = new SurfaceTexture(inputTex);
        super.mSurfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        Surface surface = new Surface(super.mSurfaceTexture);
        SrLog.infoWithCode(mSrKitId, "getOutSurface " + surface.toString());
        return surface;
      }
      SrLog.errorWithCode(mSrKitId, "OutputSurface not ready yet");
    }
    return null;
  }

  public void startRenderFromSurface() {
    checkPreparedState();
    // A repeated start is a no-op once the state is STATE_STARTED; without a native handle the
    // state does not change.
    if (mState == STATE_STARTED) {
      SrLog.infoWithCode(mSrKitId, "Already started");
      return;
    }
    if (mSrRender != 0) {
      SrLog.infoWithCode(mSrKitId, "startRenderFromSurface");
      nativeStartRenderFromSurface(mSrRender);
      mState = STATE_STARTED;
    }
  }

  public void prepareWithInputTexId(int inputTexId) {
    if (mState >= STATE_INIT) {
      mRenderMode = MODE_TEXTURE;
      // The first call, or the first after release, creates the native handle; a different id
      // later only retargets it, and the same id does nothing.
      if (mInputTexId == -1) {
        SrLog.infoWithCode(mSrKitId, "Prepare with InputTexId " + inputTexId);
        mInputTexId = inputTexId;
        mSrRender = nativeInit(null, inputTexId, this);
        mState = STATE_PREPARED;
      } else if (inputTexId != mInputTexId) {
        // 变更输入纹理
        if (mSrRender != 0) {
          SrLog.infoWithCode(mSrKitId, "Change InputTexId to " + inputTexId);
          nativeSetInputTexId(mSrRender, inputTexId);
          mInputTexId = inputTexId;
        }
      }
    } else {
      throw new IllegalStateException("SRKit not inited");
    }
  }

  public void setOutputTexId(int outTexId) {
    checkPreparedState();
    // Negative ids are rejected with a log, and an unchanged id skips the native call.
    if (outTexId < 0) {
      SrLog.errorWithCode(mSrKitId, "Invalid output texid!");
      return;
    }
    if (mOutputTexId == outTexId) {
      return;
    }
    // The id is stored only when a handle exists, so an id set before prepare is not remembered.
    if (mSrRender != 0) {
      mOutputTexId = outTexId;
      SrLog.infoWithCode(mSrKitId, "set OutputTexId to " + mOutputTexId);
      nativeSetOutputTexId(mSrRender, mOutputTexId);
    }
  }

  public void drawFrameFromTexId() {
    checkPreparedState();
    if (mSrRender != 0) {
      // The elapsed time covers the synchronous native draw and is reported only after a processed
      // frame has been seen.
      long startTimeMs = SystemClock.elapsedRealtime();
      float[] mvpMat = new float[16];
      // Texture mode always renders with an identity matrix, whereas surface mode passes the
      // SurfaceTexture transform.
      Matrix.setIdentityM(mvpMat, 0);
      nativeStartRenderFromTexId(mSrRender, mvpMat);
      if (super.mOnRenderFrameListener != null && bSrProcessHappened) {
        long endTimeMs = SystemClock.elapsedRealtime();
        super.mOnRenderFrameListener.onRenderFrame(endTimeMs - startTimeMs);
      }
      // Each draw marks the processor as started, because texture mode has no separate start call.
      mState = STATE_STARTED;
    }
  }

  private static native long nativeInit(Surface surface, int outTexId, Object msgHandler);

  /**
   * Callers here do not check the int results of these native calls, except nativeGetTexId, whose
   * value is the input texture id.
   */
  private static native int nativeUninit(long srRender);

  private static native int nativeFrameAvailable(long srRender, float[] mvpMatrix);

  private static native int nativeSetInputVideoSize(long srRender, int width, int height);

  private static native int nativeSetOutputSize(long srRender, int width, int height);

  private static native int nativeGetTexId(long srRender);

  private static native int nativeSetInputTexId(long srRender, int texId);

  private static native int nativeSetOutputTexId(long srRender, int texId);

  private static native int nativeStartRenderFromSurface(long srRender);

  private static native int nativeStartRenderFromTexId(long srRender, float[] mvpMatrix);

  private static native int nativeSetEnableSr(long srRender, boolean enable);
}
