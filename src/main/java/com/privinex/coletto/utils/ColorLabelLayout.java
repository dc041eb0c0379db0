/*
 * A RelativeLayout that paints a solid color strip down its left edge, 48dp wide and as tall as
 * the view, underneath its child views. setColor updates the shared paint and invalidates,
 * onSizeChanged recomputes the strip bounds, and onDraw fills them.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * スケジュールの色を表示するためのレイアウト.
 * スケジュールの色部分はこのレイアウトのsetColor(int color)
 * を呼び出すだけでも表示できるため、中身のスケジュール描画の
 * ロジックに依存しない.
 */
public class ColorLabelLayout extends RelativeLayout {

    private final Paint colorPaint = new Paint();
    private final Rect labelBounds = new Rect();

    private final float density;
    private int color;
    private float labelWidth;

    // コンストラクタ
    public ColorLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, a ViewGroup skips onDraw, so the strip would never be painted.
        setWillNotDraw(false);
        color = Color.TRANSPARENT;
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        // 48dp converted to pixels, e.g. 96 px at density 2.0.
        labelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
    }

    public ColorLabelLayout(Context context) {
        this(context, null);
    }

    public ColorLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 表示したい色を指定.
     */
    public void setColor(int color) {
        this.color = color;
        colorPaint.setColor(color);
        // Requests a redraw so the new color shows without a layout pass.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 色付けていく
        canvas.drawRect(labelBounds, colorPaint);
        // The strip is drawn first, so the child views land on top of it.
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width stays fixed and only the height follows the view, so w is not used here.
        labelBounds.set(0, 0, (int)labelWidth, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
