/*
 * Connects a script-facing component to a separate video player activity. The configuration
 * setters store each option through SharedPreferencesUtils under a fixed key. The 播放 methods start
 * AdvancedPlayActivity with the URL, the title, an optional start position and optional header
 * arrays as intent extras. The query and control methods act on the static
 * AdvancedPlayActivity.mVV field only while it is non-null. Player state comes back as broadcasts,
 * which the receiver set up by 初始化 turns into component events through EventDispatcher, and that
 * receiver is removed when the main activity is destroyed.
 */
package com.e4a.runtime.components.impl.android.u65b0u767eu5ea6u4e91u64adu653eu5668u7c7bu5e93;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.baidu.cloud.videoplayer.widget.AdvancedPlayActivity;
import com.e4a.runtime.android.mainActivity;
import com.e4a.runtime.components.ComponentContainer;
import com.e4a.runtime.components.impl.ComponentImpl;
import com.e4a.runtime.events.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class u65b0u767eu5ea6u4e91u64adu653eu5668Impl extends ComponentImpl implements u65b0u767eu5ea6u4e91u64adu653eu5668,mainActivity.OnDestroyListener{

	public u65b0u767eu5ea6u4e91u64adu653eu5668Impl( ComponentContainer $container) {
		super($container);
		// Registering for the main activity's destroy callback ties the receiver's lifetime to
		// that activity, because onDestroy below unregisters it.
		mainActivity.getContext().addOnDestroyListener(this);
	}
	/**
	 * This is non-null exactly while a receiver is registered, so repeated register calls never
	 * register twice and unregister never removes an unknown receiver.
	 */
	private BroadcastReceiver broadcastReceiver;
	public void register() {
		if (broadcastReceiver == null) {
			// 播放器状态广播接收
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {


					// Each matched action fires one event, and an action that matches none of
					// these branches fires nothing.
					if(intent.getAction().equals("android.intent.STATE_ERROR")){
						播放错误回调();
					}else if(intent.getAction().equals("android.intent.STATE_IDLE")){
						播放等待回调();
					}else if(intent.getAction().equals("android.intent.STATE_PREPARING")){
						正在缓冲回调();
					}else if(intent.getAction().equals("android.intent.STATE_PREPARED")){
						缓冲完毕回调();
					}else if(intent.getAction().equals("android.intent.STATE_PLAYING")){
						正在播放回调();
					}else if(intent.getAction().equals("android.intent.STATE_PAUSED")){
						播放暂停回调();
					}else if(intent.getAction().equals("android.intent.STATE_PLAYBACK_COMPLETED")){
						播放完毕回调();
					}else if(intent.getAction().equals("android.intent.finish")){
						播放返回回调();
					}
				}
			};

			//注册广播
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.onProgressChanged");
			intentFilter.addAction("android.intent.STATE_ERROR");
			intentFilter.addAction("android.intent.STATE_IDLE");
			intentFilter.addAction("android.intent.STATE_PREPARING");
			intentFilter.addAction("android.intent.STATE_PREPARED");
			intentFilter.addAction("android.intent.STATE_PLAYING");
			intentFilter.addAction("android.intent.STATE_PAUSED");
			intentFilter.addAction("android.intent.STATE_PLAYBACK_COMPLETED");
			intentFilter.addAction("android.intent.onBufferingUpdate");
			intentFilter.addAction("android.intent.finish");
			// The receiver is registered on the main activity context, the same context unregister
			// uses, so the two calls match.
			mainActivity.getContext().registerReceiver(broadcastReceiver, intentFilter);
		}
	}
	public void unregister() {
		if (broadcastReceiver != null) {
			mainActivity.getContext().unregisterReceiver(broadcastReceiver);
			// Clearing the field lets a later register call create and register a fresh receiver.
			broadcastReceiver = null;
		}
	}

	/**
	 * Event callbacks fire only after this has run, since it is the only caller of register in
	 * this class.
	 */
	@Override
	public void 初始化()
	{
		// 注册广播
		register();
	}

	@Override
	public void 置AK(String ak)
	{
		// Each setter only stores a value under a fixed key, here ak. Nothing in this class reads
		// these keys back or applies them to a running player.
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ak", ak);
	}

	@Override
	public void 置循环播放(boolean loop)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "loop", loop);
	}

	@Override
	public void 置最大缓冲字节(int bufferSize)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "BufferSize", bufferSize);
	}

	@Override
	public void 置最大缓冲时间(int bufferTime)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "BufferTime", bufferTime);
	}

	@Override
	public void 置显示日志(boolean logEnabled)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "LogEnabled", logEnabled);
	}

	@Override
	public void 置显示缓冲(boolean showCacheInfo)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "CacheInfo", showCacheInfo);
	}

	@Override
	public void 置最大缓存字节(int cacheSize)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "CacheSize", cacheSize);
	}

	@Override
	public void 置最大探测数据(int probeSize)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ProbeSize", probeSize);
	}

	@Override
	public void 置最大探测时间(int probeTime)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ProbeTime", probeTime);
	}

	@Override
	public void 置解码模式(int decodeMode)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "decodeMode", decodeMode);
	}

	@Override
	public void 置视频拉伸模式(int scalingMode)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ScalingMode", scalingMode);
	}

	@Override
	public void 置左右声道(float leftVolume, float rightVolume)
	{
		// The two channel volumes are stored as separate keys, leftVolume and rightVolume.
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "leftVolume", leftVolume);
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "rightVolume", rightVolume);
	}


	@Override
	public void 置播放完毕返回(boolean finishOnCompletion)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "isfinish", finishOnCompletion);
	}

	@Override
	public void 置竖屏播放()
	{
		// Portrait is stored as orientation 1, while 置横屏播放 stores 0.
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "orientation", 1);
	}

	@Override
	public void 置横屏播放()
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "orientation", 0);
	}

	@Override
	public byte[] 取视频截图()
	{
		if (AdvancedPlayActivity.mVV != null) {
			Bitmap bitmap = AdvancedPlayActivity.mVV.getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 does not change the output, and the
			// result is the encoded PNG bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		}  else {
			// Without a player instance, callers get null rather than an empty array.
			return null;
		}
	}

	@Override
	public int 取播放状态()
	{
		// Player states map to codes as follows: error -1, idle 0, preparing 1, prepared 2,
		// playing 3, paused 4 and completed 5, so a paused player returns 4. Any other state, or
		// no player instance, gives -2.
		if(AdvancedPlayActivity.mVV != null){
			switch(AdvancedPlayActivity.mVV.getCurrentPlayerState()){
				case STATE_ERROR:
					return -1;
				case STATE_IDLE:
					return  0;
				case STATE_PREPARING:
					return  1;
				case STATE_PREPARED:
					return  2;
				case STATE_PLAYING:
					return  3;
				case STATE_PAUSED:
					return 4;
				case STATE_PLAYBACK_COMPLETED:
					return 5;
				default:
					return -2;
			}
		}else{
			return  -2;
		}

	}

	@Override
	public String 取当前播放地址()
	{
		if(AdvancedPlayActivity.mVV!= null){
			return AdvancedPlayActivity.mVV.getCurrentPlayingUrl();
		}else{
			// The empty string here, together with 0 and false below, are the no-player defaults
			// of the query methods.
			return "";
		}

	}

	@Override
	public int 取当前视频宽度()
	{
		if(AdvancedPlayActivity.mVV!= null){
			return AdvancedPlayActivity.mVV.getVideoWidth();
		}else{
			return 0;
		}
	}

	@Override
	public int 取当前视频高度()
	{
		if(AdvancedPlayActivity.mVV!= null){
			return AdvancedPlayActivity.mVV.getVideoHeight();
		}else{
			return 0;
		}
	}

	@Override
	public boolean 取当前是否在播放()
	{
		if(AdvancedPlayActivity.mVV!= null){
			return AdvancedPlayActivity.mVV.isPlaying();
		}else{
			return false;
		}
	}

	@Override
	public void 播放1(String url, String title)
	{
		Intent intent = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		// The extras use the keys url and tittle, plus pos in the position variants, and the
		// spelling here is what the receiving activity gets.
		intent.putExtra("url", url);
		intent.putExtra("tittle", title);
		mainActivity.getContext().startActivity(intent);
	}

	@Override
	public void 播放2(String url, String title, int position)
	{
		Intent intent = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("tittle", title);
		intent.putExtra("pos", position);
		mainActivity.getContext().startActivity(intent);
	}

	@Override
	public void 播放3(String url, String title, String[] headerKeys, String[] headerValues)
	{
		Intent intent = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		// Headers are attached only when both arrays are non-null, non-empty and equal in length.
		// With two keys and one value the header extras are dropped, and playback still starts
		// without them.
		if(headerKeys!=null&&headerValues!=null&&headerKeys.length>0&& headerValues.length>0&&headerKeys.length==headerValues.length){
			intent.putExtra("key",headerKeys);
			intent.putExtra("value",headerValues);
		}
		intent.putExtra("url", url);
		intent.putExtra("tittle", title);
		mainActivity.getContext().startActivity(intent);
	}

	@Override
	public void 播放4(String url, String title, String[] headerKeys, String[] headerValues, int position)
	{
		Intent intent = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		if(headerKeys!=null&&headerValues!=null&&headerKeys.length>0&& headerValues.length>0&&headerKeys.length==headerValues.length){
			intent.putExtra("key",headerKeys);
			intent.putExtra("value",headerValues);
		}
		intent.putExtra("url", url);
		intent.putExtra("tittle", title);
		intent.putExtra("pos",position);
		mainActivity.getContext().startActivity(intent);
	}

	@Override
	public void 开始()
	{
		// The control methods do nothing when no player instance exists; they never start the
		// activity.
		if(AdvancedPlayActivity.mVV!= null){
			AdvancedPlayActivity.mVV.start();
		}
	}

	@Override
	public void 暂停()
	{
		if(AdvancedPlayActivity.mVV!= null){
			// The pause call is skipped when canPause reports false, so calling this may leave
			// playback running.
			if(AdvancedPlayActivity.mVV.canPause()){
				AdvancedPlayActivity.mVV.pause();
			}

		}
	}

	@Override
	public void 停止()
	{
		if(AdvancedPlayActivity.mVV!= null){
			AdvancedPlayActivity.mVV.stopPlayback();
		}
	}

	@Override
	public void 切换(String url, String title, String[] headerKeys, String[] headerValues, int position)
	{

		// Unlike the 播放 methods, switching reuses the running player instance and does nothing if
		// none exists.
		if(AdvancedPlayActivity.mVV!= null){
			// The current stream is stopped first. Then the start position and optional headers
			// are set, the render is reset and the new path is set, all before start is called.
			AdvancedPlayActivity.mVV.stopPlayback();
			AdvancedPlayActivity.mVV.setInitPlayPosition(position);
			if (headerKeys != null && headerValues != null && headerKeys.length > 0 && headerValues.length > 0 && headerKeys.length == headerValues.length) {
				Map<String, String> header = new HashMap<String, String>();
				// Keys and values pair by index, and a repeated key keeps its last value because
				// HashMap.put overwrites.
				for (int i = 0; i < headerKeys.length; i++) {
					header.put(headerKeys[i], headerValues[i]);
				}
				AdvancedPlayActivity.mVV.setHeaders(header);
			}
			AdvancedPlayActivity.mVV.reSetRender();
			AdvancedPlayActivity.mVV.setVideoPath(url);
			AdvancedPlayActivity.mVV.start();
		}
	}

	@Override
	public void 关闭()
	{
		// Closing is done by broadcast with no reference to the activity held, so it reaches the
		// player only if that activity listens for this action.
		Intent fin = new Intent("android.intent.finishActivity");
		mainActivity.getContext().sendBroadcast(fin);
	}


	@Override
	public void onDestroy() {
		// Unregistering here keeps the receiver from staying registered after the main activity is
		// gone.
		unregister();
	}


	@Override
	public void 播放错误回调() {
		// Each callback dispatches an event named exactly like its method, and only the broadcast
		// receiver above invokes these callbacks.
		EventDispatcher.dispatchEvent(this, "播放错误回调");
	}

	@Override
	public void 播放等待回调() {
		EventDispatcher.dispatchEvent(this, "播放等待回调");
	}

	@Override
	public void 正在缓冲回调() {
		EventDispatcher.dispatchEvent(this, "正在缓冲回调");
	}

	@Override
	public void 缓冲完毕回调() {
		EventDispatcher.dispatchEvent(this, "缓冲完毕回调");
	}

	@Override
	public void 正在播放回调() {
		EventDispatcher.dispatchEvent(this, "正在播放回调");
	}

	@Override
	public void 播放暂停回调() {
		EventDispatcher.dispatchEvent(this, "播放暂停回调");
	}

	@Override
	public void 播放完毕回调() {
		EventDispatcher.dispatchEvent(this, "播放完毕回调");
	}

	@Override
	public void 播放返回回调() {
		EventDispatcher.dispatchEvent(this, "播放返回回调");
	}
}
