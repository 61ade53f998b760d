/*
 * Base for video processors that holds their shared state: the lifecycle state, texture ids where
 * -1 means none is set, input and output sizes, a surface texture and two frame listeners.
 * Subclasses fill in these fields and move mState forward, and they call checkPreparedState before
 * work that needs a prepared processor.
 */
package com.baidu.cloud.videoprocessor;

import android.graphics.SurfaceTexture;

public abstract class BaseVideoProcessor implements IVideoProcessor {
    protected int mInputTexId = -1;
    protected int mOutputTexId = -1;
    /**
     * Starts at STATE_RELEASED, so checkPreparedState fails until a subclass advances it.
     */
    protected int mState = STATE_RELEASED;

    protected int mInputWidth;
    protected int mInputHeight;

    protected int mOutWidth;
    protected int mOutHeight;

    protected SurfaceTexture mSurfaceTexture;

    protected OnProcessedFrameUpdateListener mOnProcessedFrameUpdateListener;
    protected OnRenderFrameListener mOnRenderFrameListener;

    @Override
    public int getState() {
        return mState;
    }

    protected void checkPreparedState() throws IllegalStateException {
        // The checks run from the lowest state up. So -1 (released) reports not inited, 0 reports
        // not prepared, and 1 or 2 passes.
        if (mState < STATE_INIT) {
            throw new IllegalStateException("Not inited! Call create with appid first!");
        }
        if (mState < STATE_PREPARED) {
            throw new IllegalStateException("Not prepared! Call prepare with surface or texid first!");
        }
    }

    @Override
    public void setOnProcessedFrameUpdateListener(OnProcessedFrameUpdateListener processedFrameUpdateListener) {
        mOnProcessedFrameUpdateListener = processedFrameUpdateListener;
    }

    @Override
    public void setOnRenderFrameListener(OnRenderFrameListener renderFrameListener) {
        mOnRenderFrameListener = renderFrameListener;
    }

}
