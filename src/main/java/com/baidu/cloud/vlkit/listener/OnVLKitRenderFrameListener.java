/*
 * Callback receiving how long one frame took to render.
 */
package com.baidu.cloud.vlkit.listener;

/**
 * 渲染一帧所用时间回调
 */
public interface OnVLKitRenderFrameListener {
    /**
     * costMs is a difference of SystemClock.elapsedRealtime readings in milliseconds.
     */
    void onVLKitRenderFrame(final long costMs);
}
