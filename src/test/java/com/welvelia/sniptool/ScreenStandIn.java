/*
 * Test stand-in for the device screen. Robolectric has no screen to project: these shadows hand
 * out a projection whose virtual display posts one frame to the reader's surface, and give that
 * frame's plane the pixels of the bitmap a test puts in ScreenStandIn.frame. Cropping, encoding
 * and saving stay the app's own code.
 */
package com.welvelia.sniptool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

public class ScreenStandIn {

    /** What the screen shows; a test sets it at the display's size. */
    public static Bitmap frame;

    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            final ByteBuffer buffer = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(buffer);
            buffer.rewind();
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return frame.getRowBytes();
                }

                public int getPixelStride() {
                    return 4;
                }

                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
