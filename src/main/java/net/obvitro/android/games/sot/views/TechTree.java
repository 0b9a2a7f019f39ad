/*
 * Renders a scrollable-size grid of cells for buildings, units and technologies taken from
 * Common.universe and the current player, joined by requirement and fabrication arrows. Each
 * measure pass calls getTable, which fills table from the model positions for the current
 * treeType. It sizes each cell with getCellTech or getCellBoU, aligns rows and columns with
 * adjustSizePos, and then builds arrows with makeArrow from the final pixel coordinates. onDraw
 * only paints what that pass produced, using paints that init creates once from the colour fields,
 * keyed by ORed codes. When a touch is released, the id of the cell under the finger is stored in
 * pediaId for getPediaId to return.
 */
package net.obvitro.android.games.sot.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.obvitro.android.games.sot.backend.R;
import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringMaker;
import net.obvitro.utils.StringUtils;

/**
 * 
 * A view that handles rendering a technology tree.
 *
 */
public class TechTree extends View {
	
	/**
	 * Category codes sit in the lowest hex digit. Each is a whole value, not a bit flag (FIGHT is
	 * bitwise equal to BUILD|TROOP), so a key must contain exactly one category.
	 */
	private static final int BUILD 	= 0x0001;
	private static final int TROOP	= 0x0002;
	private static final int FIGHT	= 0x0003;
	private static final int SHIP	= 0x0004;
	private static final int TECH	= 0x0005;
	
	/**
	 * State codes sit in the second hex digit, again as whole values. Technologies use DONE, CURR,
	 * AVAIL or FUTUR, while buildings and units use only AVAIL or FUTUR, so init creates paints
	 * only for those pairs.
	 */
	private static final int AVAIL	= 0x0010;
	private static final int FUTUR	= 0x0020;
	private static final int CURR	= 0x0030;
	private static final int DONE	= 0x0040;
	
	/**
	 * Paint role codes sit in the third hex digit. A key ORs one code from each group, e.g.
	 * TECH|CURR|FORE = 0x0005|0x0030|0x0300 = 0x0335. Because the three digits never overlap,
	 * every combination gives a distinct key in paints.
	 */
	private static final int TEXT	= 0x0100;
	private static final int TEXT2	= 0x0200;
	private static final int FORE	= 0x0300;
	private static final int BACK	= 0x0400;
	
	/**
	 * Both constructors cast the given Context to Activity, so the view must be created with an
	 * Activity or construction throws ClassCastException. The Activity is used for getString and
	 * StringUtils.process.
	 */
	private Activity context;
	
	/**
	 * Both values are in dp and are multiplied by display density before use. GAP is the space
	 * between adjacent columns and rows; doubled, it is also added to the measured size.
	 * CELL_PADDING is the margin around the icon and between text lines inside a cell.
	 */
	private static final float GAP = 40;
	private static final float CELL_PADDING = 5;
	
	/**
	 * These are default ARGB colours per category and state. The XML constructor replaces each one
	 * the layout sets, and init turns them into paints. Changing a field after construction
	 * therefore has no effect on drawing.
	 */
	private int buildingAvailableTextColour	  		= 0xFF000000;
	private int buildingAvailableForegroundColour 	= 0xFF000000;
	private int buildingAvailableBackgroundColour 	= 0xFF00B050;
	private int buildingFutureTextColour	  		= 0xFF000000;
	private int buildingFutureForegroundColour		= 0xFF000000;
	private int buildingFutureBackgroundColour		= 0xFF92D050;
	
	private int troopAvailableTextColour	 		= 0xFF000000;
	private int troopAvailableForegroundColour 		= 0xFF000000;
	private int troopAvailableBackgroundColour 		= 0xFFFFFF00;
	private int troopFutureTextColour	 		 	= 0xFF000000;
	private int troopFutureForegroundColour			= 0xFF000000;
	private int troopFutureBackgroundColour			= 0xFFFFC000;
	
	private int fighterAvailableTextColour			= 0xFF000000;
	private int fighterAvailableForegroundColour	= 0xFF000000;
	private int fighterAvailableBackgroundColour	= 0xFFD591CA;
	private int fighterFutureTextColour				= 0xFF000000;
	private int fighterFutureForegroundColour		= 0xFF000000;
	private int fighterFutureBackgroundColour		= 0xFFAC6FB0;
	
	private int shipAvailableTextColour				= 0xFFFFFFFF;
	private int shipAvailableForegroundColour		= 0xFF000000;
	private int shipAvailableBackgroundColour		= 0xFFFF0000;
	private int shipFutureTextColour				= 0xFFFFFFFF;
	private int shipFutureForegroundColour			= 0xFF000000;
	private int shipFutureBackgroundColour			= 0xFFC00000;
	
	private int technologyResearchedTextColour		= 0xFFFFFFFF;
	private int technologyResearchedForegroundColour= 0xFF000000;
	private int technologyResearchedBackgroundColour= 0xFF00B0F0;
	private int technologyAvailableTextColour		= 0xFFFFFFFF;
	private int technologyAvailableForegroundColour	= 0xFF000000;
	private int technologyAvailableBackgroundColour = 0xFF0070C0;
	private int technologyResearchingTextColour		= 0xFFFFFFFF;
	private int technologyResearchingForegroundColour=0xFFFFC000;
	private int technologyResearchingBackgroundColour=0xFF00B0F0;
	private int technologyFutureTextColour			= 0xFFFFFFFF;
	private int technologyFutureForegroundColour	= 0xFF000000;
	private int technologyFutureBackgroundColour	= 0xFF002060;
	
	/**
	 * Requirement arrows and fabrication arrows get separate colours and separate paints.
	 */
	private int reqArrowColour						= 0xFF000000;
	private int buildArrowColour					= 0xFFFF0000;
	
	/**
	 * Text size in dp for the name line; the cost and effects lines use 0.75 of it. initTextPaint
	 * converts it to pixels.
	 */
	private float textSize							= 14;
	
	/**
	 * 0 lays out buildings, units and technologies by their build positions, 1 by their unit
	 * positions, and 2 only technologies by tech positions. Any other value leaves the grid empty.
	 */
	private int treeType							= 0;
	
	/**
	 * Holds the id of the cell under the last touch release, or null when that release landed in a
	 * gap or outside every cell. It is overwritten on each release.
	 */
	private Integer pediaId;
	
	/**
	 * getTable rebuilds these lists on every measure pass, and onDraw reads them.
	 */
	private ArrayList<Arrow> reqArrows;
	private ArrayList<Arrow> buildArrows;
	private Paint reqArrowPaint;
	private Paint buildArrowPaint;
	/**
	 * A triangle scaled by density whose tip points toward negative y from the origin. onDraw
	 * translates and rotates it to each arrow's start point.
	 */
	private Path arrowHead;
	
