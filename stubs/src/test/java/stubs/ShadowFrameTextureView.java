package stubs;

import android.graphics.Bitmap;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

/**
 * A TextureView has no frame without a GPU: this gives a blank frame of the asked size.
 */
@Implements(TextureView.class)
public class ShadowFrameTextureView extends ShadowTextureView {

    @Implementation
    protected Bitmap getBitmap(int width, int height) {
        // Android returns null while unavailable; this never does.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
