/*
 * Draws a section header: a bold title set into a frame of thin stroked lines. The XML constructor
 * reads the title, two line colours, the text colour and the text size from styled attributes. It
 * then calls init, which builds the paints, and every setter except setTitle calls init again.
 * onMeasure sizes the view to the title width plus 60dp and the text height plus 23dp. onDraw
 * places a short line before the title and a longer one after it, a vertical line down the left
 * side, and a second-colour vertical line just outside that.
 */
package net.obvitro.android.games.sot.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.obvitro.android.games.sot.backend.R;

public class SectionStart extends View {
	/**
	 * Defaults below apply when an attribute is missing from the XML, and the XML constructor
	 * always leaves title non-null.
	 */
	private String title = "";
	private int foregroundColour1 = Color.BLACK;
	private int foregroundColour2 = Color.GRAY;
	private int textColour = Color.BLACK;
	/**
	 * Density-independent pixels; both init and getTextHeight convert it to device pixels with the
	 * current display metrics.
	 */
	private float textSize = 14;
	
	private Paint fgpaint1;
	private Paint fgpaint2;
	private Paint textpaint;
	
	/**
	 * Distance in pixels that sample text reaches below the baseline, recomputed in init whenever
	 * the text paint changes.
	 */
	private int textBottom = 0;

	public SectionStart(Context context) {
		super(context);
		init();
	}

	public SectionStart(Context context, AttributeSet attrs) {
		super(context, attrs);
		// No default style attribute or resource is passed, so only attrs and the theme supply
		// values; recycle in the finally block releases the array even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SectionStart, 0, 0);
		try {
			// getString returns null for an absent attribute, so it is replaced with an empty
			// string that measureText and drawText can take.
			title = a.getString(R.styleable.SectionStart_title);
			if (title == null)
				title = "";
			foregroundColour1 = a.getColor(R.styleable.SectionStart_foregroundColour1, foregroundColour1);
			foregroundColour2 = a.getColor(R.styleable.SectionStart_foregroundColour2, foregroundColour2);
			textColour = a.getColor(R.styleable.SectionStart_textColour, textColour);
			textSize = a.getFloat(R.styleable.SectionStart_textSize, textSize);
		} finally {
			a.recycle();
		}
		// Runs after the attributes are read so the paints pick up the XML values rather than the
		// field defaults.
		init();
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		// The measured width follows the title.
		requestLayout();
		invalidate();
	}
	
	public int getForegroundColour1() {
		return foregroundColour1;
	}
	
	public void setForegroundColour1(int foregroundColour1) {
		this.foregroundColour1 = foregroundColour1;
		init();
	}
	
	public int getForegroundColour2() {
		return foregroundColour2;
	}
	
	public void setForegroundColour2(int foregroundColour2) {
		this.foregroundColour2 = foregroundColour2;
		init();
	}
	
	public int getTextColour() {
		return textColour;
	}
	
	public void setTextColour(int textColour) {
		this.textColour = textColour;
		init();
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	public void setTextSize(float textSize) {
		this.textSize = textSize;
		init();
		requestLayout();
	}
	
	/**
	 * Recreates all three paints from the current fields, so a setter's new value takes effect
	 * here, and invalidate schedules a redraw with them.
	 */
	private void init() {
		fgpaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgpaint1.setColor(foregroundColour1);
		fgpaint1.setStyle(Style.STROKE);
		
		fgpaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgpaint2.setColor(foregroundColour2);
		fgpaint2.setStyle(Style.STROKE);
		
		textpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textpaint.setColor(textColour);
		textpaint.setStyle(Style.STROKE);
		textpaint.setTextAlign(Align.LEFT);
		// Converts dp to pixels and truncates to int; for example, 14dp at density 2 gives a 28px
		// text size.
		textpaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics()));
		textpaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		Rect bounds = new Rect();
		// The sample string holds descending letters, so bounds.bottom is the descent below the
		// baseline; onDraw subtracts it so descenders end at the text height.
		textpaint.getTextBounds("AWipgj/", 0, "AWipgj/".length(), bounds);
		textBottom = bounds.bottom;
		
		invalidate();
	}
	
	private float getTextWidth() {
		return textpaint.measureText(title);
	}
	
	private float getTextHeight() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example at density 2 with a 100px title: width is round(120 + 100) = 220px, and with
		// 14dp text the height is round(46 + 28) = 74px.
		int desiredWidth = Math.round(60 * getResources().getDisplayMetrics().density + getTextWidth());
		int desiredHeight = Math.round(23 * getResources().getDisplayMetrics().density + getTextHeight());

		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		//Measure Width
		if (mode == MeasureSpec.EXACTLY) {
			width = width;
		} else if (mode == MeasureSpec.AT_MOST) {
			width = Math.min(desiredWidth, width);
		} else {
			width = desiredWidth;
		}

		//Measure Height
		mode = MeasureSpec.getMode(heightMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			height = height;
		} else if (mode == MeasureSpec.AT_MOST) {
			height = Math.min(desiredHeight, height);
		} else {
			height = desiredHeight;
		}

		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float scale = getResources().getDisplayMetrics().density;
		float boxWidth = getMeasuredWidth();
		float boxHeight = getMeasuredHeight();
		// Vertical middle of the title plus 3dp; for 14dp text at density 2 this is 14 + 6 = 20px.
		float y = getTextHeight() / 2 + 3 * scale;
		// The left stub runs from 15dp to 30dp, leaving a 5dp gap before the title, which starts
		// at 35dp.
		canvas.drawLine(15 * scale, y, 30 * scale, y, fgpaint1);
		canvas.drawLine(15 * scale, y, 15 * scale, boxHeight - 5 * scale, fgpaint1);
		// Starts 5dp after the title's right end (35dp plus width, plus 5) and stops 20dp short of
		// the right edge, so its length follows the title width.
		canvas.drawLine(40 * scale + getTextWidth(), y, boxWidth - 20 * scale, y, fgpaint1);
		// Drawn with the second colour, 5dp left of the first vertical line and starting 5dp
		// lower, down to the full view height.
		canvas.drawLine(10 * scale, y + 5 * scale, 10 * scale, boxHeight, fgpaint2);
		// The baseline is raised by textBottom so the lowest descender touches exactly one text
		// height from the top.
		canvas.drawText(title, 35 * scale, getTextHeight() - textBottom, textpaint);
	}
}