	/**
	 * A line segment in view pixels from (x1,y1) to (x2,y2). angle is the head rotation in degrees
	 * computed by makeArrow.
	 */
	private static class Arrow {
		public int x1;
		public int y1;
		public int x2;
		public int y2;
		public float angle;
	}
	
	/**
	 * One grid entry. Its size (w,h) is set by getCellTech or getCellBoU and its position (x,y) by
	 * adjustSizePos. Its paints are chosen by category and state. Its layouts are drawn top to
	 * bottom in array order: name, cost line, then effects if present. initial is neither set nor
	 * read here.
	 */
	private static class Cell {
		public Drawable icon;
		
		public int x;
		public int y;
		
		public int w;
		public int h;
		
		public Paint fg;
		public Paint bg;
		
		public Layout[] text 	= new Layout[0];
		public Integer id;
		public boolean initial;
	}
	
	/**
	 * Filled once by init. Keys are an ORed category, state and role code, as described at TEXT.
	 */
	private Map<Integer, Paint> paints = new HashMap<Integer, Paint>();
	/**
	 * Indexed [column][row] by the model's grid positions, and empty slots stay null. It starts
	 * empty, so findPediaId and onDraw do nothing before the first measure.
	 */
	private Cell[][] table 	= new Cell[0][0];
	
	/**
	 * Content size in pixels as computed by adjustSizePos; onMeasure then adds the outer margin.
	 */
	private int desiredWidth = 0;
	private int desiredHeight = 0;
	
	/**
	 * Get the id of the item of the cell that was clicked, should be called after the user clicks.
	 */
	public Integer getPediaId() {
		return pediaId;
	}
	
	/**
	 * 
	 * Get the tree type.
	 */
	public int getTreeType() {
		return treeType;
	}
	
	/**
	 * Select a different tree type.
	 * 
	 * @param treeType	Tree type to use.
	 */
	public void setTreeType(int treeType) {
		// Both calls are needed. requestLayout leads to onMeasure, which is where getTable
		// rebuilds the grid for the new type, and invalidate redraws it.
		this.treeType = treeType;
		requestLayout();
		invalidate();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Only the release is handled, so pediaId reflects where the finger lifted. It is assigned
    	// before super runs, so a click triggered by this same release already sees the new id.
    	if(event.getAction() == MotionEvent.ACTION_UP) {
    		pediaId = findPediaId(event.getX(), event.getY());
    	}
    	return super.onTouchEvent(event);
    }
	
	/**
	 * Scans every cell in column-major order and returns the first whose rectangle contains the
	 * point, edges included. Coordinates are view-local, as MotionEvent.getX/getY give them.
	 * Returns null for a point in a gap, in an empty slot, or when the table is empty.
	 */
	private Integer findPediaId(float xp, float yp) {
		for(int x = 0; x < table.length; x++) {
			for(int y = 0; y < table[x].length; y++) {
				if(table[x][y] == null) {
					continue;
				}
				if(table[x][y].x <= xp && table[x][y].x + table[x][y].w >= xp && table[x][y].y <= yp && table[x][y].y + table[x][y].h >= yp) {
					return table[x][y].id;
				}
			}
		}
		return null;
	}
	
	/**
	 * Constructor to be used when creating an instance programmatically.
	 * 
	 * @param context	Context to use.
	 */
	public TechTree(Context context) {
		// Uses the default colours, text size and treeType 0.
		super(context);
		this.context = (Activity)context;
		// The lists must exist before any measure pass, because getTable clears them.
		reqArrows = new ArrayList<Arrow>();
		buildArrows = new ArrayList<Arrow>();
		init();
	}

