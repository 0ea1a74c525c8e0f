/*
 * Custom View that draws its progress in onDraw from one stored percentage; setCurrentNum stores
 * the value and invalidates so the next frame redraws. Sizes are scaled by display density, so the
 * line and text keep the same physical size across screens.
 */
package com.ld.sdk.account.ui.accountview.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress drawn as a line: the done part in blue, then the percentage text, then the
 * rest of the line in grey.
 */
public class LineTextProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The label truncates this value to an int, so 99.9 shows as 99%.
     */
    private double mCurrentNum;

    public LineTextProgressView(Context context) {
        super(context);
    }

    public LineTextProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineTextProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param currentNum progress in percent, 0 to 100
     */
    public void setCurrentNum(double currentNum) {
        mCurrentNum = currentNum;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float gap = 4 * density;
        float centerY = getHeight() / 2f;
        String text = (int) mCurrentNum + "%";
        // Using scaledDensity makes the text follow the user's font-size setting.
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setStrokeWidth(2 * density);
        float textWidth = mPaint.measureText(text);
        // The text moves along with the end of the done part, so the line leaves room for it.
        float doneEnd = (float) ((getWidth() - textWidth - 2 * gap) * mCurrentNum / 100);
        mPaint.setColor(Color.parseColor("#499DFF"));
        // Example: width 300px, text 30px, gap 8px at 50%. The blue part ends at
        // (300-30-16)*50/100 = 127, the text starts at 135, and grey resumes at 173. At 100% grey
        // starts at 300, so nothing grey is drawn.
        canvas.drawLine(0, centerY, doneEnd, centerY, mPaint);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Subtracting half of ascent plus descent puts the middle of the text on centerY.
        canvas.drawText(text, doneEnd + gap, centerY - (fm.ascent + fm.descent) / 2, mPaint);
        // The colour is set on every draw because one Paint serves both lines and the text.
        mPaint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawLine(doneEnd + textWidth + 2 * gap, centerY, getWidth(), centerY, mPaint);
    }
}
