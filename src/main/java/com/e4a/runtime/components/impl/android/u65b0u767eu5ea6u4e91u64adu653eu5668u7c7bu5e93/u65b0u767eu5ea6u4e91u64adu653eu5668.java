/*
 * The player component's functions and events as seen by the host runtime, which calls them by
 * these names. The play overloads and 切换 take optional HTTP headers as two parallel arrays, names
 * and values paired by index, plus a start position. 取播放状态 reports the state as an int rather than
 * as the view's PlayerState, and 取视频截图 returns the image as raw bytes.
 */
package com.e4a.runtime.components.impl.android.u65b0u767eu5ea6u4e91u64adu653eu5668u7c7bu5e93;

import com.e4a.runtime.components.Component;

/**
 * The player component's functions and events as the host runtime sees them.
 */
public interface u65b0u767eu5ea6u4e91u64adu653eu5668 extends Component {
	void 初始化();
	void 置AK(String ak);
	void 置循环播放(boolean loop);
	void 置最大缓冲字节(int bufferSize);
	void 置最大缓冲时间(int bufferTime);
	void 置显示日志(boolean logEnabled);
	void 置显示缓冲(boolean showCacheInfo);
	void 置最大缓存字节(int cacheSize);
	void 置最大探测数据(int probeSize);
	void 置最大探测时间(int probeTime);
	void 置解码模式(int decodeMode);
	void 置视频拉伸模式(int scalingMode);
	void 置左右声道(float leftVolume, float rightVolume);
	void 置播放完毕返回(boolean finishOnCompletion);
	void 置竖屏播放();
	void 置横屏播放();
	byte[] 取视频截图();
	int 取播放状态();
	String 取当前播放地址();
	int 取当前视频宽度();
	int 取当前视频高度();
	boolean 取当前是否在播放();
	void 播放1(String url, String title);
	void 播放2(String url, String title, int position);
	void 播放3(String url, String title, String[] headerKeys, String[] headerValues);
	void 播放4(String url, String title, String[] headerKeys, String[] headerValues, int position);
	void 开始();
	void 暂停();
	void 停止();
	void 切换(String url, String title, String[] headerKeys, String[] headerValues, int position);
	void 关闭();
	void 播放错误回调();
	void 播放等待回调();
	void 正在缓冲回调();
	void 缓冲完毕回调();
	void 正在播放回调();
	void 播放暂停回调();
	void 播放完毕回调();
	void 播放返回回调();
}
