/*
 * Exercises three custom views outside the screens that use them: an ExpandableTextView built from
 * an attribute set, a SectionStart inside a FrameLayout, and the ResourceView of a running
 * skirmish's main screen. The layout helper measures at an exact width with unspecified height and
 * lays out at the measured size. tearDown stops the skirmish that the resource test starts.
 */
package net.obvitro.android.games.sot.gui;

import static net.obvitro.android.games.sot.gui.Skirmish.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ExpandableTextView;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.android.games.sot.views.SectionStart;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The custom views on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@After
	public void tearDown() {
		// Runs after every test, including the two that start no skirmish.
		Skirmish.stop();
	}

	/** Measures and lays out view at the given width, as a frame of the screen does. */
	private static void layout(View view, int width) {
		// An exact width with unspecified height lets the view choose its own height for that
		// width.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	@Test
	public void anExpandableTextFromXmlShowsItsShortContentAndEachClickSwapsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Both texts arrive as attributes, as a layout file would supply them; the long one has
		// two lines.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.contentShort, "2 in queue").addAttribute(R.attr.contentLong, "Frigate\nMarines").build();
		ExpandableTextView view = new ExpandableTextView(activity, attrs);
		assertEquals("2 in queue", view.getText().toString());
		// Each click swaps the shown text, so a second click returns to the short one.
		click(view);
		assertEquals("Frigate\nMarines", view.getText().toString());
		click(view);
		assertEquals("2 in queue", view.getText().toString());
	}

	@Test
	public void aSectionStartIsMeasuredAgainForANewTitle() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		SectionStart section = new SectionStart(activity);
		section.setTitle("Units");
		// Wrap-content lets the section's measured width decide its width.
		frame.addView(section, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout(frame, 480);
		int width = section.getWidth();
		section.setTitle("Units and their fighters");
		layout(frame, 480);
		assertTrue(width + " -> " + section.getWidth(), section.getWidth() > width);
		// Going back to the short title must shrink the section to exactly its first width, so it
		// is measured again rather than only grown.
		section.setTitle("Units");
		layout(frame, 480);
		assertEquals(width, section.getWidth());
	}

	@Test
	public void theExpandedResourcePanelFitsAScreenTooNarrowForOneCell() {
		MainActivity main = Skirmish.start(2);
		// The resource panel is taken by position, as the second child of main_root.
		ResourceView resources = (ResourceView) ((ViewGroup) main.findViewById(R.id.main_root)).getChildAt(1);
		// The width is one pixel more than the intrinsic width of the small down-arrow drawable.
		int narrow = main.getDrawable(R.drawable.icons_arrow_down_small).getIntrinsicWidth() + 1;
		layout(resources, narrow);
		// The click expands the panel, and the second layout measures it in the expanded state.
		click(resources);
		layout(resources, narrow);
		// one column: a row of at most 200 dp for each resource
		int most = Math.round(Common.universe.getResources().getAllIds().size() * 200 * main.getResources().getDisplayMetrics().density);
		assertTrue(resources.getHeight() + " > " + most, resources.getHeight() > 0 && resources.getHeight() <= most);
		// Drawing into a bitmap of the panel's own size must finish without throwing.
		resources.draw(new Canvas(Bitmap.createBitmap(narrow, resources.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
