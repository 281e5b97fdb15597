/*
 * Draws three fading rings that grow from the center. While drow is true, each onDraw posts the
 * next frame 30 ms later. The loop stops when a draw finds drow false.
 */
package com.syritec.qianyi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 雷达波纹：drow 为 true 时从中心向外扩散的圆环
 */
public class RippleView extends View {
    private static final int RINGS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drow;
    private float phase;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public boolean isDrow() {
        return drow;
    }

    public void setDrow(boolean drow) {
        this.drow = drow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drow) {
            return;
        }
        float max = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            // The rings sit a third of a cycle apart: at phase 0.5 their radii are 0.5, 0.83 and
            // 0.17 of max. Alpha drops toward 0 as a ring nears the edge.
            float f = (phase + (float) i / RINGS) % 1f;
            paint.setColor(Color.argb((int) (255 * (1 - f)), 0x33, 0x99, 0xFF));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * f, paint);
        }
        // The phase moves 0.01 per frame, so a ring takes 100 frames, about 3 s at the 30 ms
        // delay, to go from the center to the edge.
        phase = (phase + 0.01f) % 1f;
        postInvalidateDelayed(30);
    }
}
