package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CircleProgress library, which the registry does not serve: a plain View that keeps its
 * progress and max and fills a circle's arc in proportion.
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;
    private int max = 100;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(25, 118, 210));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(0, 0, getWidth(), getHeight(), -90, 360f * progress / max, true, paint);
    }
}
