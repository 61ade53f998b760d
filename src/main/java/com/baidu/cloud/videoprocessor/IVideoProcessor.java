/*
 * Contract for a video processor whose lifecycle runs through init, prepare, render and release,
 * tracked by integer states that rise from released (-1) to started (2). It offers callbacks for
 * when init finishes, when a frame is rendered and when a frame is processed. It also gives two
 * input paths: a surface path through prepareWithTargetSurface, getInputSurface and
 * startRenderFromSurface, and a texture path through prepareWithInputTexId, setOutputTexId and
 * drawFrameFromTexId.
 */
package com.baidu.cloud.videoprocessor;

import android.content.Context;
import android.view.Surface;

public interface IVideoProcessor {

    /**
     * The state values are ordered, so callers compare them with "<", as
     * BaseVideoProcessor.checkPreparedState does.
     */
    int STATE_RELEASED = -1;
    int STATE_INIT = 0;

    int STATE_PREPARED = 1;

    int STATE_STARTED = 2;

    public interface OnRenderFrameListener {
        public void onRenderFrame(long timestamp);
    }

    public interface OnProcessedFrameUpdateListener {
        public void onProcessedFrameUpdate(int tid, int format, long timestamp);
    }

    public interface OnVideoProcessorInitListener {
        public void onVideoProcessorInited();
    }

    public void init(Context context, String appId, OnVideoProcessorInitListener initListener) throws IllegalStateException;

    public void release();

    public void enableProcess(boolean enable);

    public int getState();

    public void setInputSize(int width, int height);

    public void setOutputSize(int width, int height);

    public void setOnProcessedFrameUpdateListener(OnProcessedFrameUpdateListener processedFrameUpdateListener);

    public void setOnRenderFrameListener(OnRenderFrameListener renderFrameListener);

    public void prepareWithTargetSurface(Surface surface) throws IllegalStateException;

    public Surface getInputSurface();

    public void startRenderFromSurface() throws IllegalStateException;

    public void prepareWithInputTexId(int inputTexId) throws IllegalStateException;

    public void setOutputTexId(int outputTex) throws IllegalStateException;

    public void drawFrameFromTexId() throws IllegalStateException;

}
