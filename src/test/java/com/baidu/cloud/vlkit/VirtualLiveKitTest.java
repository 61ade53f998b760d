/*
 * Tests the virtual live kit under Robolectric. Init is refused without a licence, so the drawing
 * test sets the package-visible mContext and mState to the state a granted init leaves. It then
 * walks through prepare, sizes, key colour, output texture, drawing and release in that order. Log
 * lines under BDVLKit are counted to show that repeated or distinct settings are each logged once.
 */
package com.baidu.cloud.vlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualLiveKitTest {

    /**
     * Counts BDVLKit log lines containing the text.
     */
    private static long logCount(String text) {
        return ShadowLog.getLogsForTag("BDVLKit").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void initIsRefusedWithoutLicence() {
        VirtualLiveKit kit = new VirtualLiveKit();
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> kit.init(RuntimeEnvironment.getApplication(), "key"));
        assertTrue(e.getMessage().contains("apply fo license"));
        assertEquals(VirtualLiveKit.STATE_RELEASED, kit.getState());
    }

    @Test
    public void drawsFromTextureBehindTheLicence() {
        VirtualLiveKit kit = new VirtualLiveKit();
        kit.mContext = RuntimeEnvironment.getApplication();
        kit.mState = VirtualLiveKit.STATE_INIT;
        // Before prepare, setting the key colour throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> kit.setKeyColor(new float[]{0f, 1f, 0f}));

        kit.prepareWithInputTexId(3);
        assertEquals(VirtualLiveKit.STATE_PREPARED, kit.getState());
        kit.setInputSize(720, 1280);
        kit.setInputSize(720, 1280);
        kit.setOutputSize(720, 1280);
        // A repeated identical input size is logged once.
        assertEquals(1, logCount("setInputSize width 720"));
        kit.setKeyColor(new float[]{0f, 1f, 0f});
        kit.setAutoCalculateKeyColor(true);
        assertEquals(1, logCount("set key color to [0.0, 1.0, 0.0]"));
        assertEquals(1, logCount("enable auto calculate true"));
        // A negative output texture id is stored as -1; a valid id is kept as given.
        kit.setOutputTexId(-2);
        assertEquals(-1, kit.mOutputTexId);
        kit.setOutputTexId(4);
        assertEquals(4, kit.mOutputTexId);

        List<Long> frames = new ArrayList<>();
        kit.setOnVLKitRenderFrameListener(frames::add);
        // One draw moves the state to STARTED and delivers one frame to the listener.
        kit.drawFrameFromTexId();
        assertEquals(VirtualLiveKit.STATE_STARTED, kit.getState());
        assertEquals(1, frames.size());

        kit.release();
        assertEquals(VirtualLiveKit.STATE_RELEASED, kit.getState());
        // Release zeroes mVLRender, and later draws are refused by the state check.
        assertEquals(0, kit.mVLRender);
        assertThrows(IllegalStateException.class, kit::drawFrameFromTexId);
    }
}
