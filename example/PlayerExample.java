/*
 * Runs the player component end to end under Robolectric, inside the builder runtime's main
 * activity. Both video sources are registered with ShadowMediaPlayer first, so the fake player
 * knows their length. The component is configured and asked to play. The intent it makes the host
 * start is then turned into the player screen by hand. Each step idles the main looper and prints
 * the event log lines that are new since the last step, so the output shows which events each call
 * caused.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.cloud.videoplayer.widget.AdvancedPlayActivity;
import com.e4a.runtime.android.mainActivity;
import com.e4a.runtime.components.ComponentContainer;
import com.e4a.runtime.components.impl.android.u65b0u767eu5ea6u4e91u64adu653eu5668u7c7bu5e93.u65b0u767eu5ea6u4e91u64adu653eu5668Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The host's part, under Robolectric: the builder's runtime creates the player component in its
 * main activity, plays a video and uses the component's functions while printing its events.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Count of EventDispatcher log lines already printed, so each step prints only the lines added
     * since the previous step.
     */
    private int printed;

    private void step(String what) {
        // Idles 500 ms of main looper time. That is longer than the 300 ms preparation delay
        // registered for both sources, so a source opened before a step has finished preparing by
        // the time its events are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("== " + what);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventDispatcher").subList(printed,
                ShadowLog.getLogsForTag("EventDispatcher").size())) {
            System.out.println("   event " + item.msg);
            printed++;
        }
    }

    @Test
    public void run() {
        String url = "http://127.0.0.1/videos/trailer.mp4";
        String next = "http://127.0.0.1/videos/feature.mp4";
        // MediaInfo takes a duration and a preparation delay in milliseconds: the trailer lasts
        // 120000 ms, the feature 600000 ms, and both finish preparing 300 ms after being opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 300));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next), new ShadowMediaPlayer.MediaInfo(600000, 300));

        // setup takes the host through create, start and resume, so it is a running activity when
        // the component asks it to start the screen.
        ActivityController<mainActivity> host = Robolectric.buildActivity(mainActivity.class).setup();
        // The component only needs some ComponentContainer here, so an empty anonymous one is
        // enough.
        u65b0u767eu5ea6u4e91u64adu653eu5668Impl player = new u65b0u767eu5ea6u4e91u64adu653eu5668Impl(new ComponentContainer() { });
        // The settings are given before 播放4 because the screen reads its settings from
        // SharedPreferencesUtils only in onCreate.
        player.初始化();
        player.置AK("example-ak");
        player.置循环播放(false);
        player.置显示缓冲(true);
        player.置横屏播放();
        // The header names and values are parallel arrays paired by index. 15000 is the position
        // in milliseconds passed with the call.
        player.播放4(url, "Trailer", new String[]{"Referer"}, new String[]{"http://127.0.0.1/"}, 15000);

        // Robolectric records started activities instead of launching them, so the test takes the
        // intent the host started and builds the screen from it itself.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<AdvancedPlayActivity> screen =
                Robolectric.buildActivity(AdvancedPlayActivity.class, intent).setup();
        step("play " + url);
        System.out.println("   state " + player.取播放状态() + ", playing " + player.取当前是否在播放()
                + ", url " + player.取当前播放地址() + ", size " + player.取当前视频宽度() + "x" + player.取当前视频高度());
        // Each step label reads the state right after the call, before idling. The printed events
        // show what the call caused once the looper runs.
        player.暂停();
        step("pause: state " + player.取播放状态());
        player.开始();
        step("resume: state " + player.取播放状态());
        // The switch passes no headers and position 0, so the feature opens from its start.
        player.切换(next, "Feature", null, null, 0);
        step("switch: url " + player.取当前播放地址());
        System.out.println("   screenshot " + player.取视频截图().length + " bytes of PNG");
        player.关闭();
        // Idling delivers whatever 関闭 posted. A finishing activity is not destroyed by Robolectric
        // on its own, so the test drives it through pause, stop and destroy, which runs the
        // screen's onDestroy and stops playback.
        shadowOf(Looper.getMainLooper()).idle();
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
        // The last step prints the events caused by closing, including those sent while the screen
        // was destroyed.
        step("close: state " + player.取播放状态());
    }
}
