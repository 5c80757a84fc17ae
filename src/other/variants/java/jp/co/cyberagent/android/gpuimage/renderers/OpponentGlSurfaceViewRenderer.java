/*
 * Uploads decoded image bytes, or a blank opaque black frame, as the renderer's texture. Each
 * upload is wrapped in a runnable handed to runOnDraw, so it runs later from that queue rather
 * than in the caller. Both paths reuse and reassign the shared glTextureId. The image path also
 * sets addedPadding and the cached image size that invalidate later reads.
 */
package jp.co.cyberagent.android.gpuimage.renderers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import jp.co.cyberagent.android.gpuimage.utils.OpenGlUtils;

public class OpponentGlSurfaceViewRenderer extends GlSurfaceViewRenderer {
    public void loadTexture(final byte[] data) {
        runOnDraw(new Runnable() {

            public void run() {
                if (data == null) {
                    return;
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Bytes that do not decode end the task without touching the texture.
                if(bitmap == null) {
                    return;
                }

                Bitmap paddedBitmap = null;

                // Odd widths are padded by one transparent column
                if (bitmap.getWidth() % 2 == 1) {
                    // Example: a 301x200 image becomes 302x200, drawn at the left edge, so the
                    // transparent column is on the right.
                    paddedBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(paddedBitmap);
                    canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
                    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    addedPadding = 1;
                } else {
                    addedPadding = 0;
                }

                glTextureId = OpenGlUtils.loadTexture(
                        paddedBitmap != null ? paddedBitmap : bitmap, glTextureId, true);

                if(paddedBitmap != null){
                    paddedBitmap.recycle();
                    bitmap.recycle();
                }

                // Scaling is redone only when the width changes; a new height with the same width
                // leaves imageHeight unchanged.
                if (imageWidth != bitmap.getWidth()) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    adjustImageScaling();
                }
            }
        });
    }

    public void invalidate(){
        runOnDraw(new Runnable() {

            public void run() {
                // A zero height gives no size for the blank bitmap, so nothing is uploaded.
                if( imageHeight == 0){
                    return;
                }

                Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

                bitmap.eraseColor(0xFF000000);

                glTextureId = OpenGlUtils.loadTexture(
                        bitmap, glTextureId, true);
                if(bitmap != null){
                    bitmap.recycle();
                }
            }
        });
    }
}
