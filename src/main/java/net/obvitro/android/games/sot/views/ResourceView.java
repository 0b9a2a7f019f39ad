/*
 * Draws a panel of every resource in the universe, each with its small icon and the chosen
 * player's stored amount shortened by format. A tap toggles between a compact layout of wrapped
 * rows and a taller grid that also shows each resource's name. onMeasure works out the cell sizes,
 * column counts and both candidate heights (contHeight, expHeight) from the icon and text sizes.
 * onDraw then reuses the iconWidths, iconHeights, contMaxCell and grid fields that onMeasure
 * leaves behind. expand and contract flip the expanded flag under lock and then apply the stored
 * height, so a measure pass must have run first; setters rebuild the paints through init().
 */
package net.obvitro.android.games.sot.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import net.obvitro.android.games.sot.backend.R;
import net.obvitro.games.sot.model.Player;
import net.obvitro.utils.Common;

public class ResourceView extends View {

    /**
     * Ratio of the resource-name text size to the value text size; a 14 dip value size gives names
     * at 9.8 dip.
     */
    public static final float TEXT_SCALE = 0.70F;

    /**
     * Columns and rows of the expanded grid, set in onMeasure and used by onDraw to split the view
     * into equal cells.
     */
    private int gridWidth = 0;
    private int gridHeight = 0;

    private int foregroundColour1 = 0xFF000000;
    private int foregroundColour2 = 0xFF888888;
    private int backgroundColour = 0xFFCCCCCC;
    private int textColour = 0xFF000000;
    /**
     * Text size in dip; it is converted to pixels with the display metrics wherever it is applied.
     */
    private float textSize = 14;
    /**
     * Index into the game's player list whose storage is shown; an index past the end shows every
     * amount as 0.
     */
    private int playerIndex = 0;
    private Drawable openIcon;
    private Drawable closeIcon;
    private Paint fgpaint1;
    private Paint fgpaint2;
    private Paint bgpaint;
    private Paint textpaint;
    private Paint smalltextpaint;
    /**
     * Depth below the baseline of the lowest glyph in the sample text; it is subtracted when
     * placing baselines so descenders stay inside their cell.
     */
    private int textBottom = 0;
    private int smallTextBottom = 0;
    private Map<String,Drawable> icons;
    /**
     * Guards expanding, contracting and expanded, which both the click listener and the public
     * expand and contract read and change.
     */
    private Object lock=new Object();
    private boolean expanding = false;
    private boolean contracting = false;
    private boolean expanded = false;

    /**
     * Intrinsic icon sizes, indexed in the same order as the universe's resource ids and filled by
     * onMeasure.
     */
    private float[] iconWidths;
    private float[] iconHeights;
    /**
     * Cell pitch of the compact layout, computed in onMeasure and read by onDraw when wrapping
     * rows.
     */
    private float contMaxCellWidth;
    private float contMaxCellHeight;

    public int getTextColour() {
        return textColour;
    }

    public void setTextColour(int textColour) {
        this.textColour = textColour;
        // Paints copy the colour when they are built, so they are rebuilt here.
        init();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // The pixel text size and the textBottom offsets depend on this value, so init()
        // recomputes them; the cell sizes do too, so a new measure is requested.
        init();
        requestLayout();
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
        // Only the drawn amounts depend on the player, so a redraw is enough.
        invalidate();
    }

    public ResourceView(Context context) {
        super(context);
        // Empty until the first game-time measure; onDraw grows them with zeros if it runs before
        // that.
        iconWidths=new float[0];
        iconHeights=new float[0];
        contMaxCellWidth=0;
        contMaxCellHeight=0;
        init(null);
    }

