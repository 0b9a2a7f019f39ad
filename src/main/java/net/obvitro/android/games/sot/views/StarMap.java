/*
 * Shows the game's planets as a scrollable, zoomable star map. A solid colour or a tiled drawable
 * fills the background. Each planet is drawn as an icon chosen by its owner's race, with its name
 * centred below and a fleet icon beside it when it has fleets. Map coordinates are scaled by the
 * zoom factor and screen density and offset by PADDING. Every onDraw rebuilds the fields list of
 * icon rectangles. onTouchEvent uses that list to record the tapped planet for getPlanet, and
 * scrollTo uses it to centre views on a planet. Taps and scrollTo can therefore only match planets
 * after at least one draw.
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
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.android.games.sot.backend.R;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Race;
import net.obvitro.utils.Common;

public class StarMap extends View {
	/**
	 * Margin in dp kept on every side of the map; measure and draw both multiply it by density.
	 */
	public static final float PADDING = 100;
	
	private int backgroundColour = Color.BLACK;
	private Drawable backgroundDrawable = null;
	private int textColour = Color.WHITE;
	private float textSize = 16;
	/**
	 * Level 0 to 2; setZoom keeps zoomScale in step as 1, 0.5 or 0.25.
	 */
	private int zoom = 0;
	private float zoomScale = 1;
	
	private Drawable planetDrawable;
	private Drawable fleetDrawable;
	/**
	 * Filled once in init from Common.universe races; onDraw looks up an owned planet's icon by
	 * its owner's race.
	 */
	private Map<Race, Drawable> raceDrawables = new HashMap<Race, Drawable>();
	/**
	 * One hit rectangle per planet in view pixels, in draw order, replaced on every onDraw.
	 */
	private List<Field> fields = new ArrayList<Field>();
	
	private Paint bgpaint;
	private Paint textpaint;
	
	private int textBottom = 0;
	
	private ScaleGestureDetector scaleDetector;
	/**
	 * Planet under the last finger lift, or null when that lift missed every icon.
	 */
	private Planet planet;

	public StarMap(Context context) {
		super(context);
		init(context);
	}
	
	public StarMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StarMap, 0, 0);
		try {
			backgroundColour = a.getColor(R.styleable.StarMap_backgroundColour, backgroundColour);
			// Null when the attribute is absent, which makes onDraw fill with bgpaint instead of
			// tiling.
			backgroundDrawable = a.getDrawable(R.styleable.StarMap_backgroundDrawable);
			textColour = a.getColor(R.styleable.StarMap_textColour, textColour);
			textSize = a.getFloat(R.styleable.StarMap_textSize, textSize);
		} finally {
			a.recycle();
		}
		init(context);
	}
	
	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new OnScaleGestureListener() {
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true lets the detector go on tracking this pinch.
				return true;
			}
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Shows the current factor; returning false leaves the detector measuring the
				// factor from the gesture start rather than resetting it each step.
				Toast.makeText(context, "scale: " + detector.getScaleFactor(), Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		// Resolves the icon by name at run time; a name that is not found gives id 0, for which
		// getDrawable throws.
		planetDrawable = getResources().getDrawable(getResources().getIdentifier("@drawable/icons_planet_small", "drawable", context.getPackageName()));
		fleetDrawable = getResources().getDrawable(getResources().getIdentifier("@drawable/icons_fleet_small", "drawable", context.getPackageName()));
		// Each race's icon resource name is its icon id followed by "_small".
		for (Race v : Common.universe.getRaces())
			raceDrawables.put(v, getResources().getDrawable(getResources().getIdentifier("@drawable/" + v.getIconId() + "_small", "drawable", context.getPackageName())));
		
		bgpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgpaint.setColor(backgroundColour);
		bgpaint.setStyle(Style.FILL_AND_STROKE);
		
		textpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textpaint.setColor(textColour);
		textpaint.setStyle(Style.STROKE);
		textpaint.setTextAlign(Align.LEFT);
		textpaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics()));

		Rect bounds = new Rect();
		textpaint.getTextBounds("AWipgj/", 0, "AWipgj/".length(), bounds);
		textBottom = bounds.bottom;

		invalidate();
	}
	
	public int getZoom() {
		return zoom;
	}
	
	/**
	 * Out-of-range levels are clamped, so setZoom(5) gives zoom 2 and a scale of 0.25.
	 */
	public void setZoom(int zoom) {
		if (zoom < 0)
			zoom = 0;
		else if (zoom > 2)
			zoom = 2;
		this.zoom = zoom;

		if (zoom == 0)
			zoomScale = 1;
		else if (zoom == 1)
			zoomScale = 0.5f;
		else if (zoom == 2)
			zoomScale = 0.25f;
		// requestLayout is needed because the desired size in onMeasure depends on zoomScale;
		// invalidate repaints the icons at their new positions.
		requestLayout();
		invalidate();
	}
	
	public boolean isMinZoom() {
		return zoom == 2;
	}
	
	public boolean isMaxZoom() {
		return zoom == 0;
	}
	
	private float getTextHeight() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
	}

	private float getTextWidth(String text) {
		return textpaint.measureText(text);
	}
	
	public Planet getPlanet() {
		return planet;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift is used for picking, so each completed touch replaces the previous
		// selection.
		if (event.getAction() == MotionEvent.ACTION_UP)
			planet = findPlanet(event.getX(), event.getY());
		// Every event goes to the detector so it sees the complete pinch sequence.
		scaleDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	/**
	 * Returns the first rectangle containing the point, with all edges inclusive, or null.
	 */
	private Planet findPlanet(float x, float y) {
		for (Field field : fields)
			if (field.x1 <= x && field.x2 >= x && field.y1 <= y && field.y2 >= y)
				return field.planet;
		return null;
	}
	
	/**
	 * Scrolls both given views so the planet's icon top-left corner sits at the centre of myself,
	 * clamped at 0; for example, x1 = 600 in a 400px-wide view scrolls to x = 400, while x1 = 100
	 * scrolls to 0. Only the first matching field is used.
	 */
	public void scrollTo(Planet planet, View myself, View other) {
		for (Field field : fields) {
			if (field.planet.equals(planet)) {
				int x = Math.max(0, field.x1 - myself.getWidth() / 2);
				int y = Math.max(0, field.y1 - myself.getHeight() / 2);
				myself.scrollTo(x, y);
				other.scrollTo(x, y);
				break;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float scale = getResources().getDisplayMetrics().density;
		int desiredWidth = 0;
		int desiredHeight = 0;
		// The largest planet x and y found here set the map's extent.
		for (Planet planet : Common.game.getPlanets()) {
			desiredWidth = Math.max(desiredWidth, planet.getxPos());
			desiredHeight = Math.max(desiredHeight, planet.getyPos());
		}
		// Example: max xPos 800 at zoom 1 (0.5) and density 2 gives 800 × 0.5 × 2 + 400 = 1200px.
		desiredWidth = Math.round(desiredWidth * zoomScale * scale + 2 * PADDING * scale);
		desiredHeight = Math.round(desiredHeight * zoomScale * scale + 2 * PADDING * scale);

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
		
		if (backgroundDrawable == null)
			canvas.drawRect(0, 0, getWidth(), getHeight(), bgpaint);
		else {
			// Tiles from the origin and goes on while the tile start is at or before the edge, so
			// the last partial tile covers the border.
			for (int y = 0; y <= getHeight(); y += backgroundDrawable.getIntrinsicHeight())
				for (int x = 0; x <= getWidth(); x += backgroundDrawable.getIntrinsicWidth()) {
					backgroundDrawable.setBounds(x, y, x + backgroundDrawable.getIntrinsicWidth(), y + backgroundDrawable.getIntrinsicHeight());
					backgroundDrawable.draw(canvas);
				}
		}
		
		// Stale rectangles from the previous zoom or layout are dropped before the new ones are
		// added.
		fields.clear();
		for (Planet planet : Common.game.getPlanets()) {
			Drawable drawable;
			if (planet.getOwner() == null)
				drawable = planetDrawable;
			else 
				drawable = raceDrawables.get(planet.getOwner().getRace());
			// Centres the icon on the planet's scaled point; at density 2, zoom 0, xPos 50 and a
			// 32px icon, x = 200 + 100 − 16 = 284.
			int x = Math.round(PADDING * scale + planet.getxPos() * zoomScale * scale - drawable.getIntrinsicWidth() / 2.0f);
			int y = Math.round(PADDING * scale + planet.getyPos() * zoomScale * scale - drawable.getIntrinsicHeight() / 2.0f);
			drawable.setBounds(x, y, x + drawable.getIntrinsicWidth(), y + drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			// Centres the name under the icon, with its descenders ending one text height below
			// the icon's bottom.
			canvas.drawText(planet.getName(), x + drawable.getIntrinsicWidth() / 2 - getTextWidth(planet.getName()) / 2, y + drawable.getIntrinsicHeight() + getTextHeight() - textBottom, textpaint);
			if (!planet.getFleets().isEmpty()) {
				// The fleet icon is stretched to the planet icon's width, shifted right by one
				// fleet-icon width, and vertically centred on the planet icon's top edge.
				fleetDrawable.setBounds(x + fleetDrawable.getIntrinsicWidth(), y - fleetDrawable.getIntrinsicHeight() / 2, x + drawable.getIntrinsicWidth() + fleetDrawable.getIntrinsicWidth(), y + fleetDrawable.getIntrinsicHeight() / 2);
				fleetDrawable.draw(canvas);
			}
			// The hit area equals the drawn planet icon; the name and fleet icon are not
			// clickable.
			fields.add(new Field(x, y, x + drawable.getIntrinsicWidth(), y + drawable.getIntrinsicHeight(), planet));
		}
	}
	
	/**
	 * An icon's pixel rectangle paired with its planet; findPlanet treats x2 and y2 as inclusive.
	 */
	private final static class Field {
		public int x1;
		public int y1;
		public int x2;
		public int y2;
		public Planet planet;
		
		public Field() {}
		
		public Field(int x1, int y1, int x2, int y2, Planet planet) {
			this();
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.planet = planet;
		}
	}
}
