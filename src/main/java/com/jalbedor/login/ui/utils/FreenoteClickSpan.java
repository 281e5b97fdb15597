/*
 * A clickable text span that draws in a colour set by the caller, without underline, and forwards
 * taps to an optional SpanClickListener. Set the colour before the text is drawn, because the
 * default field value 0 draws fully transparent.
 */
package com.jalbedor.login.ui.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 协议文字的可点击样式。
 */
public class FreenoteClickSpan extends ClickableSpan {
    private final Context context;
    private final String text;
    private int spanTextColor;
    private SpanClickListener spanClickListener;

    public FreenoteClickSpan(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void setSpanTextColor(int color) {
        this.spanTextColor = color;
    }

    public void setSpanClickListener(SpanClickListener listener) {
        this.spanClickListener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(spanTextColor);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // Taps made before a listener is set are ignored.
        if (spanClickListener != null) {
            spanClickListener.onSpanClick();
        }
    }

    public interface SpanClickListener {
        void onSpanClick();
    }
}
