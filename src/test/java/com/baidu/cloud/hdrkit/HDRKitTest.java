/*
 * Tests for HDRKit and its device checks under Robolectric. Since init refuses without a licence,
 * initedKit builds the state a granted init would leave by setting private fields through
 * reflection. Each test then drives one path through the kit's state machine and checks its state,
 * its fields or its "BDHdrKit" log lines. The device tests change build, GPU, codec and display
 * values, then check HdrSupport's blacklist and capability answers against what HDRInfo and
 * HdrPrefs have cached.
 */
package com.baidu.cloud.hdrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;


import com.baidu.cloud.hdrkit.display.HdrSupport;
import com.baidu.cloud.hdrkit.utils.HdrPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowHDRKit;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HDRKitTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The state a granted init leaves: context, handler, HDRInfo's cache, STATE_INIT. */
    private static HDRKit initedKit(Context context) {
        // The kit is built directly and given a context, a main-looper handler and a cached device
        // probe. This is because init itself throws without a licence, as the first test shows.
        HDRKit kit = new HDRKit();
        ReflectionHelpers.setField(kit, "mContext", context);
        ReflectionHelpers.setField(kit, "mHandler", new Handler(Looper.getMainLooper()));
        HDRInfo.initHDRDeviceInfo(context);
        kit.mState = HDRKit.STATE_INIT;
        return kit;
    }

    /**
     * Counts log lines under the kit's tag that contain the text. The logging tests use it to show
     * that repeated calls log only once.
     */
    private static long logCount(String text) {
        return ShadowLog.getLogsForTag("BDHdrKit").stream().filter(l -> l.msg.contains(text)).count();
    }

    private static float brightness(Activity activity) {
        // Idles the main looper first so that brightness changes posted by the kit are applied
        // before the window is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void initIsRefusedWithoutLicence() {
        HDRKit kit = new HDRKit();
        // Init fails, the kit stays released, and a release on a released kit leaves it released
        // without throwing.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> kit.init(app, "key"));
        assertTrue(e.getMessage().contains("apply fo license"));
        assertEquals(HDRKit.STATE_RELEASED, kit.getState());
        kit.release();
        assertEquals(HDRKit.STATE_RELEASED, kit.getState());
    }

    @Test
    public void preparesWithInputTextureAndSendsSizesOnlyWhenChanged() {
        HDRKit kit = initedKit(app);
        kit.prepareWithInputTexId(7);
        assertEquals(HDRKit.STATE_PREPARED, kit.getState());
        kit.setInputSize(1920, 1080);
        // Setting the same size twice logs it once, so the kit forwards a size only when it
        // changes. The same holds for the output size, and a new input texture id logs its change.
        kit.setInputSize(1920, 1080);
        kit.setOutputSize(1280, 720);
        kit.setOutputSize(1280, 720);
        assertEquals(1, logCount("setInputSize width 1920"));
        assertEquals(1, logCount("setOutputSize width 1280"));
        kit.prepareWithInputTexId(8);
        assertEquals(1, logCount("Change InputTexId to 8"));
    }

    @Test
    public void surfacePathDeliversFramesToTheListener() {
        HDRKit kit = initedKit(app);
        // The live renderer count is read first, so that renderers left by other tests do not
        // affect the check.
        int live = ShadowHDRKit.liveRenderers();
        kit.prepareWithTargetSurface(new Surface(new SurfaceTexture(1)));
        kit.prepareWithTargetSurface(new Surface(new SurfaceTexture(1)));
        // Preparing twice adds only one live renderer, so the second prepare replaces the first
        // instead of adding another.
        assertEquals(live + 1, ShadowHDRKit.liveRenderers());
        List<Long> frames = new ArrayList<>();
        kit.setOnHdrKitRenderFrameListener(frames::add);
        assertNotNull(kit.getInputSurface());
        SurfaceTexture replaced = ReflectionHelpers.getField(kit, "mSurfaceTexture");
        Surface input = kit.getInputSurface();
        assertNotNull(input);
        // The replaced texture no longer feeds the renderer.
        assertNull(ReflectionHelpers.getField(replaced, "mOnFrameAvailableHandler"));
        SurfaceTexture.OnFrameAvailableListener producer =
                ReflectionHelpers.getField(kit, "onFrameAvailableListener");
        // No real producer exists here, so the frame callback is invoked by hand. One call yields
        // exactly one frame reported to the listener.
        producer.onFrameAvailable(ReflectionHelpers.getField(kit, "mSurfaceTexture"));
        assertEquals(1, frames.size());
        kit.startRenderFromSurface();
        assertEquals(HDRKit.STATE_STARTED, kit.getState());
    }

    @Test
    public void drawStartsTheKitAndReportsTheFrame() {
        HDRKit kit = initedKit(app);
        kit.prepareWithInputTexId(3);
        kit.setOutputTexId(4);
        List<Long> frames = new ArrayList<>();
        kit.setOnHdrKitRenderFrameListener(frames::add);
        // Drawing from the prepared state moves the kit to STATE_STARTED and reports the frame to
        // the listener.
        kit.drawFrameFromTexId();
        assertEquals(HDRKit.STATE_STARTED, kit.getState());
        assertEquals(1, frames.size());
    }

    @Test
    public void blacklistedDeviceIsForcedToSdr() {
        // With this manufacturer and model, HDR10 content with vivid metadata still ends as SDR,
        // and the forced change is logged once.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("DVC-AN20");
        HDRKit kit = initedKit(app);
        kit.prepareWithInputTexId(1);
        kit.setInputVideoContentType(HDRKit.ContentType.HDR10);
        kit.setVividMetadata(new byte[]{1});
        assertEquals(HDRKit.ContentType.SDR, ReflectionHelpers.getField(kit, "mContentType"));
        assertEquals(1, logCount("force content type to SDR"));
    }

    @Test
    public void vividMetadataSwitchesTheContentType() {
        HDRKit kit = initedKit(app);
        kit.prepareWithInputTexId(1);
        kit.setInputVideoContentType(HDRKit.ContentType.HDR10);
        // On a device with no blacklist match, two bytes of vivid metadata switch HDR10 content to
        // VIVID.
        kit.setVividMetadata(new byte[]{1, 2});
        assertEquals(HDRKit.ContentType.VIVID, ReflectionHelpers.getField(kit, "mContentType"));
    }

    @Test
    public void releaseResetsTheKitAndRestoresBrightness() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HDRKit kit = initedKit(activity);
        kit.prepareWithInputTexId(2);
        kit.setInputVideoContentType(HDRKit.ContentType.HLG);
        kit.prepareWithInputTexId(2);
        // A real activity is used because brightness lives on its window. HLG content raises it to
        // 1, full brightness. After release it returns to -1, the value for no brightness
        // override. Later calls then fail with "Not inited".
        assertEquals(1f, brightness(activity), 0f);
        kit.release();
        assertEquals(-1f, brightness(activity), 0f);
        assertEquals(HDRKit.STATE_RELEASED, kit.getState());
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> kit.setInputSize(1, 1));
        assertTrue(e.getMessage().startsWith("Not inited"));
    }

    @Test
    public void callsBeforeInitOrPrepareAreRejected() {
        HDRKit kit = new HDRKit();
        // A fresh kit rejects prepare and draw as not inited. An inited kit that was never
        // prepared rejects getInputSurface as not prepared.
        assertThrows(IllegalStateException.class, () -> kit.prepareWithInputTexId(1));
        IllegalStateException e = assertThrows(IllegalStateException.class, kit::drawFrameFromTexId);
        assertTrue(e.getMessage().startsWith("Not inited"));
        HDRKit inited = initedKit(app);
        e = assertThrows(IllegalStateException.class, inited::getInputSurface);
        assertTrue(e.getMessage().startsWith("Not prepared"));
    }

    @Test
    public void gpuRangesOfQualcommAndArm() {
        String[][] cases = {
                {"Qualcomm", "Adreno (TM) 640", "false"}, {"Qualcomm", "Adreno (TM) 429", "true"},
                {"Qualcomm", "Adreno (TM) 529", "true"}, {"Qualcomm", "Adreno (TM) 530", "false"},
                {"Qualcomm", "Adreno (TM) 614", "true"}, {"Qualcomm", "Adreno (TM) 615", "false"},
                {"ARM", "Mali-G76 MC4", "false"}, {"ARM", "Mali-G52 MC2", "true"},
                {"ARM", "Mali-G72 MP12", "true"}, {"ARM", "Mali-T880 MP4", "true"},
                {"PowerVR", "GE8320", "false"}};
        // Each row overwrites the cached GPU vendor and model and checks the blacklist answer. The
        // model is the assertion message so that a failing row names itself. The rows sit on both
        // sides of nearby models, such as 529 expected true and 530 expected false.
        for (String[] c : cases) {
            HdrPrefs.saveString(app, "GPUVendor", c[0]);
            HdrPrefs.saveString(app, "GPUModel", c[1]);
            assertEquals(c[1], Boolean.parseBoolean(c[2]), HdrSupport.isGpuBlacklisted(app));
        }
    }

    @Test
    public void decoderEntriesMatchTheCachedHardwareDecoder() {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("P40");
        // With no decoder name cached yet, this device is not on the true-HDR blacklist.
        assertFalse(HdrSupport.isTrueHdrBlacklisted(app));

        MediaCodecInfo.CodecProfileLevel hdr10 = new MediaCodecInfo.CodecProfileLevel();
        hdr10.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10;
        // The decoder is hardware, handles HEVC and lists HDR10. So HDRInfo takes every branch to
        // the save and caches its name, after which both the true-HDR and true-HLG checks answer
        // true.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.hisi.video.decoder.hevc").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{hdr10})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        HDRInfo.initHDRDeviceInfo(app);
        assertEquals("OMX.hisi.video.decoder.hevc", HdrPrefs.getString(app, "HDR10HWDecoderName"));
        assertTrue(HdrSupport.isTrueHdrBlacklisted(app));
        assertTrue(HdrSupport.isTrueHlgBlacklisted(app));
    }

    @Test
    public void cachedHdr10AnswerWinsOverEgl() {
        // Robolectric's display gives false by default. A cached true wins over it. Running
        // initHDRDeviceInfo then saves supportsHdr10's own answer, which is the cached true, so
        // the value stays true.
        assertFalse(HdrSupport.supportsHdr10(app));
        HdrPrefs.saveBoolean(app, "EGLSupportHDR10", true);
        assertTrue(HdrSupport.supportsHdr10(app));
        HDRInfo.initHDRDeviceInfo(app);
        assertTrue(HdrPrefs.getBoolean(app, "EGLSupportHDR10"));
    }

    @Test
    public void luminanceIsReadFromTheDisplay() {
        ShadowDisplay display = shadowOf(app.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(0));
        // The arguments are display id, maximum, maximum average and minimum luminance, and the
        // HDR types. fromDisplay must return each one unchanged, with a small tolerance for the
        // minimum of 0.05.
        display.setDisplayHdrCapabilities(0, 1000f, 500f, 0.05f, Display.HdrCapabilities.HDR_TYPE_HDR10);
        HdrSupport.Luminance l = HdrSupport.Luminance.fromDisplay(app);
        assertEquals(1000f, l.maxLuminance, 0f);
        assertEquals(500f, l.maxAverageLuminance, 0f);
        assertEquals(0.05f, l.minLuminance, 0.0001f);
    }
}
