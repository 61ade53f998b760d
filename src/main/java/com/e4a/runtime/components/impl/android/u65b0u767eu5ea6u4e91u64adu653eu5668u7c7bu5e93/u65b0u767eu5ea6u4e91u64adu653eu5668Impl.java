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
		// Hooks this component into the main activity's teardown so the broadcast receiver is
		// unregistered in onDestroy.
		mainActivity.getContext().addOnDestroyListener(this);
	}
	private BroadcastReceiver broadcastReceiver;
	public void register() {
		// Guarded so repeated calls never register a second receiver; only one receiver is kept,
		// and unregister clears the field so a later register can attach again.
		if (broadcastReceiver == null) {
			// 播放器状态广播接收
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {


					// Each action string maps to one event. The filter also admits progress and
					// buffering-update actions, which match no branch here and raise no event.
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
			mainActivity.getContext().registerReceiver(broadcastReceiver, intentFilter);
		}
	}
	public void unregister() {
		if (broadcastReceiver != null) {
			// Run when the main activity is destroyed, so events stop reaching this component once
			// its host is gone.
			mainActivity.getContext().unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	/**
	 * Events are delivered only after this call, because it registers the broadcast receiver.
	 */
	@Override
	public void 初始化()
	{
		// 注册广播
		register();
	}

	@Override
	public void 置AK(String arg1)
	{
		// Settings are only stored in shared preferences here. They take effect when the player
		// activity reads them, so they must be set before a play call starts it.
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ak", arg1);
	}

	@Override
	public void 置循环播放(boolean arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "loop", arg1);
	}

	@Override
	public void 置最大缓冲字节(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "BufferSize", arg1);
	}

	@Override
	public void 置最大缓冲时间(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "BufferTime", arg1);
	}

	@Override
	public void 置显示日志(boolean arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "LogEnabled", arg1);
	}

	@Override
	public void 置显示缓冲(boolean arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "CacheInfo", arg1);
	}

	@Override
	public void 置最大缓存字节(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "CacheSize", arg1);
	}

	@Override
	public void 置最大探测数据(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ProbeSize", arg1);
	}

	@Override
	public void 置最大探测时间(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ProbeTime", arg1);
	}

	@Override
	public void 置解码模式(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "decodeMode", arg1);
	}

	@Override
	public void 置视频拉伸模式(int arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "ScalingMode", arg1);
	}

	@Override
	public void 置左右声道(float arg1, float arg2)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "leftVolume", arg1);
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "rightVolume", arg2);
	}


	@Override
	public void 置播放完毕返回(boolean arg1)
	{
		SharedPreferencesUtils.setParam(mainActivity.getContext(), "isfinish", arg1);
	}

	@Override
	public void 置竖屏播放()
	{
		// Orientation is stored as 1 for portrait and 0 for landscape.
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
		// The player view is a static field on the player activity, so it is null until that
		// activity has created it. Every query and control call below checks it first.
		if (AdvancedPlayActivity.mVV != null) {
			Bitmap bitmap = AdvancedPlayActivity.mVV.getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 is ignored by the encoder.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		}  else {
			// No player means no screenshot; callers must handle null.
			return null;
		}
	}

	@Override
	public int 取播放状态()
	{
		if(AdvancedPlayActivity.mVV != null){
			// Maps player states to plain integers: error -1, idle 0, preparing 1, prepared 2,
			// playing 3, paused 4, completed 5. Any other state gives -2, the same value returned
			// when no player exists.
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
			// With no player, the empty string stands for "no current URL".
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
	public void 播放1(String arg1, String arg2)
	{
		Intent service = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		service.putExtra("url", arg1);
		// The extra key is spelled "tittle" and must stay identical to what the player activity
		// reads.
		service.putExtra("tittle", arg2);
		mainActivity.getContext().startActivity(service);
	}

	@Override
	public void 播放2(String arg1, String arg2, int arg3)
	{
		Intent service = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		service.putExtra("url", arg1);
		service.putExtra("tittle", arg2);
		// Start position for playback, passed under the "pos" key.
		service.putExtra("pos", arg3);
		mainActivity.getContext().startActivity(service);
	}

	@Override
	public void 播放3(String arg1, String arg2, String[] arg3, String[] arg4)
	{
		Intent service = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		// The key and value arrays are passed only when both are non-empty and of equal length;
		// otherwise the player starts with no extra header arrays.
		if(arg3!=null&&arg4!=null&&arg3.length>0&& arg4.length>0&&arg3.length==arg4.length){
			service.putExtra("key",arg3);
			service.putExtra("value",arg4);
		}
		service.putExtra("url", arg1);
		service.putExtra("tittle", arg2);
		mainActivity.getContext().startActivity(service);
	}

	@Override
	public void 播放4(String arg1, String arg2, String[] arg3, String[] arg4, int arg5)
	{
		Intent service = new Intent(mainActivity.getContext(), AdvancedPlayActivity.class);
		if(arg3!=null&&arg4!=null&&arg3.length>0&& arg4.length>0&&arg3.length==arg4.length){
			service.putExtra("key",arg3);
			service.putExtra("value",arg4);
		}
		service.putExtra("url", arg1);
		service.putExtra("tittle", arg2);
		service.putExtra("pos",arg5);
		mainActivity.getContext().startActivity(service);
	}

	@Override
	public void 开始()
	{
		if(AdvancedPlayActivity.mVV!= null){
			AdvancedPlayActivity.mVV.start();
		}
	}

	@Override
	public void 暂停()
	{
		if(AdvancedPlayActivity.mVV!= null){
			// Pause is requested only when the player reports that it can pause.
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
	public void 切换(String arg1, String arg2, String[] arg3, String[] arg4, int arg5)
	{

		if(AdvancedPlayActivity.mVV!= null){
			// Order matters: playback is stopped before the start position and headers are set,
			// and the render is reset before the new path is given and started.
			AdvancedPlayActivity.mVV.stopPlayback();
			AdvancedPlayActivity.mVV.setInitPlayPosition(arg5);
			// Headers are applied only when both arrays are non-empty and of equal length; key i
			// pairs with value i. On any mismatch the headers the player already has stay as they
			// are.
			if (arg3 != null && arg4 != null && arg3.length > 0 && arg4.length > 0 && arg3.length == arg4.length) {
				Map<String, String> header = new HashMap<String, String>();
				for (int i = 0; i < arg3.length; i++) {
					header.put(arg3[i], arg4[i]);
				}
				AdvancedPlayActivity.mVV.setHeaders(header);
			}
			AdvancedPlayActivity.mVV.reSetRender();
			AdvancedPlayActivity.mVV.setVideoPath(arg1);
			AdvancedPlayActivity.mVV.start();
		}
	}

	@Override
	public void 关闭()
	{
		// The player activity is closed by broadcast, not by a direct call, so this has an effect
		// only if a receiver for this action is registered.
		Intent fin = new Intent("android.intent.finishActivity");
		mainActivity.getContext().sendBroadcast(fin);
	}


	@Override
	public void onDestroy() {
		unregister();
	}


	@Override
	public void 播放错误回调() {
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