	/**
	 * Constructor to inflate from XML.
	 * 
	 * @param context	Context to use.
	 * @param attrs		Attribute set to get colours and text size
	 */
	public TechTree(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (Activity)context;
		reqArrows = new ArrayList<Arrow>();
		buildArrows = new ArrayList<Arrow>();
		
		// Each getColor, getFloat and getInt call falls back to the field's current value, so any
		// attribute the layout omits keeps its default.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TechTree, 0, 0);
		
		try {
			buildingAvailableTextColour			= a.getColor(R.styleable.TechTree_buildingAvailableTextColour, buildingAvailableTextColour);
			buildingAvailableForegroundColour	= a.getColor(R.styleable.TechTree_buildingAvailableForegroundColour, buildingAvailableForegroundColour);
			buildingAvailableBackgroundColour	= a.getColor(R.styleable.TechTree_buildingAvailableBackgroundColour, buildingAvailableBackgroundColour);
			buildingFutureTextColour			= a.getColor(R.styleable.TechTree_buildingFutureTextColour, buildingFutureTextColour);
			buildingFutureForegroundColour		= a.getColor(R.styleable.TechTree_buildingFutureForegroundColour, buildingFutureForegroundColour);
			buildingFutureBackgroundColour		= a.getColor(R.styleable.TechTree_buildingFutureBackgroundColour, buildingFutureBackgroundColour);
			
			troopAvailableTextColour			= a.getColor(R.styleable.TechTree_troopAvailableTextColour, troopAvailableTextColour);
			troopAvailableForegroundColour		= a.getColor(R.styleable.TechTree_troopAvailableForegroundColour, troopAvailableForegroundColour);
			troopAvailableBackgroundColour		= a.getColor(R.styleable.TechTree_troopAvailableBackgroundColour, troopAvailableBackgroundColour);
			troopFutureTextColour				= a.getColor(R.styleable.TechTree_troopFutureTextColour, troopFutureTextColour);
			troopFutureForegroundColour			= a.getColor(R.styleable.TechTree_troopFutureForegroundColour, troopFutureForegroundColour);
			troopFutureBackgroundColour			= a.getColor(R.styleable.TechTree_troopFutureBackgroundColour, troopFutureBackgroundColour);
			
			fighterAvailableTextColour			= a.getColor(R.styleable.TechTree_fighterAvailableTextColour, fighterAvailableTextColour);
			fighterAvailableForegroundColour	= a.getColor(R.styleable.TechTree_fighterAvailableForegroundColour, fighterAvailableForegroundColour);
			fighterAvailableBackgroundColour	= a.getColor(R.styleable.TechTree_fighterAvailableBackgroundColour, fighterAvailableBackgroundColour);
			fighterFutureTextColour				= a.getColor(R.styleable.TechTree_fighterFutureTextColour, fighterFutureTextColour);
			fighterFutureForegroundColour		= a.getColor(R.styleable.TechTree_fighterFutureForegroundColour, fighterFutureForegroundColour);
			fighterFutureBackgroundColour		= a.getColor(R.styleable.TechTree_fighterFutureBackgroundColour, fighterFutureBackgroundColour);
			
			shipAvailableTextColour				= a.getColor(R.styleable.TechTree_shipAvailableTextColour, shipAvailableTextColour);
			shipAvailableForegroundColour		= a.getColor(R.styleable.TechTree_shipAvailableForegroundColour, shipAvailableForegroundColour);
			shipAvailableBackgroundColour		= a.getColor(R.styleable.TechTree_shipAvailableBackgroundColour, shipAvailableBackgroundColour);
			shipFutureTextColour				= a.getColor(R.styleable.TechTree_shipFutureTextColour, shipFutureTextColour);
			shipFutureForegroundColour			= a.getColor(R.styleable.TechTree_shipFutureForegroundColour, shipFutureForegroundColour);
			shipFutureBackgroundColour			= a.getColor(R.styleable.TechTree_shipFutureBackgroundColour, shipFutureBackgroundColour);
			
			technologyResearchedTextColour		= a.getColor(R.styleable.TechTree_technologyResearchedTextColour, technologyResearchedTextColour);
			technologyResearchedForegroundColour= a.getColor(R.styleable.TechTree_technologyResearchedForegroundColour, technologyResearchedForegroundColour);
			technologyResearchedBackgroundColour= a.getColor(R.styleable.TechTree_technologyResearchedBackgroundColour, technologyResearchedBackgroundColour);
			technologyAvailableTextColour		= a.getColor(R.styleable.TechTree_technologyAvailableTextColour, technologyAvailableTextColour);
			technologyAvailableForegroundColour	= a.getColor(R.styleable.TechTree_technologyAvailableForegroundColour, technologyAvailableForegroundColour);
			technologyAvailableBackgroundColour	= a.getColor(R.styleable.TechTree_technologyAvailableBackgroundColour, technologyAvailableBackgroundColour);
			technologyResearchingTextColour		= a.getColor(R.styleable.TechTree_technologyResearchingTextColour, technologyResearchingTextColour);
			technologyResearchingForegroundColour= a.getColor(R.styleable.TechTree_technologyResearchingForegroundColour, technologyResearchingForegroundColour);
			technologyResearchingBackgroundColour= a.getColor(R.styleable.TechTree_technologyResearchingBackgroundColour, technologyResearchingBackgroundColour);
			technologyFutureTextColour			= a.getColor(R.styleable.TechTree_technologyFutureTextColour, technologyFutureTextColour);
			technologyFutureForegroundColour	= a.getColor(R.styleable.TechTree_technologyFutureForegroundColour, technologyFutureForegroundColour);
			technologyFutureBackgroundColour	= a.getColor(R.styleable.TechTree_technologyFutureBackgroundColour, technologyFutureBackgroundColour);
			
			reqArrowColour 			= a.getColor(R.styleable.TechTree_reqArrowColour, reqArrowColour);
			buildArrowColour		= a.getColor(R.styleable.TechTree_buildArrowColour, buildArrowColour);
			
			textSize 				= a.getFloat(R.styleable.TechTree_textSize, textSize);
			
			treeType				= a.getInt(R.styleable.TechTree_treeType, treeType);
		}
		finally {
			// Returns the TypedArray to the framework whether or not reading succeeded.
			a.recycle();
		}
		// Runs last so the paints use the colours and text size just read.
		init();
	}
	
	/**
	 * Converts the dp size with display metrics and truncates it to whole pixels. For example,
	 * 14dp at density 2.0 gives 28px, and 10.5dp (0.75 of 14) at density 1.5 gives 15.75,
	 * truncated to 15px.
	 */
	private TextPaint initTextPaint(int colour, float size) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(colour);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(
        		(int) TypedValue.applyDimension(
        				TypedValue.COMPLEX_UNIT_DIP, 
        				size, 
        				getResources().getDisplayMetrics()
        		)
        );
        
