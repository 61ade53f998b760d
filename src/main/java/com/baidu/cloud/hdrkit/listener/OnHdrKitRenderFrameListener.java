package com.baidu.cloud.hdrkit.listener;

/**
 * Hdr渲染帧的回调
 */
public interface OnHdrKitRenderFrameListener {

    /**
     * Hdr渲染帧
     *
     * @param timestampUs 视频帧时间戳，时间单位微秒
     */
    void onHdrKitRenderFrame(long timestampUs);
}
