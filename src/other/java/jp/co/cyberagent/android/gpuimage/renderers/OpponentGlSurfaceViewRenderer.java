/*
 * Decodes encoded image bytes from the opponent into a Bitmap on the GL thread and uploads it into
 * the shared texture. Odd-width images are first widened by one transparent column. addedPadding
 * tells the base class about that extra column. imageWidth/imageHeight come from the unpadded
 * bitmap and drive adjustImageScaling when the width changes.
 */
package jp.co.cyberagent.android.gpuimage.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import jp.co.cyberagent.android.gpuimage.utils.OpenGlUtils;

public class OpponentGlSurfaceViewRenderer extends GlSurfaceViewRenderer {

    public OpponentGlSurfaceViewRenderer(final Context context) {
        super(context);
    }

    /**
     * The decode is deferred to the GL thread. Bytes that BitmapFactory cannot decode are skipped,
     * so the previous texture stays in place.
     */
    public void loadTexture(final byte[] data) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                if (bitmap == null) {
                    return;
                }
                Bitmap resultBitmap = null;

                // pad bitmap with 1 px column if width in pixels is odd
                if (bitmap.getWidth() % 2 == 1) {
                    // For example, a 321x240 image becomes a 322x240 ARGB_8888 canvas. It is
                    // cleared to transparent and the source is drawn at the origin, leaving the
                    // last column empty.
                    resultBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawBitmap(bitmap, 0f, 0f, null);
                    // Records the one-pixel padding column for the base class.
                    addedPadding = 1;
                } else {
                    addedPadding = 0;
                }

                // Reuses the existing glTextureId handle and uploads the padded bitmap when one
                // was made.
                glTextureId = OpenGlUtils.loadTexture(resultBitmap != null ? resultBitmap : bitmap, glTextureId, true);

                if (resultBitmap != null) {
                    resultBitmap.recycle();
                    bitmap.recycle();
                }

                // Uses the unpadded source width, so a 321-px image stores 321, not 322.
                if (imageWidth != bitmap.getWidth()) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    adjustImageScaling();
                }
            }
        });
    }
}
