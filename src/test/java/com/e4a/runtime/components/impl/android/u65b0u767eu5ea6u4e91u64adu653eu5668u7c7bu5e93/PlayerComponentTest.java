/*
 * Tests the player component, whose methods are named in Chinese. The component opens
 * AdvancedPlayActivity by intent and reports player states as events logged under the tag
 * EventDispatcher. ShadowMediaPlayer supplies media info for the test URLs, and its create
 * listener captures the MediaPlayer the screen builds so that looping, volume, position and
 * buffering can be inspected. Robolectric does not launch started activities, so openScreen takes
 * the pending intent, builds the screen from it and idles the main looper so the prepare and start
 * callbacks run.
 */
package com.e4a.runtime.components.impl.android.u65b0u767eu5ea6u4e91u64adu653eu5668u7c7bu5e93;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.cloud.videoplayer.widget.AdvancedPlayActivity;
import com.e4a.runtime.android.mainActivity;
import com.e4a.runtime.components.ComponentContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerComponentTest {

    /**
     * Registered with ShadowMediaPlayer in setUp; KEYS and VALUES are parallel header names and
     * values.
     */
    private static final String URL = "http://127.0.0.1/video/first.mp4";
    private static final String[] KEYS = {"Referer", "User-Agent"};
    private static final String[] VALUES = {"http://127.0.0.1/", "e4a"};

    private ActivityController<mainActivity> host;
    private u65b0u767eu5ea6u4e91u64adu653eu5668Impl player;
    private ActivityController<AdvancedPlayActivity> screen;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        // A clip 60,000 ms long that is ready 100 ms after preparing begins.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Holds the most recently created MediaPlayer, so after a switch it refers to the new one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayer = mp);
        host = Robolectric.buildActivity(mainActivity.class).setup();
        player = new u65b0u767eu5ea6u4e91u64adu653eu5668Impl(new ComponentContainer() { });
        // 初始化 runs before any play call in every test.
        player.初始化();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> events() {
        // Idling first lets queued event posts run before the log is read.
        idle(0);
        return ShadowLog.getLogsForTag("EventDispatcher").stream().map(l -> l.msg)
                .collect(Collectors.toList());
    }

    /** Starts the screen from the intent the component sent, as the system would. */
    private AdvancedPlayActivity openScreen() {
        // Taking the intent consumes it, so each started screen is opened once.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(AdvancedPlayActivity.class, intent).setup();
        // 200 ms exceeds the 100 ms preparation delay, so the player is prepared and started on
        // return.
        idle(200);
        return screen.get();
    }

    private void closeFinishedScreen() {
        idle(0);
        // The screen must already be finishing before its lifecycle is driven to destroy.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        idle(0);
    }

    @Test
    public void playerStatesRaiseEventsOnceInitialised() {
        player.播放1(URL, "title");
        openScreen();
        // Preparing and starting raise exactly these three events, in this order.
        assertEquals(List.of("正在缓冲回调", "缓冲完毕回调", "正在播放回调"), events());
        host.get().sendBroadcast(new Intent("android.intent.onProgressChanged"));
        // A progress broadcast adds no event.
        assertEquals(3, events().size());
    }

    @Test
    public void settingsAreAppliedByTheScreen() {
        // Every setting is made before 播放1; the screen applies them when it is built.
        player.置AK("ak-1");
        player.置循环播放(true);
        player.置左右声道(0.5f, 0.25f);
        player.置最大缓冲字节(1024);
        player.置最大缓冲时间(2000);
        player.置最大缓存字节(4096);
        player.置最大探测数据(512);
        player.置最大探测时间(300);
        player.置解码模式(1);
        player.置显示日志(true);
        player.置视频拉伸模式(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.置竖屏播放();
        player.置显示缓冲(true);
        player.播放1(URL, "title");
        AdvancedPlayActivity activity = openScreen();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(mediaPlayer.isLooping());
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        assertEquals(0.25f, shadowOf(mediaPlayer).getRightVolume(), 0f);
        // Settings that reach the engine are checked through its log under the tag
        // BDCloudMediaPlayer.
        List<String> engine = ShadowLog.getLogsForTag("BDCloudMediaPlayer").stream().map(l -> l.msg)
                .collect(Collectors.toList());
        assertTrue(engine.containsAll(List.of("ak ak-1", "buffer size 1024", "buffer time 2000",
                "cache size 4096", "probe size 512", "probe time 300", "decode mode 1", "log true")));
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
        // Calling the player's own buffering listener with 42 must show "42%" in the second child
        // of mVV's parent.
        buffering.onBufferingUpdate(mediaPlayer, 42);
        TextView cacheInfo = (TextView) ((ViewGroup) AdvancedPlayActivity.mVV.getParent()).getChildAt(1);
        assertEquals("42%", cacheInfo.getText().toString());
    }

    @Test
    public void playOpensTheScreenWithHeadersAndStartPosition() {
        player.播放4(URL, "Movie", KEYS, VALUES, 30000);
        // Peeking leaves the intent in place for openScreen to take.
        Intent intent = shadowOf(host.get()).peekNextStartedActivity();
        assertArrayEquals(KEYS, intent.getStringArrayExtra("key"));
        AdvancedPlayActivity activity = openScreen();
        assertEquals("Movie", activity.getTitle());
        assertTrue(player.取当前是否在播放());
        // The player starts from the 30000 ms position given to 播放4.
        assertTrue(mediaPlayer.getCurrentPosition() >= 30000);
        assertEquals(URL, player.取当前播放地址());
    }

    @Test
    public void startPauseAndStopDriveThePlayer() {
        player.播放2(URL, "Movie", 0);
        openScreen();
        player.暂停();
        // 暂停, 开始 and 停止 give states 4, 3 and 0, and their events follow the three start events.
        assertEquals(4, player.取播放状态());
        player.开始();
        assertEquals(3, player.取播放状态());
        player.停止();
        assertEquals(0, player.取播放状态());
        assertFalse(player.取当前是否在播放());
        assertEquals(List.of("播放暂停回调", "正在播放回调", "播放等待回调"), events().subList(3, 6));
    }

    @Test
    public void switchPlaysTheNewUrlInAFreshRenderView() {
        String second = "http://127.0.0.1/video/second.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(90000, 100));
        player.播放1(URL, "Movie");
        openScreen();
        // mVV's first child is the render view, which the switch must replace.
        Object oldRender = AdvancedPlayActivity.mVV.getChildAt(0);
        player.切换(second, "Second", KEYS, VALUES, 20000);
        idle(200);
        assertEquals(second, player.取当前播放地址());
        assertNotSame(oldRender, AdvancedPlayActivity.mVV.getChildAt(0));
        assertEquals(3, player.取播放状态());
        // The new clip starts from the 20000 ms position given to 切换.
        assertTrue(mediaPlayer.getCurrentPosition() >= 20000);
    }

    @Test
    public void closeFinishesTheScreenAndReportsBack() {
        player.播放1(URL, "Movie");
        openScreen();
        player.关闭();
        closeFinishedScreen();
        // Closing clears the static mVV, and the return event is the last event raised.
        assertNull(AdvancedPlayActivity.mVV);
        assertEquals("播放返回回调", events().get(events().size() - 1));
    }

    @Test
    public void queriesAnswerFromTheOpenPlayerOrDefaults() {
        // Before any play: state -2, an empty address, zero sizes, not playing and no screenshot.
        assertEquals(-2, player.取播放状态());
        assertEquals("", player.取当前播放地址());
        assertEquals(0, player.取当前视频宽度());
        assertEquals(0, player.取当前视频高度());
        assertFalse(player.取当前是否在播放());
        assertNull(player.取视频截图());

        player.播放1(URL, "Movie");
        openScreen();
        // Video size is set on the shadow after opening and read back through the component.
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", 720);
        assertEquals(1280, player.取当前视频宽度());
        assertEquals(720, player.取当前视频高度());
        assertEquals(3, player.取播放状态());
    }

    @Test
    public void screenshotIsAPngOfTheRenderView() {
        player.播放1(URL, "Movie");
        openScreen();
        byte[] png = player.取视频截图();
        assertNotNull(png);
        Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The screenshot is as wide as mVV, and a positive width shows the view was laid out.
        assertEquals(AdvancedPlayActivity.mVV.getWidth(), frame.getWidth());
        assertTrue(frame.getWidth() > 0);
    }

    @Test
    public void unequalHeaderArraysAreNotPassed() {
        // Arrays of lengths 2 and 1 do not match, so neither extra is put on the intent.
        player.播放3(URL, "Movie", KEYS, new String[]{"only one"});
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertNull(intent.getStringArrayExtra("key"));
        assertNull(intent.getStringArrayExtra("value"));
    }

    @Test
    public void pauseIsIgnoredWhileThePlayerCannotPause() {
        player.播放1(URL, "Movie");
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        // Built without idling, so the player is still preparing (state 1); 暂停 is ignored, and
        // after 200 ms it plays (state 3).
        screen = Robolectric.buildActivity(AdvancedPlayActivity.class, intent).setup();
        assertEquals(1, player.取播放状态());
        player.暂停();
        idle(200);
        assertEquals(3, player.取播放状态());
    }

    @Test
    public void playerErrorRaisesTheErrorEvent() {
        String broken = "http://127.0.0.1/video/broken.mp4";
        // setDataSource throws for this URL, giving state -1 and only the error event.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        player.播放1(broken, "Broken");
        openScreen();
        assertEquals(-1, player.取播放状态());
        assertEquals(List.of("播放错误回调"), events());
    }

    @Test
    public void completionClosesTheScreenWhenAsked() {
        player.置播放完毕返回(true);
        // Starting at 59000 ms in a 60000 ms clip, so 2000 ms of idling passes the end and gives
        // state 5.
        player.播放2(URL, "Movie", 59000);
        openScreen();
        idle(2000);
        assertEquals(5, player.取播放状态());
        closeFinishedScreen();
        List<String> events = events();
        assertTrue(events.contains("播放完毕回调"));
        assertEquals("播放返回回调", events.get(events.size() - 1));
    }

    @Test
    public void noEventsAfterTheHostIsDestroyed() {
        // The host is destroyed before any play, and a later state broadcast raises no event.
        host.pause().stop().destroy();
        host.get().getApplicationContext().sendBroadcast(new Intent("android.intent.STATE_PLAYING"));
        assertTrue(events().isEmpty());
    }
}