    public ResourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconWidths=new float[0];
        iconHeights=new float[0];
        contMaxCellWidth=0;
        contMaxCellHeight=0;
        init(attrs);
    }

    /**
     * Attributes override the field defaults only when present. Common.universe must already be
     * set, because its resource ids are read here to load one icon per resource.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ResourceView, 0, 0);
            try {
                textSize = a.getFloat(R.styleable.ResourceView_textSize, textSize);
                textColour = a.getColor(R.styleable.ResourceView_textColour, textColour);
                playerIndex = a.getInteger(R.styleable.ResourceView_playerIndex, playerIndex);
                foregroundColour1 = a.getColor(R.styleable.ResourceView_foregroundColour1, foregroundColour1);
                foregroundColour2 = a.getColor(R.styleable.ResourceView_foregroundColour2, foregroundColour2);
                backgroundColour = a.getColor(R.styleable.ResourceView_backgroundColour, backgroundColour);
            } finally {
                a.recycle();
            }
        }
        openIcon = getContext().getResources().getDrawable(
                (getContext().getResources().getIdentifier("@drawable/icons_arrow_down_small", "drawable", getContext().getPackageName())));
        openIcon.setBounds(0, 0, openIcon.getIntrinsicWidth(), openIcon.getIntrinsicHeight());
        closeIcon = getContext().getResources().getDrawable(
                (getContext().getResources().getIdentifier("@drawable/icons_arrow_up_small", "drawable", getContext().getPackageName())));
        closeIcon.setBounds(0, 0, closeIcon.getIntrinsicWidth(), closeIcon.getIntrinsicHeight());
        icons = new HashMap<String, Drawable>();
        // Each resource id maps to the drawable named by its icon id plus "_small", so icons holds
        // one entry per id for onMeasure and onDraw to look up.
        for (String id : Common.universe.getResources().getAllIds()) {
            int res = getResources().getIdentifier("@drawable/" + Common.universe.getResources().getIconIds().get(id) + "_small",
                    "drawable", getContext().getPackageName());
            icons.put(id, getResources().getDrawable(res));
        }
        init();
    }

    /**
     * Recreates every paint from the current fields and registers the click listener again,
     * replacing any earlier one, so the paints never keep stale colours or sizes.
     */
    private void init() {
        textpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textpaint.setColor(textColour);
        textpaint.setStyle(Paint.Style.STROKE);
        textpaint.setTextAlign(Paint.Align.LEFT);
        textpaint.setTextSize(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,getResources().getDisplayMetrics()));
        smalltextpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        smalltextpaint.setColor(textColour);
        smalltextpaint.setStyle(Paint.Style.STROKE);
        smalltextpaint.setTextAlign(Paint.Align.LEFT);
        smalltextpaint.setTextSize(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,textSize*ResourceView.TEXT_SCALE,getResources().getDisplayMetrics()));
        fgpaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgpaint1.setColor(foregroundColour1);
        fgpaint1.setStyle(Paint.Style.STROKE);
        fgpaint1.setStrokeWidth(3);
        fgpaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgpaint2.setColor(foregroundColour2);
        fgpaint2.setStyle(Paint.Style.STROKE);
        fgpaint2.setStrokeWidth(3);
        bgpaint = new Paint();
        bgpaint.setColor(backgroundColour);
        bgpaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgpaint.setStrokeWidth(1);
        Rect r = new Rect();
        // The sample mixes capitals and descenders, so r.bottom gives the deepest descent for this
        // paint.
        textpaint.getTextBounds("AWipgj/",0,7,r);
        textBottom = r.bottom;
        smalltextpaint.getTextBounds("AWipgj/",0,7,r);
        smallTextBottom = r.bottom;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is reentrant, so expand and contract can take it again from inside this
                // block; a tap during a transition is ignored.
                synchronized (lock) {
                    if (expanded && !contracting) {
                        contract();
                    } else if (!expanded && !expanding) {
                        expand();
                    }
                }
            }
        });
        invalidate();
    }

    /**
     * The flags are set under lock before the height change is posted, so a second call in the
     * meantime returns early. runOnUiThread runs the action at once on the UI thread and queues it
     * otherwise, so expanding may be cleared before the new height is applied.
     */
    public void expand() {
        synchronized (lock) {
            if (expanding || contracting || expanded)
                return;
            expanding = true;
            expanded = true;
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // expHeight comes from the last onMeasure; setting the params again requests a
                // layout, and onMeasure then reports expHeight because expanded is true.
                getLayoutParams().height = Math.round(expHeight);
                ResourceView.this.setLayoutParams(getLayoutParams());
                invalidate();
            }
        });
        synchronized (lock) {
            expanding = false;
        }
    }

    /**
     * Mirrors expand: it clears expanded and applies contHeight, so the next measure picks the
     * compact height.
     */
    public void contract() {
        synchronized (lock) {
            if (expanding || contracting || !expanded)
                return;
            contracting = true;
            expanded = false;
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLayoutParams().height = Math.round(contHeight);
                ResourceView.this.setLayoutParams(getLayoutParams());
                invalidate();
            }
        });
        synchronized (lock) {
            contracting = false;
        }
    }

    private float getTextWidth(String numbers) {
        return textpaint.measureText(numbers);
    }

    /**
     * Width reserved for every value, measured on a sample as wide as typical format output, so
     * columns stay aligned as amounts change.
     */
    private float getTextWidth() {
        return getTextWidth("9.99M");
    }

    /**
     * Value text height in pixels, taken as the text size itself rather than from measured glyph
     * bounds.
     */
    private float getTextHeight() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
    }
    private float getSmallTextHeight() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,textSize*ResourceView.TEXT_SCALE , getResources().getDisplayMetrics());

    }

    /**
     * Sizes for both states, filled by onMeasure and read by the actions posted from expand and
     * contract.
     */
    int contWidth = 0;
    int contHeight = 0;
    int expWidth = 0;
    int expHeight = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a running game there is nothing to lay out, so default measuring is used and the
        // size fields keep their earlier values.
        if (Common.universe == null || Common.game == null || !Common.isRunning()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // width is determined by the parent view
        contWidth =  MeasureSpec.getSize(widthMeasureSpec);
        expWidth = contWidth;
        float density = getResources().getDisplayMetrics().density;
        // 5 dip of padding is folded into the reserved text width here; onDraw adds the matching
        // spacing separately.
        float textWidth = (getTextWidth() + 5*density);
        float textHeight = getTextHeight();
        iconWidths=new float[Common.universe.getResources().getAllIds().size()];
        iconHeights=new float[Common.universe.getResources().getAllIds().size()];
        for (int i=0;i<Common.universe.getResources().getAllIds().size();i++) {
            iconWidths[i]=icons.get(Common.universe.getResources().getAllIds().get(i)).getIntrinsicWidth();
            iconHeights[i]=icons.get(Common.universe.getResources().getAllIds().get(i)).getIntrinsicHeight();
        }
        float maxCellWidth=0;
        for (float w : iconWidths)
            maxCellWidth=Math.max(maxCellWidth,w);
        // Compact cells hold the icon, the text and 10 dip of gaps; expanded cells allow 20 dip.
        // Example at density 3 with 48 px icons, a 48 px arrow, 150 px text and a width of 1080:
        // textWidth is 165. Compact cells of 243 px give floor(1032/243)=4 columns, and expanded
        // cells of 273 px give 3.
        contMaxCellWidth=maxCellWidth+textWidth+10*density;
        float expMaxCellWidth=maxCellWidth+textWidth+20*density;
        float maxCellHeight=0;
        for (float h : iconHeights)
            maxCellHeight=Math.max(maxCellHeight,h);
        maxCellHeight=Math.max(maxCellHeight,textHeight);
        contMaxCellHeight=maxCellHeight + 10*density;
        // Expanded cells also stack the resource name under the icon, hence the small text height
        // and the larger margin.
        float expMaxCellHeight=maxCellHeight + 25*density + getSmallTextHeight();
        // At least one column, even where not one cell fits.
        int contMaxCols=Math.max(1,(int)Math.floor((contWidth - openIcon.getIntrinsicWidth()) / contMaxCellWidth));
        int expMaxCols=Math.max(1,(int)Math.floor((contWidth - openIcon.getIntrinsicWidth()) / expMaxCellWidth));
        // With 5 resources and 4 compact columns this is ceil(5/4)=2 rows.
        int contMaxRows=(int)Math.ceil(Common.universe.getResources().getAllIds().size()/(double)contMaxCols);
        contHeight = Math.round(contMaxRows * contMaxCellHeight);
        // The default grid takes as many columns as fit. The cases below replace it with a squarer
        // shape when enough columns fit: 4 resources with 3 fitting columns would be 3 by 2, but
        // become 2 by 2.
        gridWidth=expMaxCols;
        gridHeight=(int)Math.ceil(Common.universe.getResources().getAllIds().size()/(double)gridWidth);
        if (Common.universe.getResources().getAllIds().size()>0 && Common.universe.getResources().getAllIds().size()<=2 && expMaxCols>=Common.universe.getResources().getAllIds().size()) {
            gridWidth=Common.universe.getResources().getAllIds().size();
            gridHeight=1;
        } else if (Common.universe.getResources().getAllIds().size()>2 && Common.universe.getResources().getAllIds().size()<=4 && expMaxCols>=2) {
            gridWidth=2;
            gridHeight=2;
        } else if (Common.universe.getResources().getAllIds().size()>4 && Common.universe.getResources().getAllIds().size()<=6 && expMaxCols>=3) {
            gridWidth=3;
            gridHeight=2;
        } else if (Common.universe.getResources().getAllIds().size()>6 && Common.universe.getResources().getAllIds().size()<=9 && expMaxCols>=3) {
            gridWidth=3;
            gridHeight=3;
        } else if (Common.universe.getResources().getAllIds().size()>9 && Common.universe.getResources().getAllIds().size()<=12 && expMaxCols>=4) {
            gridWidth=4;
            gridHeight=3;
        } else if (Common.universe.getResources().getAllIds().size()>12 && Common.universe.getResources().getAllIds().size()<=16 && expMaxCols>=4) {
            gridWidth=4;
            gridHeight=4;
        } else if (Common.universe.getResources().getAllIds().size()>16 && expMaxCols>=5) {
            gridWidth=5;
            gridHeight=(int)Math.ceil(Common.universe.getResources().getAllIds().size()/(double)5);
        }
        expHeight = Math.round(gridHeight * expMaxCellHeight);
        // A contraction already in progress reports the compact size.
        int width = (expanded && !contracting) ? expWidth : contWidth;
        int height = (expanded && !contracting) ? expHeight : contHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Common.universe == null || Common.game == null || !Common.isRunning())
            return;
        float density = getResources().getDisplayMetrics().density;
        float textWidth = getTextWidth();
        float textHeight = getTextHeight();
        // The usable width excludes the toggle arrow so that cells never overlap it.
        float width = getWidth() - openIcon.getIntrinsicWidth();
        float height = getHeight();
        Player player = null;
        // player stays null when playerIndex is out of range, and the values then fall back to 0.
        if (Common.game.getPlayers().size() > playerIndex)
            player = Common.game.getPlayers().get(playerIndex);
        canvas.drawRect(0, 0, getWidth(), height, bgpaint);
        // Zero-filled arrays keep indexing by position valid if drawing happens before a game-time
        // measure; icons then get zero-sized bounds.
        if (iconWidths.length<Common.universe.getResources().getAllIds().size()) {
            iconWidths=new float[Common.universe.getResources().getAllIds().size()];
            for (int i=0;i<Common.universe.getResources().getAllIds().size();i++)
                iconWidths[i]=0;
        }
        if (iconHeights.length<Common.universe.getResources().getAllIds().size()) {
            iconHeights=new float[Common.universe.getResources().getAllIds().size()];
            for (int i=0;i<Common.universe.getResources().getAllIds().size();i++)
                iconHeights[i]=0;
        }
        Drawable icon;
        if (expanded) {
            float smTextHeight = getSmallTextHeight();
            // Each grid cell is an equal share of the view, and the content block is centred in
            // it.
            float cellWidth = width / gridWidth;
            float cellHeight = height / gridHeight;
            int pos=0;
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    if (pos<Common.universe.getResources().getAllIds().size()) {
                        String smalltext = Common.universe.getResources().getNames().get(Common.universe.getResources().getAllIds().get(pos)).getValue();
                        Long value = 0l;
                        if (player != null)
                            value = player.getStorage().get(Common.universe.getResources().getAllIds().get(pos));
                        String text = format(value);
                        // The block is as wide as the wider of the icon-plus-value line and the
                        // name, and as tall as the icon or value line plus a 5 dip gap and the
                        // name.
                        float actWidth = iconWidths[pos]+5*density+getTextWidth(text);
                        actWidth=Math.max(actWidth,smalltextpaint.measureText(smalltext));
                        float actHeight=Math.max(iconHeights[pos],textHeight)+5*density+smTextHeight;
                        float left = ((x * cellWidth) + (cellWidth / 2) - actWidth / 2);
                        float top = ((y * cellHeight) + (cellHeight / 2) - actHeight / 2);
                        Drawable d=icons.get(Common.universe.getResources().getAllIds().get(pos));
                        d.setBounds(Math.round(left),Math.round(top),Math.round(left+iconWidths[pos]),Math.round(top+iconHeights[pos]));
                        d.draw(canvas);
                        // The name baseline sits below the icon by the gap plus the small text
                        // height, lifted by smallTextBottom so descenders stay inside the block.
                        canvas.drawText(smalltext, left, top + iconHeights[pos]+5*density+smTextHeight-smallTextBottom, smalltextpaint);
                        left += (iconWidths[pos]+5*density);
                        // The value baseline is half a text height below the icon's vertical
                        // centre, which places the text roughly centred beside the icon.
                        float offY = (iconHeights[pos]/2)+(textHeight/2);
                        canvas.drawText(text, left,top+offY-textBottom, textpaint);
                        pos++;
                    }
                }
            }
            icon = closeIcon;
        } else {
            float x=0;
            float y=0;
            for (int pos=0;pos<Common.universe.getResources().getAllIds().size();pos++) {
                // Wraps to a new row when a full compact cell would not fit before the arrow area.
                if (x+contMaxCellWidth>width) {
                    x=0;
                    y+=contMaxCellHeight;
                }
                x+=5*density;
                float offY = ((contMaxCellHeight/2)-(iconHeights[pos]/2));
                Drawable d=icons.get(Common.universe.getResources().getAllIds().get(pos));
                d.setBounds(Math.round(x),Math.round(y+offY),Math.round(x+iconWidths[pos]),Math.round(y+offY+iconHeights[pos]));
                d.draw(canvas);
                x+=iconWidths[pos]+5*density;
                Long value = 0l;
                if (player != null)
                    value = player.getStorage().get(Common.universe.getResources().getAllIds().get(pos));
                offY = ((contMaxCellHeight/2)+(textHeight/2));
                String text = format(value);
                canvas.drawText(text, x,y+offY-textBottom, textpaint);
                // Advancing by the fixed textWidth rather than this value's width keeps a constant
                // pitch of icon plus textWidth plus 15 dip, which matches contMaxCellWidth for the
                // widest icon.
                x+=5*density+textWidth;
            }
            icon = openIcon;
        }
        // The arrow sits 2 dip in from the top-right corner and shows the action a tap would take.
        float left = getWidth() - Math.round(2*density) - icon.getIntrinsicWidth();
        float top = Math.round(2*density);
        icon.setBounds(Math.round(left),Math.round(top),Math.round(left)+icon.getIntrinsicWidth(),Math.round(top)+icon.getIntrinsicHeight());
        icon.draw(canvas);
    }

    /**
     * Shortens an amount to about three significant digits with K, M, B or T: 12,345,678 takes the
     * ten-million branch and yields "12.3M", and 54,321 yields "54.3K". Null shows 0, values from
     * 10^15 up show asterisks, and anything below 10,000 is printed whole. String.format uses the
     * default locale, so the decimal separator can differ between devices.
     */
    private String format(Long value) {
        String text;
        if (value == null)
            text = "0";
        else if (value >= 1000000000000000l) {
            text = "****";
        } else if (value >= 100000000000000l)
            text = String.format("%.0f", value / 1e12) + "T";
        else if (value >= 10000000000000l)
            text = String.format("%.1f", value / 1e12) + "T";
        else if (value >= 1000000000000l)
            text = String.format("%.2f", value / 1e12) + "T";
        else if (value >= 100000000000l)
            text = String.format("%.0f", value / 1e9) + "B";
        else if (value >= 10000000000l)
            text = String.format("%.1f", value / 1e9) + "B";
        else if (value >= 1000000000l)
            text = String.format("%.2f", value / 1e9) + "B";
        else if (value >= 100000000l)
            text = String.format("%.0f", value / 1e6) + "M";
        else if (value >= 10000000l)
            text = String.format("%.1f", value / 1e6) + "M";
        else if (value >= 1000000l)
            text = String.format("%.2f", value / 1e6) + "M";
        else if (value >= 100000l)
            text = String.format("%.0f", value / 1e3) + "K";
        else if (value >= 10000l)
            text = String.format("%.1f", value / 1e3) + "K";
        else
            text = Long.toString(value);
        return text;
    }

}
