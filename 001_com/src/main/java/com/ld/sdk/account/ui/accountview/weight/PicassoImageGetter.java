/*
 * Supplies drawables for img tags during Html.fromHtml and fills them in asynchronously with
 * Picasso. Each getDrawable call returns an empty placeholder at once and starts an uncached load
 * into an ImageTarget. When the bitmap or an error drawable arrives, the target sizes the
 * placeholder, hands it the real drawable and re-sets the TextView text on the main thread so the
 * layout picks up the new size. Targets stay in a list until clearTargets cancels them.
 */
package com.ld.sdk.account.ui.accountview.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PicassoImageGetter implements Html.ImageGetter {
    private final Context context;
    private final TextView textView;
    private final Handler handler;
    /**
     * Picasso holds targets only weakly, so this list keeps each pending target reachable until
     * its load ends or clearTargets runs.
     */
    private final List<Target> targets = new ArrayList<>();
    public PicassoImageGetter(Context context, TextView textView) {
        this.context = context.getApplicationContext();
        this.textView = textView;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Drawable getDrawable(String source) {
        // Starts with empty bounds, so the image takes no space in the text until its load
        // completes.
        final PlaceholderDrawable placeholder = new PlaceholderDrawable();
        final int maxWidth = getMaxWidth();
        final ImageTarget target = new ImageTarget(placeholder, source, maxWidth, textView);
        targets.add(target);

        // The memory cache is neither read nor written and the disk cache is skipped, so every
        // call fetches the image again.
        RequestCreator requestCreator = Picasso.with(context)
                .load(source)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE);

        // With no measured width, no resize is requested. Otherwise wider images are scaled down
        // to the content width, with height 0 keeping the aspect ratio, and narrower ones are left
        // as they are.
        if (maxWidth > 0) {
            requestCreator.resize(maxWidth, 0)
                    .onlyScaleDown();

        }
        requestCreator.into(target);

        return placeholder;
    }

    private int getMaxWidth() {

        // Content width: a 1080 px view with 40 px padding on each side gives 1000, and an
        // unmeasured view gives 0.
        if (textView.getWidth() > 0) {
            return textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        }
        return 0;
    }

    public void clearTargets() {
        for (Target target : targets) {
            Picasso.with(context).cancelRequest(target);
        }
        targets.clear();
    }

    public void resetTargets() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-setting the text makes the view lay out its image spans again; empty text is
                // skipped.
                if (!textView.getText().toString().isEmpty()) {
                    textView.setText(textView.getText());
                }
            }
        });
    }

    private static class PlaceholderDrawable extends BitmapDrawable {
        private Drawable actualDrawable;
        /**
         * Set once a result has been applied, after which later callbacks for the same target are
         * ignored.
         */
        private boolean drawableSet;

        @Override
        public void draw(Canvas canvas) {
            if (actualDrawable != null) {
                actualDrawable.draw(canvas);
            }
        }

        void setActualDrawable(Drawable drawable) {
            this.actualDrawable = drawable;
            this.drawableSet = true;
            if (drawable != null) {
                // Copies the bounds the caller just set on the placeholder, which is why setBounds
                // must come before this call.
                drawable.setBounds(getBounds());
            }
        }
    }

    private static class ImageTarget implements Target {
        private final PlaceholderDrawable placeholder;
        private final WeakReference<TextView> textViewRef;
        private final String sourceUrl;
        private final int maxWidth;

        ImageTarget(PlaceholderDrawable placeholder, String sourceUrl, int maxWidth, TextView textView) {
            this.placeholder = placeholder;
            this.sourceUrl = sourceUrl;
            this.maxWidth = maxWidth;
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            TextView textView = textViewRef.get();
            if (textView == null || placeholder.drawableSet) return;

            Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (maxWidth > 0 && width > maxWidth) {
                // For example, 2000x1000 with maxWidth 1000 gives a ratio of 0.5 and bounds of
                // 1000x500, while images already within maxWidth keep their size.
                float ratio = (float) height / width;
                width = maxWidth;
                height = (int) (maxWidth * ratio);
            }
            drawable.setBounds(0, 0, width, height);
            placeholder.setBounds(0, 0, width, height);
            placeholder.setActualDrawable(drawable);

            updateTextView(textView);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            TextView textView = textViewRef.get();
            if (textView == null || placeholder.drawableSet) return;

            if (errorDrawable != null) {
                int width = errorDrawable.getIntrinsicWidth();
                int height = errorDrawable.getIntrinsicHeight();
                if (maxWidth > 0 && width > maxWidth) {
                    float ratio = (float) height / width;
                    width = maxWidth;
                    height = (int) (maxWidth * ratio);
                }
                errorDrawable.setBounds(0, 0, width, height);
                placeholder.setBounds(0, 0, width, height);
                placeholder.setActualDrawable(errorDrawable);
            }else {
                // With no error drawable, the placeholder stays empty and the image occupies no
                // space.
                Log.w("PicassoImageGetter", "图片加载失败: " + sourceUrl);
            }
            updateTextView(textView);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}

        private void updateTextView(TextView textView) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CharSequence text = textView.getText();
                    // Re-setting the same text forces a new layout so the span uses the
                    // placeholder's updated bounds, and posting to the main looper keeps this on
                    // the UI thread.
                    textView.setText(text);
                }
            });
        }
    }
}
