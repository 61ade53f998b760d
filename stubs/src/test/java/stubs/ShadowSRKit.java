package stubs;

import android.view.Surface;

import com.baidu.cloud.srkit.SRKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plain stand-in for SRKit's native engine (srJNI, videoenhance): asks the kit for its engine
 * configuration when the input size is set, reports the engine ready, reports one processed
 * frame per draw, and frees its handle at uninit. Every other native does nothing.
 */
@Implements(SRKit.class)
public class ShadowSRKit {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, SRKit> KITS = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeInit(Surface surface, int outTexId, Object msgHandler) {
        long handle = NEXT_HANDLE.getAndIncrement();
        KITS.put(handle, (SRKit) msgHandler);
        return handle;
    }

    @Implementation
    protected static int nativeUninit(long srRender) {
        KITS.remove(srRender);
        return 0;
    }

    /** Handles handed out and not yet uninited. */
    public static int liveRenderers() {
        return KITS.size();
    }

    @Implementation
    protected static int nativeGetTexId(long srRender) {
        return (int) srRender;
    }

    @Implementation
    protected static int nativeSetInputVideoSize(long srRender, int width, int height) {
        SRKit kit = KITS.get(srRender);
        ReflectionHelpers.callInstanceMethod(kit, "nativeConfigureIni",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
                ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(kit, "nativeOnEngineInited");
        return 0;
    }

    @Implementation
    protected static int nativeStartRenderFromTexId(long srRender, float[] mvpMatrix) {
        processEnd(srRender);
        return 0;
    }

    @Implementation
    protected static int nativeFrameAvailable(long srRender, float[] mvpMatrix) {
        processEnd(srRender);
        ReflectionHelpers.callInstanceMethod(KITS.get(srRender), "nativeUpdateTexImage");
        return 0;
    }

    private static void processEnd(long srRender) {
        ReflectionHelpers.callInstanceMethod(KITS.get(srRender), "nativeOnProcessEnd",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(long.class, 0L));
    }
}
