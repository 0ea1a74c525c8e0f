/*
 * Produces a rounded-corner copy of a Picasso-loaded bitmap: a filled rounded rectangle is drawn
 * on a blank ARGB canvas of the same size, and the source is then painted only where that shape
 * already has pixels.
 */
package com.ld.sdk.account.ui.accountview.weight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    private int mRadiusSize;
    public CircleTransform(int radiusSize){
        // Stored doubled, so radiusSize 5 draws 10 px corners and yields the key roundcorner10.
        mRadiusSize = radiusSize * 2;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        RectF rectF = new RectF(new Rect(0, 0, width, height));

        canvas.drawRoundRect(rectF, mRadiusSize, mRadiusSize, paint);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)); //只在已绘制的圆角区域内绘制原图
        // 然后作图
        canvas.drawBitmap(source, 0.0f, 0.0f, paint);
        // Picasso expects the input to be recycled when a new bitmap is returned, so the source
        // must not be used after this.
        source.recycle();
        return target;
    }

    @Override
    public String key() {
        return "roundcorner" + mRadiusSize;
    }
}
