package stubs;

import android.view.Surface;

import com.baidu.cloud.vlkit.VirtualLiveKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Plain stand-in for VirtualLiveKit's native renderer (virtualLiveJNI): hands out handles; every
 * other native does nothing.
 */
@Implements(VirtualLiveKit.class)
public class ShadowVirtualLiveKit {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    @Implementation
    protected static long nativeInit(Surface surface, int inputTexId, Object kit, int vlKitId) {
        return NEXT_HANDLE.getAndIncrement();
    }
}
