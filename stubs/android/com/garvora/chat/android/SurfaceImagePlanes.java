/*
 * Stand-in for the planes of ImageReader's image (getPlanes(), native in Android), which Robolectric's
 * ShadowImageReader leaves out. One plane (pixel stride 4, row stride 4 x width) at the image's size,
 * filled with the last colour drawn on the reader's surface as Robolectric's canvas records it
 * ("draw color N"), black when it records none. Each pixel is the colour int, as Robolectric's Bitmap
 * reads a buffer in copyPixelsFromBuffer.
 */
package com.garvora.chat.android;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class SurfaceImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() {
        int width = image.getWidth();
        int height = image.getHeight();
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        Canvas canvas = ReflectionHelpers.getField(Shadow.extract(reader), "canvas");
        String drawn = ShadowCanvas.visualize(canvas);
        int at = drawn.lastIndexOf("draw color ");
        int color = at < 0 ? 0xff000000 : Integer.parseInt(drawn.substring(at + 11).split("\\s")[0]);
        ByteBuffer pixels = ByteBuffer.allocate(4 * width * height);
        for (int i = 0; i < width * height; i++) pixels.putInt(color);
        pixels.rewind();
        return new Image.Plane[] {new Image.Plane() {
            @Override public int getRowStride() {
                return 4 * width;
            }

            @Override public int getPixelStride() {
                return 4;
            }

            @Override public ByteBuffer getBuffer() {
                return pixels;
            }
        }};
    }
}
