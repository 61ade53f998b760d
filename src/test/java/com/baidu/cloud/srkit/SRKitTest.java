/*
 * Tests the super-resolution kit and its model selection under Robolectric. Init is refused
 * without a licence, so initedKit uses reflection to set the fields a granted init leaves.
 * storeDevicePower records a device power, which lets ModelManager turn a target frame rate and
 * size into a per-pixel cost budget and pick a model. EngineConfigurator writes that choice into
 * configure.ini under the cache directory. Log lines under BDSrKit are counted to show that a
 * repeated call is applied only once.
 */
package com.baidu.cloud.srkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.baidu.cloud.srkit.core.ModelManager;
import com.baidu.cloud.videoprocessor.IVideoProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowSRKit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SRKitTest {

    /**
     * Model file names returned by selectModel and generateConfig, compared by exact string.
     */
    private static final String SIMPLE = "VideoEnhance_SuperResolution_simple_android_gpu.lite.dpmodel.encrypted";
    private static final String MIDDLE = "VideoEnhance_SuperResolution_middle_android_gpu.lite.dpmodel.encrypted";
    private static final String ADVANCE = "VideoEnhance_SuperResolution_advance_android_gpu.lite.dpmodel.encrypted";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counts calls to the init listener set in initedKit; engine setup is expected to call it
     * once.
     */
    private int inits;

    /** The state a granted init leaves: context, init listener, state 0. */
    private SRKit initedKit() {
        SRKit kit = new SRKit();
        ReflectionHelpers.setField(kit, "mContext", app);
        ReflectionHelpers.setField(kit, "mVideoProcessorInitListener",
                (IVideoProcessor.OnVideoProcessorInitListener) () -> inits++);
        // STATE_INIT is the state the prepare calls accept.
        ReflectionHelpers.setField(kit, "mState", IVideoProcessor.STATE_INIT);
        return kit;
    }

    /**
     * Counts BDSrKit log lines containing the text; a skipped repeat leaves the count at one.
     */
    private static long logCount(String text) {
        return ShadowLog.getLogsForTag("BDSrKit").stream().filter(l -> l.msg.contains(text)).count();
    }

    /** 1 fps for one 360x360 frame of the simple model: 2,073,600,000 cost units a second. */
    private void storeDevicePower() {
        ModelManager.getInstance().setDevicePower(app, 1);
    }

    @Test
    public void initIsRefusedWithoutLicence() {
        SRKit kit = new SRKit();
        // The refusal leaves the state at STATE_RELEASED, the same as a new kit.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> kit.init(app, "key", null));
        assertTrue(e.getMessage().contains("apply fo license"));
        assertEquals(IVideoProcessor.STATE_RELEASED, kit.getState());
    }

    @Test
    public void texturePathConfiguresTheEngineAndReportsFrames() throws Exception {
        storeDevicePower();
        SRKit kit = initedKit();
        kit.prepareWithInputTexId(5);
        assertEquals(IVideoProcessor.STATE_PREPARED, kit.getState());
        List<Long> processed = new ArrayList<>();
        List<Long> rendered = new ArrayList<>();
        kit.setOnProcessedFrameUpdateListener((tid, format, timestamp) -> processed.add(timestamp));
        kit.setOnRenderFrameListener(rendered::add);

        // Budget 2,073,600,000 / (240 × 640 × 360) = 37.5 per pixel; strategy 1 takes the nearest
        // cost, 43 over 24, so the advance model is written once the input size arrives.
        kit.setTargetFps(240f, 1);
        kit.setInputSize(640, 360);
        // A repeated identical size is logged once and sets up the engine once.
        kit.setInputSize(640, 360);
        assertEquals(1, logCount("setInputVideoSize width 640"));
        assertEquals(1, inits);
        String ini = new String(Files.readAllBytes(
                new File(app.getCacheDir(), "videoenhance_resource/configure.ini").toPath()));
        assertTrue(ini.contains("VideoEnhance_SuperResolution_model : " + ADVANCE));
        assertTrue(ini.contains("VideoEnhance_SuperResolution_maxwidth : 656"));
        // getCurrentModelName gives the label for the advance model chosen above.
        assertEquals("高级模型", kit.getCurrentModelName());

        kit.setOutputSize(1280, 720);
        kit.setOutputTexId(6);
        kit.enableProcess(true);
        assertEquals(1, logCount("enable SR processing: true"));
        // A single draw moves the state to STARTED and fires the processed and rendered listeners
        // once each.
        kit.drawFrameFromTexId();
        assertEquals(IVideoProcessor.STATE_STARTED, kit.getState());
        assertEquals(1, processed.size());
        assertEquals(1, rendered.size());

        kit.release();
        assertEquals(IVideoProcessor.STATE_RELEASED, kit.getState());
        // After release, state checks reject even a call that would turn processing off.
        assertThrows(IllegalStateException.class, () -> kit.enableProcess(false));
    }

    @Test
    public void surfacePathReportsRenderedFramesOnlyAfterAProcessedFrame() {
        SRKit kit = initedKit();
        // Renderer count before preparing; a second prepare with a new surface must not add a
        // renderer.
        int live = ShadowSRKit.liveRenderers();
        kit.prepareWithTargetSurface(new Surface(new SurfaceTexture(1)));
        kit.prepareWithTargetSurface(new Surface(new SurfaceTexture(1)));
        assertEquals(live + 1, ShadowSRKit.liveRenderers());
        List<Long> rendered = new ArrayList<>();
        kit.setOnRenderFrameListener(rendered::add);
        assertNotNull(kit.getInputSurface());
        // Updating the texture before any frame was produced reports no render.
        ReflectionHelpers.callInstanceMethod(kit, "nativeUpdateTexImage");
        assertEquals(0, rendered.size());
        // The kit's own frame-available listener; calling it on the kit's SurfaceTexture produces
        // the frame, after which a render is reported.
        SurfaceTexture.OnFrameAvailableListener producer =
                ReflectionHelpers.getField(kit, "onFrameAvailableListener");
        producer.onFrameAvailable(ReflectionHelpers.getField(kit, "mSurfaceTexture"));
        assertEquals(1, rendered.size());
        kit.startRenderFromSurface();
        assertEquals(IVideoProcessor.STATE_STARTED, kit.getState());
    }

    @Test
    public void sizesAndStatesAreChecked() {
        SRKit kit = initedKit();
        // Zero sizes fail with IllegalArgumentException although the kit is not prepared, so
        // arguments are checked before state.
        assertThrows(IllegalArgumentException.class, () -> kit.setInputSize(0, 360));
        assertThrows(IllegalArgumentException.class, () -> kit.setOutputSize(640, 0));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> kit.setInputSize(640, 360));
        assertTrue(e.getMessage().startsWith("Not prepared"));
        SRKit released = new SRKit();
        // A new kit is in the released state, so prepare is refused.
        assertThrows(IllegalStateException.class, () -> released.prepareWithInputTexId(1));
    }

    @Test
    public void probeNeedsAStoredDevicePower() {
        SRKit kit = initedKit();
        // With no power stored the probe answers 0.
        assertEquals(0f, kit.probeExpectedFpsForResolution(1280, 720, 30f, 0), 0f);
        storeDevicePower();
        // budget 2,073,600,000 / (30 * 1280 * 720) = 75 per pixel: the complex model (cost 95)
        // is over it, so the advance model (cost 43) is picked.
        assertEquals(2073600000f / (1280 * 720 * 43),
                kit.probeExpectedFpsForResolution(1280, 720, 30f, 0), 0.01f);
    }

    @Test
    public void modelManagerStrategiesAndInvalidInputs() {
        ModelManager mm = ModelManager.getInstance();
        // Before any power is stored here, selectModel returns the simple model.
        assertEquals(SIMPLE, mm.selectModel(app, 1280, 720, 64f, 0));
        mm.setDevicePower(app, 0);
        mm.setDevicePower(app, -5);
        // Storing zero or a negative power leaves getDevicePower at -1.
        assertEquals(-1, mm.getDevicePower(app));
        storeDevicePower();
        assertEquals(2073600000L, mm.getDevicePower(app));
        // budget 2,073,600,000 / (64 * 1280 * 720) = 35: the cap picks cost 24, the nearest 43.
        assertEquals(MIDDLE, mm.selectModel(app, 1280, 720, 64f, 0));
        assertEquals(ADVANCE, mm.selectModel(app, 1280, 720, 64f, 1));
        // A zero width or a zero frame rate falls back to the simple model whatever the strategy.
        assertEquals(SIMPLE, mm.selectModel(app, 0, 720, 64f, 1));
        assertEquals(SIMPLE, mm.selectModel(app, 1280, 720, 0f, 1));
        // An invalid size or an unknown model gives 0 fps, and an unknown model's label is "N/A".
        assertEquals(0f, mm.getExpectedFps(app, 0, 720, SIMPLE), 0f);
        assertEquals(0f, mm.getExpectedFps(app, 1280, 720, "unknown"), 0f);
        assertEquals("N/A", mm.getModelLabel("unknown"));
    }

    @Test
    public void defaultConfigUsesTheSimpleModelAt360() throws Exception {
        // With no power stored in this test, the config uses the simple model and 360 as both
        // maximum sizes.
        assertEquals(SIMPLE, EngineConfigurator.generateConfig(app, 1280, 720, 30f, 1, true));
        String ini = new String(Files.readAllBytes(
                new File(app.getCacheDir(), "videoenhance_resource/configure.ini").toPath()));
        assertTrue(ini.contains("VideoEnhance_SuperResolution_maxwidth : 360"));
        assertTrue(ini.contains("VideoEnhance_SuperResolution_maxheight : 360"));
    }
}
