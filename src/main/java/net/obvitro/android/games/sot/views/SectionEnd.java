/*
 * Draws a thin decorative corner that closes a section: a bottom line in the first colour turns
 * upward near the right edge, with a shorter parallel vertical stroke in the second colour to its
 * left. Height defaults to 15 dip within the parent's limits, while the width always takes the
 * size the parent offers.
 */
package net.obvitro.android.games.sot.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.obvitro.android.games.sot.backend.R;

public class SectionEnd extends View {

    private int foregroundColour1 = 0xFF000000;
    private int foregroundColour2 = 0xFF888888;
    private Paint fgpaint1;
    private Paint fgpaint2;

    public int getForegroundColour1() {
        return foregroundColour1;
    }

    public void setForegroundColour1(int foregroundColour1) {
        this.foregroundColour1 = foregroundColour1;
        // Paints copy the colours when they are built, so they are recreated and the view is
        // redrawn.
        init();
    }

    public int getForegroundColour2() {
        return foregroundColour2;
    }

    public void setForegroundColour2(int foregroundColour2) {
        this.foregroundColour2 = foregroundColour2;
        init();
    }

    public SectionEnd(Context context) {
        super(context);
        init();
    }

    public SectionEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Missing attributes leave the field defaults in place.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SectionEnd, 0, 0);
        try {
            foregroundColour1 = a.getColor(R.styleable.SectionEnd_foregroundColour1, foregroundColour1);
            foregroundColour2 = a.getColor(R.styleable.SectionEnd_foregroundColour2, foregroundColour2);
        } finally {
            a.recycle();
        }
        init();
    }

    private void init() {
        fgpaint1=new Paint(Paint.ANTI_ALIAS_FLAG);
        fgpaint1.setColor(foregroundColour1);
        fgpaint1.setStyle(Paint.Style.STROKE);
        fgpaint2=new Paint(Paint.ANTI_ALIAS_FLAG);
        fgpaint2.setColor(foregroundColour2);
        fgpaint2.setStyle(Paint.Style.STROKE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 15 dip is the natural height. EXACTLY forces the parent's size, AT_MOST caps the natural
        // height at the parent's size, and UNSPECIFIED uses the natural height as is.
        int desiredHeight=Math.round(15*getResources().getDisplayMetrics().density);
        int width;
        int height;
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);
        width = widthSize;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density=getResources().getDisplayMetrics().density;
        // A 1 dip inset from the bottom edge keeps the horizontal stroke inside the view.
        float halfPixel = 1*density;
        float width=getMeasuredWidth();
        float height=getMeasuredHeight();
        // The upward turn is 11 dip from the right edge and starts 5 dip below the top; the
        // second-colour stroke is 5 dip further left and stops 6 dip above the bottom.
        canvas.drawLine(20*density,height-halfPixel,width-11*density,height-halfPixel,fgpaint1);
        canvas.drawLine(width-11*density,5*density,width-11*density,height-halfPixel,fgpaint1);
        canvas.drawLine(width-16*density,0,width-16*density,height-6*density,fgpaint2);
    }
}
