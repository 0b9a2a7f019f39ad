/*
 * A TextView that swaps its text between a short and a long content on each click and paints a
 * down or up arrow in its top-right corner. The attrs constructor reads both strings and two
 * colours from XML, then init loads the icons and installs the click listener. onMeasure enlarges
 * the text's measured size to make room for the icon, and onDraw picks the icon that matches the
 * expanded flag. The setters always store the new content but put it on screen only when it
 * belongs to the current state. The expanded flag, the displayed text and the icon choice all
 * change under one lock.
 */
package net.obvitro.android.games.sot.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.obvitro.android.games.sot.backend.R;

/**
 * TextView that switches between a short and a long content when clicked.
 */
public class ExpandableTextView extends TextView
{
	// data
	private CharSequence contentShort = "";
	/**
	 * Both default to the empty string, and the attrs constructor maps a missing attribute back to
	 * it, so the click listener never passes null to setText from XML.
	 */
	private CharSequence contentLong  = "";
	
	// colour mapping
	private int foregroundColour1 = Color.BLACK;
	private int foregroundColour2 = Color.GRAY;
	
	// paints for drawing the content
	private Paint fgpaint1;
	private Paint fgpaint2;
	
	// icons
	private Drawable openIcon;
	/**
	 * Loaded in init only outside edit mode; onDraw moves their bounds on every frame.
	 */
	private Drawable closeIcon;
	
	// concurrency
	private Object lock = new Object();
	
	// state
	private boolean expanded = false;

//-----------------------------------------------------------------------------------------------------------------------

	public ExpandableTextView(Context context)
	{
		super(context);
		init(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, 0, 0);
		try
		{
			contentShort = a.getString(R.styleable.ExpandableTextView_contentShort);
			// getString returns null when the attribute is absent, hence the fallback.
			contentShort = (contentShort == null) ? "" : contentShort;
			contentLong  = a.getString(R.styleable.ExpandableTextView_contentLong);
			contentLong  = (contentLong == null) ? "" : contentLong;
			
			foregroundColour1 = a.getColor(R.styleable.ExpandableTextView_foregroundColour1, foregroundColour1);
			foregroundColour2 = a.getColor(R.styleable.ExpandableTextView_foregroundColour2, foregroundColour2);
		}
		finally
		{
			a.recycle();
		}
		init(context);
		// The view starts collapsed, so it shows the short content.
		setText(contentShort);
	}
	
	public CharSequence getContentShort()
	{
		return contentShort;
	}
	
	/**
	 * The value is always stored, but it reaches the screen only while collapsed; otherwise it
	 * appears on the next click that collapses the view.
	 */
	public void setContentShort(CharSequence contentShort)
	{
		this.contentShort = contentShort;
		synchronized(lock)
		{
			if(!expanded) setText(contentShort);
		}
	}
	
	public CharSequence getContentLong()
	{
		return contentLong;
	}
	
	/**
	 * Mirror of setContentShort: the long text is shown at once only while expanded.
	 */
	public void setContentLong(CharSequence contentLong)
	{
		this.contentLong = contentLong;
		synchronized(lock)
		{
			if(expanded) setText(contentLong);
		}
	}
	
//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Initialises the ExpandableTextView with its paints and drawables. Furthermore sets the OnClickListener
	 * in order to implement the expand/close behaviour.
	 */
	private void init(Context context)
	{	
		// paint
		fgpaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgpaint1.setColor(foregroundColour1);
		fgpaint1.setStyle(Paint.Style.STROKE);
		fgpaint1.setStrokeWidth(3f);
		
		fgpaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgpaint2.setColor(foregroundColour2);
		fgpaint2.setStyle(Paint.Style.STROKE);
		fgpaint2.setStrokeWidth(3f);
		
		// only get drawables when not in edit mode
		if(!this.isInEditMode())
		{
			// icons
			openIcon  = context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_arrow_down_small", 
					"drawable", context.getPackageName()));
			// Initial bounds at the origin with the intrinsic size; onDraw repositions them
			// anyway.
			openIcon .setBounds(0, 0, openIcon.getIntrinsicWidth(), openIcon.getIntrinsicHeight());
			closeIcon = context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_arrow_up_small", 
					"drawable", context.getPackageName()));
			closeIcon .setBounds(0, 0, closeIcon.getIntrinsicWidth(), closeIcon.getIntrinsicHeight());
		}
		
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				synchronized(lock)
				{
					expanded = !expanded;
					// Trace: collapsed, a click sets expanded to true and shows contentLong; the
					// next click shows contentShort again.
					setText(expanded ? contentLong : contentShort);
				}
			}
		});

		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The superclass pass measures the text alone, and getMeasuredWidth and getMeasuredHeight
		// below read that result.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   
        // space for the icon
		int iconWidth = 0;
		int iconHeight = 0;
	   
		// load the drawables
       	if(!this.isInEditMode())
       	{
    	   // Only the open icon's size is reserved, and it is used for both states.
    	   iconWidth  = openIcon.getIntrinsicWidth();
    	   iconHeight = openIcon.getIntrinsicHeight();
       	}
       
		// calculate desired dimensions
        int desiredWidth  = Math.round(getMeasuredWidth() + 4 * getResources().getDisplayMetrics().density + iconWidth);
        int desiredHeight = Math.round(Math.max(getMeasuredHeight(), iconHeight + 4 * getResources().getDisplayMetrics().density));
        
        // Measure Width
        int width, height;
        
        // EXACTLY takes the parent's size, AT_MOST clamps the desired size (AT_MOST 220 with
        // desired 232 gives 220), and UNSPECIFIED takes the desired size.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY)
        {
            //Must be this size
            width = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST)
        {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        }
        else
        {
            //Be whatever you want
            width = desiredWidth;
        }
 
        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY)
        {
            //Must be this size
            height = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        }
        else
        {
            //Be whatever you want
            height = desiredHeight;
        }
 
        //MUST CALL THIS
        setMeasuredDimension(width, height);
	}
	
	/**
	 * Changes to the onDraw method to draw the open or close icon in the top right corner.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(!this.isInEditMode())
		{
			// Density converts the 2 dp margin into pixels.
			final float dispRatio = getResources().getDisplayMetrics().density;
			synchronized(lock)
			{
				// outer bounds
				Drawable icon;
		        if(expanded)
		        {
		        	icon = closeIcon;
		        }
		        else
		        {
		        	icon = openIcon;
		        }
		        // Example: width 232, density 2 and icon 24 give xpos 232-4-24=204 and ypos 4,
		        // leaving a 4 px margin at the top and right.
		        int xpos = this.getWidth() - Math.round(2 * dispRatio) - icon.getIntrinsicWidth();
		        int ypos = Math.round(2 * dispRatio);
		        icon.setBounds(xpos, ypos, xpos + icon.getIntrinsicWidth(), ypos + icon.getIntrinsicHeight());
		        icon.draw(canvas);
			}
		}
	}
}
