package stubs;

import android.view.Surface;

import com.baidu.cloud.hdrkit.HDRKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plain stand-in for HDRKit's native renderer (hdrJNI): hands out handles and texture ids, frees
 * them at uninit, and calls the kit back once a frame is "drawn". Every other native does nothing.
 */
@Implements(HDRKit.class)
public class ShadowHDRKit {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, HDRKit> KITS = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeInit(Surface surface, int inputTexId, Object kit, int id) {
        long handle = NEXT_HANDLE.getAndIncrement();
        KITS.put(handle, (HDRKit) kit);
        return handle;
    }

    @Implementation
    protected static int nativeUninit(long render) {
        KITS.remove(render);
        return 0;
    }

    /** Handles handed out and not yet uninited. */
    public static int liveRenderers() {
        return KITS.size();
    }

    @Implementation
    protected static int nativeGetOesTexId(long render) {
        return (int) render;
    }

    @Implementation
    protected static int nativeFrameAvailable(long render, float[] texMatrix) {
        KITS.get(render).nativeUpdateTexImage();
        return 0;
    }
}