        return textPaint;
	}
	
	/**
	 * Outline paint with a 3px stroke for the cell border.
	 */
	private Paint initForegroundPaint(int colour) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(colour);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		return paint;
	}
	
	/**
	 * Fill paint for the cell background; onDraw draws it before the outline.
	 */
	private Paint initBackgroundPaint(int colour) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(colour);
		paint.setStyle(Style.FILL);
		return paint;
	}
	
	/**
	 * Builds every paint once. Each category gets TEXT (full size), TEXT2 (0.75 size), FORE and
	 * BACK for each of its states. This key set must cover every combination getCellTech and
	 * getCellBoU produce, otherwise paints.get returns null for that cell.
	 */
	private void init() {
		paints.put(BUILD | AVAIL | TEXT,  		TechTree.this.initTextPaint(buildingAvailableTextColour, textSize));
		paints.put(BUILD | AVAIL | TEXT2,  		TechTree.this.initTextPaint(buildingAvailableTextColour, textSize * 0.75f));
		paints.put(BUILD | AVAIL | FORE, 		TechTree.this.initForegroundPaint(buildingAvailableForegroundColour));
		paints.put(BUILD | AVAIL | BACK, 		TechTree.this.initBackgroundPaint(buildingAvailableBackgroundColour));
		paints.put(BUILD | FUTUR | TEXT, 		TechTree.this.initTextPaint(buildingFutureTextColour, textSize));
		paints.put(BUILD | FUTUR | TEXT2, 		TechTree.this.initTextPaint(buildingFutureTextColour, textSize * 0.75f));
		paints.put(BUILD | FUTUR | FORE, 		TechTree.this.initForegroundPaint(buildingFutureForegroundColour));
		paints.put(BUILD | FUTUR | BACK, 		TechTree.this.initBackgroundPaint(buildingFutureBackgroundColour));
		
		paints.put(TROOP | AVAIL | TEXT,  		TechTree.this.initTextPaint(troopAvailableTextColour, textSize));
		paints.put(TROOP | AVAIL | TEXT2,  		TechTree.this.initTextPaint(troopAvailableTextColour, textSize * 0.75f));
		paints.put(TROOP | AVAIL | FORE, 		TechTree.this.initForegroundPaint(troopAvailableForegroundColour));
		paints.put(TROOP | AVAIL | BACK, 		TechTree.this.initBackgroundPaint(troopAvailableBackgroundColour));
		paints.put(TROOP | FUTUR | TEXT, 		TechTree.this.initTextPaint(troopFutureTextColour, textSize));
		paints.put(TROOP | FUTUR | TEXT2, 		TechTree.this.initTextPaint(troopFutureTextColour, textSize * 0.75f));
		paints.put(TROOP | FUTUR | FORE, 		TechTree.this.initForegroundPaint(troopFutureForegroundColour));
		paints.put(TROOP | FUTUR | BACK, 		TechTree.this.initBackgroundPaint(troopFutureBackgroundColour));
		
		paints.put(FIGHT | AVAIL | TEXT,  		TechTree.this.initTextPaint(fighterAvailableTextColour, textSize));
		paints.put(FIGHT | AVAIL | TEXT2,  		TechTree.this.initTextPaint(fighterAvailableTextColour, textSize * 0.75f));
		paints.put(FIGHT | AVAIL | FORE, 		TechTree.this.initForegroundPaint(fighterAvailableForegroundColour));
		paints.put(FIGHT | AVAIL | BACK, 		TechTree.this.initBackgroundPaint(fighterAvailableBackgroundColour));
		paints.put(FIGHT | FUTUR | TEXT, 		TechTree.this.initTextPaint(fighterFutureTextColour, textSize));
		paints.put(FIGHT | FUTUR | TEXT2, 		TechTree.this.initTextPaint(fighterFutureTextColour, textSize * 0.75f));
		paints.put(FIGHT | FUTUR | FORE, 		TechTree.this.initForegroundPaint(fighterFutureForegroundColour));
		paints.put(FIGHT | FUTUR | BACK, 		TechTree.this.initBackgroundPaint(fighterFutureBackgroundColour));
		
		paints.put(SHIP | AVAIL | TEXT,  		TechTree.this.initTextPaint(shipAvailableTextColour, textSize));
		paints.put(SHIP | AVAIL | TEXT2,  		TechTree.this.initTextPaint(shipAvailableTextColour, textSize * 0.75f));
		paints.put(SHIP | AVAIL | FORE, 		TechTree.this.initForegroundPaint(shipAvailableForegroundColour));
		paints.put(SHIP | AVAIL | BACK, 		TechTree.this.initBackgroundPaint(shipAvailableBackgroundColour));
		paints.put(SHIP | FUTUR | TEXT, 		TechTree.this.initTextPaint(shipFutureTextColour, textSize));
		paints.put(SHIP | FUTUR | TEXT2, 		TechTree.this.initTextPaint(shipFutureTextColour, textSize * 0.75f));
		paints.put(SHIP | FUTUR | FORE, 		TechTree.this.initForegroundPaint(shipFutureForegroundColour));
		paints.put(SHIP | FUTUR | BACK, 		TechTree.this.initBackgroundPaint(shipFutureBackgroundColour));
		
		paints.put(TECH | DONE | TEXT,  		TechTree.this.initTextPaint(technologyResearchedTextColour, textSize));
		paints.put(TECH | DONE | TEXT2,  		TechTree.this.initTextPaint(technologyResearchedTextColour, textSize * 0.75f));
		paints.put(TECH | DONE | FORE, 			TechTree.this.initForegroundPaint(technologyResearchedForegroundColour));
		paints.put(TECH | DONE | BACK, 			TechTree.this.initBackgroundPaint(technologyResearchedBackgroundColour));
		paints.put(TECH | AVAIL | TEXT, 		TechTree.this.initTextPaint(technologyAvailableTextColour, textSize));
		paints.put(TECH | AVAIL | TEXT2, 		TechTree.this.initTextPaint(technologyAvailableTextColour, textSize * 0.75f));
		paints.put(TECH | AVAIL | FORE, 		TechTree.this.initForegroundPaint(technologyAvailableForegroundColour));
		paints.put(TECH | AVAIL | BACK, 		TechTree.this.initBackgroundPaint(technologyAvailableBackgroundColour));
		paints.put(TECH | CURR | TEXT,  		TechTree.this.initTextPaint(technologyResearchingTextColour, textSize));
		paints.put(TECH | CURR | TEXT2,  		TechTree.this.initTextPaint(technologyResearchingTextColour, textSize * 0.75f));
		paints.put(TECH | CURR | FORE, 			TechTree.this.initForegroundPaint(technologyResearchingForegroundColour));
		paints.put(TECH | CURR | BACK, 			TechTree.this.initBackgroundPaint(technologyResearchingBackgroundColour));
		paints.put(TECH | FUTUR | TEXT,  		TechTree.this.initTextPaint(technologyFutureTextColour, textSize));
		paints.put(TECH | FUTUR | TEXT2,  		TechTree.this.initTextPaint(technologyFutureTextColour, textSize * 0.75f));
		paints.put(TECH | FUTUR | FORE, 		TechTree.this.initForegroundPaint(technologyFutureForegroundColour));
		paints.put(TECH | FUTUR | BACK, 		TechTree.this.initBackgroundPaint(technologyFutureBackgroundColour));
		
		// Arrow paints draw 5px lines. FILL_AND_STROKE also fills the arrowhead path.
		reqArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		reqArrowPaint.setColor(reqArrowColour);
		reqArrowPaint.setStyle(Style.FILL_AND_STROKE);
		reqArrowPaint.setStrokeWidth(5);
		
		buildArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		buildArrowPaint.setColor(buildArrowColour);
		buildArrowPaint.setStyle(Style.FILL_AND_STROKE);
		buildArrowPaint.setStrokeWidth(5);
		
		// Head vertices in pixels: at density 2.0 the tip is (0,-12) and the base corners are
		// (8,8) and (-8,8).
		float density = getResources().getDisplayMetrics().density;
		arrowHead = new Path();
		arrowHead.moveTo(0, -6 * density);
		arrowHead.lineTo(4 * density, 4 * density);
		arrowHead.lineTo(-4 * density, 4 * density);
		arrowHead.lineTo(0, -6 * density);
		arrowHead.close();
	}
	
	/**
	 * Rebuilds table and both arrow lists from the shared model. The three branches repeat one
	 * pattern with different position getters. First they find the largest x and y to size the
	 * grid, then place a cell for each positioned item that passes the race check, then fix sizes
	 * and positions with adjustSizePos, and finally create arrows. Arrows must come after
	 * adjustSizePos because makeArrow reads final pixel coordinates from the cells.
	 */
	private void getTable() {
		float density = getResources().getDisplayMetrics().density;
		// Cleared first so that an early return leaves an empty grid, no size and no arrows, rather
		// than those of the previous layout.
		table = new Cell[0][0];
		desiredWidth = 0;
		desiredHeight = 0;
		reqArrows.clear();
		buildArrows.clear();
		// There is nothing to show when playerIndex points past the end of the player list.
		// Without a game there is no player: the cells show no state, and items bound to a race
		// are left out.
		if(Common.game != null && Common.game.getPlayers().size() <= Common.playerIndex) {
			return;
		}
		Player player = Common.game == null ? null : Common.game.getPlayers().get(Common.playerIndex);
		Race race = player == null ? null : player.getRace();
		if(treeType == 0) {
			// Items at position -1 never raise the maximum, since it starts at 0. The grid is
			// max+1 in each direction, e.g. a largest x of 4 and y of 2 gives 5 columns by 3 rows.
			int width = 0;
			int height = 0;
			for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
				width = Math.max(width, bou.getxPosBuild());
				height = Math.max(height, bou.getyPosBuild());
			}
			for(Technology tech : Common.universe.getTechnologies()) {
				width = Math.max(width, tech.getxPosBuild());
				height = Math.max(height, tech.getyPosBuild());
			}
			table = new Cell[width + 1][height + 1];
			for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
				// A -1 in either coordinate means the item is not placed in this tree, and items
				// failing checkRace for the player's race are skipped too. If two items share a
				// slot the later one overwrites it, and since technologies are placed after
				// buildings and units, a technology takes the slot.
				if(bou.getxPosBuild() == -1 || bou.getyPosBuild() == -1) {
					continue;
				}
				if(!bou.getRequirements().checkRace(race)) {
					continue;
				}
				table[bou.getxPosBuild()][bou.getyPosBuild()] = getCellBoU(bou, density);
			}
			for(Technology tech : Common.universe.getTechnologies()) {
				if(tech.getxPosBuild() == -1 || tech.getyPosBuild() == -1) {
					continue;
				}
				if(!tech.getRequirements().checkRace(race)) {
					continue;
				}
				table[tech.getxPosBuild()][tech.getyPosBuild()] = getCellTech(density, player, tech);
			}
			// Must run before the arrow loops, which read the final cell rectangles.
			adjustSizePos(density);
			// add arrows
			for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
				if(bou.getxPosBuild() == -1 || bou.getyPosBuild() == -1) {
					continue;
				}
				if(!bou.getRequirements().checkRace(race)) {
					continue;
				}
				int x = bou.getxPosBuild();
				int y = bou.getyPosBuild();
				// Requirement arrows start at the dependent item and end at each building or
				// technology it requires. They use the same -1 and race filters as cell placement,
				// so both ends refer to slots that were filled.
				for(Building b : bou.getRequirements().getBuildings()) {
					if(b.getxPosBuild() == -1 || b.getyPosBuild() == -1) {
						continue;
					}
					if(!b.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = b.getxPosBuild();
					int yd = b.getyPosBuild();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
				for(Technology t : bou.getRequirements().getTechnologies()) {
					if(t.getxPosBuild() == -1 || t.getyPosBuild() == -1) {
						continue;
					}
					if(!t.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = t.getxPosBuild();
					int yd = t.getyPosBuild();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
				// Fabrication arrows run the other way, from the produced unit to the item that
				// fabricates it.
				for(Unit u : bou.getFabrication()) {
					if(u.getxPosBuild() == -1 || u.getyPosBuild() == -1) {
						continue;
					}
					if(!u.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = u.getxPosBuild();
					int yd = u.getyPosBuild();
					buildArrows.add(makeArrow(xd, yd, x, y));
				}
			}
			// In this tree, technologies get requirement arrows only to required buildings.
			// Technology-to-technology requirements are drawn only when treeType is 2.
			for(Technology tech : Common.universe.getTechnologies()) {
				if(tech.getxPosBuild() == -1 || tech.getyPosBuild() == -1) {
					continue;
				}
				if(!tech.getRequirements().checkRace(race)) {
					continue;
				}
				int x = tech.getxPosBuild();
				int y = tech.getyPosBuild();
				for(Building b : tech.getRequirements().getBuildings()) {
					if(b.getxPosBuild() == -1 || b.getyPosBuild() == -1) {
						continue;
					}
					if(!b.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = b.getxPosBuild();
					int yd = b.getyPosBuild();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
			}
		}
		else if(treeType == 1) {
			// Same steps as tree 0, using the unit-tree positions xPosUnit and yPosUnit.
			int width = 0;
			int height = 0;
			for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
				width = Math.max(width, bou.getxPosUnit());
				height = Math.max(height, bou.getyPosUnit());
			}
			for(Technology tech : Common.universe.getTechnologies()) {
				width = Math.max(width, tech.getxPosUnit());
				height = Math.max(height, tech.getyPosUnit());
			}
			table = new Cell[width + 1][height + 1];
			for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
				if(bou.getxPosUnit() == -1 || bou.getyPosUnit() == -1) {
					continue;
				}
				if(!bou.getRequirements().checkRace(race)) {
					continue;
				}
				table[bou.getxPosUnit()][bou.getyPosUnit()] = getCellBoU(bou, density);
			}
			for(Technology tech : Common.universe.getTechnologies()) {
				if(tech.getxPosUnit() == -1 || tech.getyPosUnit() == -1) {
					continue;
				}
				if(!tech.getRequirements().checkRace(race)) {
					continue;
				}
				table[tech.getxPosUnit()][tech.getyPosUnit()] = getCellTech(density, player, tech);
			}
			adjustSizePos(density);
			// add arrows
			for(BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
				if(bou.getxPosUnit() == -1 || bou.getyPosUnit() == -1) {
					continue;
				}
				if(!bou.getRequirements().checkRace(race)) {
					continue;
				}
				int x = bou.getxPosUnit();
				int y = bou.getyPosUnit();
				for(Building b : bou.getRequirements().getBuildings()) {
					if(b.getxPosUnit() == -1 || b.getyPosUnit() == -1) {
						continue;
					}
					if(!b.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = b.getxPosUnit();
					int yd = b.getyPosUnit();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
				for(Technology t : bou.getRequirements().getTechnologies()) {
					if(t.getxPosUnit() == -1 || t.getyPosUnit() == -1) {
						continue;
					}
					if(!t.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = t.getxPosUnit();
					int yd = t.getyPosUnit();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
				for(Unit u : bou.getFabrication()) {
					if(u.getxPosUnit() == -1 || u.getyPosUnit() == -1) {
						continue;
					}
					if(!u.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = u.getxPosUnit();
					int yd = u.getyPosUnit();
					buildArrows.add(makeArrow(xd, yd, x, y));
				}
			}
			for(Technology tech : Common.universe.getTechnologies()) {
				if(tech.getxPosUnit() == -1 || tech.getyPosUnit() == -1) {
					continue;
				}
				if(!tech.getRequirements().checkRace(race)) {
					continue;
				}
				int x = tech.getxPosUnit();
				int y = tech.getyPosUnit();
				for(Building b : tech.getRequirements().getBuildings()) {
					if(b.getxPosUnit() == -1 || b.getyPosUnit() == -1) {
						continue;
					}
					if(!b.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = b.getxPosUnit();
					int yd = b.getyPosUnit();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
			}
		}
		else if(treeType == 2) {
			// Technologies only. Each arrow links a technology to a technology it requires.
			int width = 0;
			int height = 0;
			for(Technology tech : Common.universe.getTechnologies()) {
				width = Math.max(width, tech.getxPosTech());
				height = Math.max(height, tech.getyPosTech());
			}
			table = new Cell[width + 1][height + 1];
			for(Technology tech : Common.universe.getTechnologies()) {
				if(tech.getxPosTech() == -1 || tech.getyPosTech() == -1) {
					continue;
				}
				if(!tech.getRequirements().checkRace(race)) {
					continue;
				}
				table[tech.getxPosTech()][tech.getyPosTech()] = getCellTech(density, player, tech);
			}
			adjustSizePos(density);
			// add arrows
			for(Technology tech : Common.universe.getTechnologies()) {
				if(tech.getxPosTech() == -1 || tech.getyPosTech() == -1) {
					continue;
				}
				if(!tech.getRequirements().checkRace(race)) {
					continue;
				}
				int x = tech.getxPosTech();
				int y = tech.getyPosTech();
				for(Technology t : tech.getRequirements().getTechnologies()) {
					if(t.getxPosTech() == -1 || t.getyPosTech() == -1) {
						continue;
					}
					if(!t.getRequirements().checkRace(race)) {
						continue;
					}
					int xd = t.getxPosTech();
					int yd = t.getyPosTech();
					reqArrows.add(makeArrow(x, y, xd, yd));
				}
			}
		}
	}
	
	/**
	 * Makes the grid regular. Every cell in a column takes that column's widest width, and every
	 * cell in a row takes that row's tallest height. Columns and rows are then placed left to
	 * right and top to bottom with GAP dp between them. A column or row with no cells gets size 0
	 * but still its gap. Reads table[0], so it needs at least one column; getTable always sizes
	 * the grid at least 1x1 before calling it.
	 */
	private void adjustSizePos(float density) {
		int[] nWidths = new int[table.length];
		int[] nHeights = new int[table[0].length];
		int[] nPosXs = new int[table.length];
		int[] nPosYs = new int[table[0].length];
		for(int x = 0; x < table.length; x++) {
			int nw = 0;
			for(int y = 0; y < table[x].length; y++) {
				if(table[x][y] == null) {
					continue;
				}
				nw = Math.max(nw, table[x][y].w);
			}
			nWidths[x] = nw;
			for(int y = 0; y < table[x].length; y++) {
				if(table[x][y] == null) {
					continue;
				}
				table[x][y].w = nWidths[x];
			}
		}
		for(int y = 0; y < table[0].length; y++) {
			int nh = 0;
			for(int x = 0; x < table.length; x++) {
				if(table[x][y] == null) {
					continue;
				}
				nh = Math.max(nh, table[x][y].h);
			}
			nHeights[y] = nh;
			for(int x = 0; x < table.length; x++) {
				if(table[x][y] == null) {
					continue;
				}
				table[x][y].h = nHeights[y];
			}
		}
		for(int x = 0; x < table.length; x++) {
			if(x == 0) {
				nPosXs[x] = 0;
			}
			else {
				// Running offset. For example, at density 2 the gap is 80px; column widths 100, 0
				// and 120 give x positions 0, 180 and 260.
				nPosXs[x] = nPosXs[x - 1] + nWidths[x - 1] + Math.round(GAP * density);
			}
		}
		for(int y = 0; y < table[0].length; y++) {
			if(y == 0) {
				nPosYs[y] = 0;
			}
			else {
				nPosYs[y] = nPosYs[y - 1] + nHeights[y - 1] + Math.round(GAP * density);
			}
		}
		for(int x = 0; x < table.length; x++) {
			for(int y = 0; y < table[x].length; y++) {
				if(table[x][y] == null) {
					continue;
				}
				table[x][y].x = nPosXs[x];
				table[x][y].y = nPosYs[y];
			}
		}
		// Right edge of the last column and bottom of the last row: the content size without any
		// outer margin. In the example above the width is 260+120=380.
		desiredWidth = nPosXs[nPosXs.length - 1] + nWidths[nWidths.length - 1];
		desiredHeight = nPosYs[nPosYs.length - 1] + nHeights[nHeights.length - 1];
	}
	
	/**
	 * Builds a technology cell. The state is checked in order: researched, then in current
	 * research, then available, else future; without a player it is future. A researched technology therefore always shows as
	 * DONE even if it is also in another list. The icon is looked up as a drawable named from the
	 * icon id plus "_medium" in the app's package.
	 */
	private Cell getCellTech(float density, Player player, Technology tech) {
		Cell cell = new Cell();
		
		int build = TECH;
		if(player == null) {
			build |= FUTUR;
		}
		else if(player.getTechnologies().contains(tech)) {
			build |= DONE;
		}
		else if(player.getCurrentResearch().contains(tech)) {
			build |= CURR;
		}
		else if(Common.game.getAvailableTechs(player).contains(tech)) {
			build |= AVAIL;
		}
		else {
			build |= FUTUR;
		}
		
		cell.fg = paints.get(build | FORE);
		cell.bg = paints.get(build | BACK);
		
		float textWidth = 0;
		float textHeight = 0;
		
		// The effects line exists only when its string is non-empty. The resulting array length of
		// 2 or 3 drives both the padding count in the height formula and the drawing loop in
		// onDraw.
		String sEffects = StringMaker.makeEffectsString(tech);
		if(sEffects.isEmpty()) {
			cell.text = new Layout[2];
		}
		else {
			cell.text = new Layout[3];
			
			// A width of Integer.MAX_VALUE means lines wrap only at explicit breaks. Width is
			// measured with getLineMax(0), which covers the first line only.
			cell.text[2] = new StaticLayout(
					StringUtils.process(context, sEffects), 
					(TextPaint) paints.get(build | TEXT2),
					Integer.MAX_VALUE,
					Alignment.ALIGN_NORMAL, 
					1.0f,
					0.0f,
					false
			);
			// Effects are measured first, so the totals start from them; the name and cost lines
			// are then added with max for width and += for height.
			textWidth = cell.text[2].getLineMax(0);
			textHeight = cell.text[2].getHeight();
		}
		
		cell.text[0] = new StaticLayout(
				tech.getName().getValue(), 
				(TextPaint) paints.get(build | TEXT),
				Integer.MAX_VALUE,
				Alignment.ALIGN_NORMAL, 
				1.0f,
				0.0f,
				false
		);
        
		textWidth = Math.max(textWidth, cell.text[0].getLineMax(0));
		textHeight += cell.text[0].getHeight();
		
		StringBuilder sb = new StringBuilder();
		// The cost line starts with the era string resource and the era number, and makeCostString
		// appends the cost to the same builder.
		sb.append(this.context.getString(R.string.era1));
		sb.append(" ");
		sb.append(Integer.toString(tech.getEra()));
		sb.append(".   ");
		StringMaker.makeCostString(tech.getCost(), null, sb);
		cell.text[1] = new StaticLayout(
				StringUtils.process(context, sb.toString()), 
				(TextPaint) paints.get(build | TEXT2),
				Integer.MAX_VALUE,
				Alignment.ALIGN_NORMAL, 
				1.0f,
				0.0f,
				false
		);
		textWidth = Math.max(textWidth, cell.text[1].getLineMax(0));
		textHeight += cell.text[1].getHeight();

		// load icon
		cell.icon = this.getResources()
			.getDrawable(
				this.getResources()
					.getIdentifier(
							"@drawable/" + tech.getIconId() + "_medium", 
							"drawable", 
							this.getContext().getPackageName()
					)
		);
		
		// findPediaId returns this id when the cell is touched. The width below adds three
		// paddings (left, between icon and text, right) to the icon width and the widest first
		// line.
		cell.id = tech.getId();	
		
		// 5dp margins
		cell.w = Math.round(CELL_PADDING * 3 * density + cell.icon.getIntrinsicWidth() + textWidth);
		// Height is the larger of two values. One is the text column: one padding above each
		// layout plus one below the last. The other is the icon with padding above and below. E.g.
		// at density 2 with three layouts totalling 60px and a 48px icon: max(5*4*2+60=100,
		// 2*5*2+48=68) = 100.
		cell.h = Math.round(Math.max(CELL_PADDING * (cell.text.length + 1) * density + textHeight, 2 * CELL_PADDING * density + cell.icon.getIntrinsicHeight()));
		return cell;
	}
	
	/**
	 * Same scheme as getCellTech, but for buildings and units. The category comes from isBuilding,
	 * then isShip, then isFighter, else troop. The state is AVAIL when the requirements check
	 * passes for the current player on one of its planets, otherwise FUTUR. The cost line carries
	 * no era prefix.
	 */
	private Cell getCellBoU(BuildingOrUnit bou, float density) {
		Cell cell = new Cell();

		int build;
		if(bou.isBuilding()) {
			build = BUILD;
		}
		else if(bou.asUnit().isShip()) {
			build = SHIP;
		}
		else if(bou.asUnit().isFighter()) {
			build = FIGHT;
		}
		else {
			build = TROOP;
		}
		
		// Checked against the player at Common.playerIndex, which getTable has already
		// bounds-checked, on each of its planets, as building requirements need one; without a
		// game nothing is available.
		boolean avail = false;
		if(Common.game != null) {
			Player player = Common.game.getPlayers().get(Common.playerIndex);
			for(Planet planet : player.getPlanets()) {
				avail = avail || bou.getRequirements().check(planet, player);
			}
		}
		if(avail) {
			build |= AVAIL;
		}
		else {
			build |= FUTUR;
		}
		
		cell.fg = paints.get(build | FORE);
		cell.bg = paints.get(build | BACK);
		
		float textWidth = 0;
		float textHeight = 0;
		
		// Same layout order and measuring as getCellTech: effects are optional and measured first.
		String sEffects = StringMaker.makeEffectsString(bou);
		if(sEffects.isEmpty()) {
			cell.text = new Layout[2];
		}
		else {
			cell.text = new Layout[3];
			
			cell.text[2] = new StaticLayout(
					StringUtils.process(context, sEffects), 
					(TextPaint) paints.get(build | TEXT2),
					Integer.MAX_VALUE,
					Alignment.ALIGN_NORMAL, 
					1.0f,
					0.0f,
					false
			);
			textWidth = cell.text[2].getLineMax(0);
			textHeight = cell.text[2].getHeight();
		}
		
		cell.text[0] = new StaticLayout(
				bou.getName().getValue(), 
				(TextPaint) paints.get(build | TEXT),
				Integer.MAX_VALUE,
				Alignment.ALIGN_NORMAL, 
				1.0f,
				0.0f,
				false
		);
        
		textWidth = Math.max(textWidth, cell.text[0].getLineMax(0));
		textHeight += cell.text[0].getHeight();
		
		StringBuilder sb = new StringBuilder();
		// Only the cost string goes on this line.
		StringMaker.makeCostString(bou.getCost(), null, sb);
		cell.text[1] = new StaticLayout(
				StringUtils.process(context, sb.toString()), 
				(TextPaint) paints.get(build | TEXT2),
				Integer.MAX_VALUE,
				Alignment.ALIGN_NORMAL, 
				1.0f,
				0.0f,
				false
		);
		textWidth = Math.max(textWidth, cell.text[1].getLineMax(0));
		textHeight += cell.text[1].getHeight();

		// load icon
		cell.icon = this.getResources()
			.getDrawable(
				this.getResources()
					.getIdentifier(
							"@drawable/" + bou.getIconId() + "_medium", 
							"drawable", 
							this.getContext().getPackageName()
					)
		);
		
		cell.id = bou.getId();	
		
		// 5dp margins
		cell.w = Math.round(CELL_PADDING * 3 * density + cell.icon.getIntrinsicWidth() + textWidth);
		// Same sizing rule as getCellTech: the text column or the padded icon, whichever is
		// taller.
		cell.h = Math.round(Math.max(CELL_PADDING * (cell.text.length + 1) * density + textHeight, 2 * CELL_PADDING * density + cell.icon.getIntrinsicHeight()));
		return cell;
	}
	
	/**
	 * Converts two grid slots into pixel endpoints, choosing the side or corner of each cell that
	 * faces the other by comparing columns and rows. For example, a source to the right of and
	 * below its target joins the source's top-left corner to the target's bottom-right corner.
	 * Cells in the same row join the vertical midpoints of their facing edges. Both slots must
	 * hold cells, and adjustSizePos must already have run.
	 */
	private Arrow makeArrow(int x1, int y1, int x2, int y2) {
		Arrow a = new Arrow();
		if(x1 > x2) {
			// arrow coming from the right
			if(y1 > y2) {
				a.x1 = table[x1][y1].x;
				a.y1 = table[x1][y1].y;
				a.x2 = table[x2][y2].x + table[x2][y2].w;
				a.y2 = table[x2][y2].y + table[x2][y2].h;
			}
			else if(y1 < y2) {
				a.x1 = table[x1][y1].x;
				a.y1 = table[x1][y1].y + table[x1][y1].h;
				a.x2 = table[x2][y2].x + table[x2][y2].w;
				a.y2 = table[x2][y2].y;
			}
			else {
				a.x1 = table[x1][y1].x;
				a.y1 = table[x1][y1].y + table[x1][y1].h/2;
				a.x2 = table[x2][y2].x + table[x2][y2].w;
				a.y2 = table[x2][y2].y + table[x2][y2].h/2;
			}
		}
		else if(x1 < x2) {
			// arrow coming from the left
			if(y1 > y2) {
				a.x1 = table[x1][y1].x + table[x1][y1].w;
				a.y1 = table[x1][y1].y;
				a.x2 = table[x2][y2].x;
				a.y2 = table[x2][y2].y + table[x2][y2].h;
			}
			else if(y1 < y2) {
				a.x1 = table[x1][y1].x + table[x1][y1].w;
				a.y1 = table[x1][y1].y + table[x1][y1].h;
				a.x2 = table[x2][y2].x;
				a.y2 = table[x2][y2].y;
			}
			else {
				a.x1 = table[x1][y1].x + table[x1][y1].w;
				a.y1 = table[x1][y1].y + table[x1][y1].h/2;
				a.x2 = table[x2][y2].x;
				a.y2 = table[x2][y2].y + table[x2][y2].h/2;
			}
		}
		else {
			// x1 == x2
			// vertical lines
			if(y1 > y2) {
				a.x1 = table[x1][y1].x + table[x1][y1].w/2;
				a.y1 = table[x1][y1].y;
				a.x2 = table[x2][y2].x + table[x2][y2].w/2;
				a.y2 = table[x2][y2].y + table[x2][y2].h;
			}
			else if(y1 < y2) {
				a.x1 = table[x1][y1].x + table[x1][y1].w/2;
				a.y1 = table[x1][y1].y + table[x1][y1].h;
				a.x2 = table[x2][y2].x + table[x2][y2].w/2;
				a.y2 = table[x2][y2].y;
			}
			else {
				a.x1 = table[x1][y1].x + table[x1][y1].w/2;
				a.y1 = table[x1][y1].y + table[x1][y1].h/2;
				a.x2 = table[x2][y2].x + table[x2][y2].w/2;
				a.y2 = table[x2][y2].y + table[x2][y2].h/2;
			}
		}
		// atan2 gives the segment direction in degrees from +x, and 90 is subtracted. For a
		// segment pointing right the angle is -90, which turns the path's upward tip to point
		// left, away from (x2,y2). onDraw places the head at (x1,y1).
		a.angle = (float)(Math.atan2((double)(a.y2 - a.y1), (double)(a.x2 - a.x1)) * 180d / Math.PI) - 90;
		return a;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The grid is rebuilt on every measure pass, so model changes show up after requestLayout.
		getTable();
		
		// Adds 2*GAP dp to the content size. Cells are drawn from (0,0), so all of this extra
		// space lies to the right and below.
		desiredWidth += Math.round(getResources().getDisplayMetrics().density * 2 * GAP);
		desiredHeight += Math.round(getResources().getDisplayMetrics().density * 2 * GAP);
		
	    // EXACTLY takes the parent's size, AT_MOST caps the desired size at it, and UNSPECIFIED
	    // (as inside a scrolling container) uses the desired size unchanged.
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    int width;
	    int height;

	    //Measure Width
	    if (widthMode == MeasureSpec.EXACTLY) {
	        //Must be this size
	        width = widthSize;
	    } else if (widthMode == MeasureSpec.AT_MOST) {
	        //Can't be bigger than...
	        width = Math.min(desiredWidth, widthSize);
	    } else {
	        //Be whatever you want
	        width = desiredWidth;
	    }

	    //Measure Height
	    if (heightMode == MeasureSpec.EXACTLY) {
	        //Must be this size
	        height = heightSize;
	    } else if (heightMode == MeasureSpec.AT_MOST) {
	        //Can't be bigger than...
	        height = Math.min(desiredHeight, heightSize);
	    } else {
	        //Be whatever you want
	        height = desiredHeight;
	    }

	    //MUST CALL THIS
	    setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// For each cell: fill, then outline on the same rectangle, then the icon at its intrinsic
		// size inset by the padding, then the text layouts stacked to the right of the icon.
		float density = getResources().getDisplayMetrics().density;
		
		for(int x = 0; x < table.length; x++) {
			for(int y = 0; y < table[x].length; y++) {
				if(table[x][y] == null) {
					continue;
				}
				// The background is drawn first so the outline stays visible on top of it.
				canvas.drawRect(table[x][y].x, table[x][y].y, table[x][y].x + table[x][y].w, table[x][y].y + table[x][y].h, table[x][y].bg);
				canvas.drawRect(table[x][y].x, table[x][y].y, table[x][y].x + table[x][y].w, table[x][y].y + table[x][y].h, table[x][y].fg);
				
				table[x][y].icon.setBounds(
						Math.round(table[x][y].x + CELL_PADDING * density), 
						Math.round(table[x][y].y + CELL_PADDING * density), 
						Math.round(table[x][y].x + CELL_PADDING * density + table[x][y].icon.getIntrinsicWidth()), 
						Math.round(table[x][y].y + CELL_PADDING * density + table[x][y].icon.getIntrinsicHeight())
				);
				table[x][y].icon.draw(canvas);
				
				// The text column starts after the left padding, the icon and one more padding,
				// matching the width formula in getCellTech and getCellBoU.
				float offX = table[x][y].x + table[x][y].icon.getIntrinsicWidth() + CELL_PADDING * 2 * density;
				float offY = table[x][y].y + CELL_PADDING * density;
				for(Layout text : table[x][y].text) {
					// Each layout draws at its own origin, so the canvas is shifted and then
					// restored for each one. offY advances by the layout height plus one padding,
					// matching the height formula.
					canvas.save();
				    canvas.translate(offX, offY);
				    text.draw(canvas);
				    offY += text.getHeight() + CELL_PADDING * density;
				    canvas.restore();
				}
			}
		}
		
		// Each line is drawn first, then its head. Rotating about the start point and then
		// translating to it maps the head's origin onto (x1,y1), turned by angle.
		for(Arrow arrow : reqArrows) {
			canvas.drawLine(arrow.x1, arrow.y1, arrow.x2, arrow.y2, reqArrowPaint);
			canvas.save();
			canvas.rotate(arrow.angle, arrow.x1, arrow.y1);
			canvas.translate(arrow.x1, arrow.y1);
			canvas.drawPath(arrowHead, reqArrowPaint);
			canvas.restore();
		}
		
		// Fabrication arrows are drawn the same way with their own paint, after the requirement
		// arrows, so they lie on top where the two overlap.
		for(Arrow arrow : buildArrows) {
			canvas.drawLine(arrow.x1, arrow.y1, arrow.x2, arrow.y2, buildArrowPaint);
			canvas.save();
			canvas.rotate(arrow.angle, arrow.x1, arrow.y1);
			canvas.translate(arrow.x1, arrow.y1);
			canvas.drawPath(arrowHead, buildArrowPaint);
			canvas.restore();
		}
	}

}
