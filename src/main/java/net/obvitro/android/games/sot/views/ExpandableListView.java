/*
 * A vertical LinearLayout that switches between a collapsed state, showing a down-arrow icon and a
 * short TextView, and an expanded state, showing an up-arrow icon and a nested vertical
 * LinearLayout. Both constructors end in init, which builds the children in the order open icon,
 * close icon, text, list and then applies the visibilities for the current expanded flag. Callers
 * fill the two content views through getContentShort and getContentLong after construction. Each
 * click on the view flips the flag under lock and swaps all four visibilities together. In edit
 * mode no children are created.
 */
package net.obvitro.android.games.sot.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obvitro.android.games.sot.backend.R;

public class ExpandableListView extends LinearLayout
{
	// colour mapping
	private int foregroundColour1 = Color.BLACK;
	private int foregroundColour2 = Color.GRAY;
	
	// paints for drawing the content
	private Paint fgpaint1;
	private Paint fgpaint2;

	// content
	private TextView text;
	private LinearLayout list;
	
	// icons
	private ImageView iconOpen;
	private ImageView iconClose;
	
	// concurrency
	private Object lock = new Object();
	
	// state
	private boolean expanded = false;

//-----------------------------------------------------------------------------------------------------------------------

	public ExpandableListView(Context context)
	{
		super(context);
		init(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The attributes are read before init and recycled in the finally block even if a lookup
		// throws; init comes last so the paints pick up the resolved colours.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, 0, 0);
		try
		{
			foregroundColour1 = a.getColor(R.styleable.ExpandableTextView_foregroundColour1, foregroundColour1);
			foregroundColour2 = a.getColor(R.styleable.ExpandableTextView_foregroundColour2, foregroundColour2);
		}
		finally
		{
			a.recycle();
		}
		init(context);
	}
	
	/**
	 * Returns the view shown while collapsed; the caller sets its text, and the result is null in
	 * edit mode.
	 */
	public TextView getContentShort()
	{
		return text;
	}
	
	/**
	 * Returns the container that callers add child views to; it is visible only while expanded.
	 */
	public LinearLayout getContentLong()
	{
		return list;
	}
	
//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Initialises the ExpandableListView with its icons, short text and long list. Furthermore sets the OnClickListener
	 * in order to implement the expand/close behaviour.
	 */
	private void init(Context context)
	{		
		// paint
		setOrientation(LinearLayout.VERTICAL);
		fgpaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgpaint1.setColor(foregroundColour1);
		fgpaint1.setStyle(Paint.Style.STROKE);
		fgpaint1.setStrokeWidth(3f);
		
		fgpaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgpaint2.setColor(foregroundColour2);
		fgpaint2.setStyle(Paint.Style.STROKE);
		fgpaint2.setStrokeWidth(3f);
	
		// set click listener
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				synchronized(lock)
				{
					// Trace: from false, a click sets true, hiding text and iconOpen and showing
					// list and iconClose; a second click restores the collapsed set.
					expanded = !expanded;
					// switch visibility
					text.setVisibility(expanded ? View.GONE : View.VISIBLE);
					list.setVisibility(expanded ? View.VISIBLE : View.GONE);
					iconOpen.setVisibility(expanded ? View.GONE : View.VISIBLE);
					iconClose.setVisibility(expanded ? View.VISIBLE : View.GONE);
				}
				invalidate();
			}
		});
		
		// only fetch the views in correct mode
		if(!this.isInEditMode())
		{
			// add open icon
			LinearLayout.LayoutParams iconParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iconParams1.setMargins(0, 0, 0, 0);
			// The drawable is looked up by name at runtime through getIdentifier in the app's own
			// package, and the layout params take its intrinsic pixel size.
			Drawable drawable = context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_arrow_down_small", "drawable", context.getPackageName()));
			iconParams1.width  = drawable.getIntrinsicWidth();
			iconParams1.height = drawable.getIntrinsicHeight();
			iconOpen = new ImageView(context);
			iconOpen.setImageDrawable(drawable);
			// Children are stacked vertically in this order, and only one of each icon pair and
			// one of text or list is ever visible at a time.
			this.addView(iconOpen, iconParams1);
			
			// add close icon
			LinearLayout.LayoutParams iconParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iconParams2.setMargins(0, 0, 0, 0);
			drawable = context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_arrow_up_small", "drawable", context.getPackageName()));
			iconParams2.width  = drawable.getIntrinsicWidth();
			iconParams2.height = drawable.getIntrinsicHeight();
			iconClose = new ImageView(context);
			iconClose.setImageDrawable(drawable);
			this.addView(iconClose, iconParams2);

			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(0, 0, 0, 0);
			text = new TextView(context);
			this.addView(text, textParams);
			
			LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listParams.setMargins(0, 0, 0, 0);
			list = new LinearLayout(context);
			list.setOrientation(LinearLayout.VERTICAL);
			this.addView(list, listParams);
			
			// Applies the same mapping as the click listener once, so the initial children match
			// the initial expanded value.
			synchronized(lock)
			{
				// switch visibility
				text.setVisibility(expanded ? View.GONE : View.VISIBLE);
				list.setVisibility(expanded ? View.VISIBLE : View.GONE);
				iconOpen.setVisibility(expanded ? View.GONE : View.VISIBLE);
				iconClose.setVisibility(expanded ? View.VISIBLE : View.GONE);
			}
			invalidate();
		}
	}
}
