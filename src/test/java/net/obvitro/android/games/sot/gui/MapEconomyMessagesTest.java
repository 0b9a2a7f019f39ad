/*
 * Covers the star map's zoom, centring and planet taps, the economy report, and the messages list
 * with its unread badge, all opened from a game built by Skirmish.start(3). setUp builds the game
 * and tearDown stops it. The map tests lay the window out at 480 by 800 where positions matter.
 * Badges are read from the private messageButton field of an activity through ReflectionHelpers.
 */
package net.obvitro.android.games.sot.gui;

import static net.obvitro.android.games.sot.gui.Skirmish.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.StarMap;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapEconomyMessagesTest {

	private MainActivity main;

	@Before
	public void setUp() {
		main = start(3);
	}

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void theMapZoomsInAndOutOneStepAtATime() {
		MapActivity map = open(main, R.id.main_show_map, MapActivity.class);
		StarMap star = map.findViewById(R.id.map_map);
		View in = map.findViewById(R.id.map_zoom_in), out = map.findViewById(R.id.map_zoom_out);
		// Zoom levels run from 0 to 2 and start at 1. Zoom in is disabled at 0 and zoom out at 2,
		// and each click moves one level.
		assertEquals(1, star.getZoom());
		click(in);
		assertEquals(0, star.getZoom());
		assertFalse(in.isEnabled());
		click(out);
		assertEquals(1, star.getZoom());
		assertTrue(in.isEnabled() && out.isEnabled());
		click(out);
		assertEquals(2, star.getZoom());
		assertFalse(out.isEnabled());
		click(in);
		assertEquals(1, star.getZoom());
	}

	@Test
	public void aMapUnderASecondMapZoomsItsOwnView() {
		MapActivity first = open(main, R.id.main_show_map, MapActivity.class);
		MapActivity second = open(main, R.id.main_show_map, MapActivity.class);
		click(first.findViewById(R.id.map_zoom_in));
		assertEquals(0, ((StarMap) first.findViewById(R.id.map_map)).getZoom());
		// Each map screen has its own StarMap, so zooming the first leaves the second at 1.
		assertEquals(1, ((StarMap) second.findViewById(R.id.map_map)).getZoom());
	}

	@Test
	public void theMapOpensForAPlayerWhoHasLostEveryPlanet() {
		while (!human.getPlanets().isEmpty()) {
			Common.game.abandonPlanet(human.getPlanets().get(0));
		}
		MapActivity map = open(main, R.id.main_show_map, MapActivity.class);
		// Without any planet of its own, the map still opens at the default zoom of 1.
		assertEquals(1, ((StarMap) map.findViewById(R.id.map_map)).getZoom());
	}

	/** Where the planet's icon centre is on the map at zoom level 1. */
	private static float[] spot(StarMap star, Planet planet) {
		float density = star.getResources().getDisplayMetrics().density;
		// Map coordinates are halved at zoom 1, shifted by PADDING and scaled by density. For
		// example, at density 2 a planet at x 200 lies at (PADDING + 100) × 2.
		return new float[] {(StarMap.PADDING + planet.getxPos() * 0.5f) * density, (StarMap.PADDING + planet.getyPos() * 0.5f) * density};
	}

	private static boolean inView(View pane, View inner, float[] spot) {
		// Horizontal scroll comes from the inner pane and vertical scroll from the outer one.
		return spot[0] >= inner.getScrollX() && spot[0] <= inner.getScrollX() + inner.getWidth()
				&& spot[1] >= pane.getScrollY() && spot[1] <= pane.getScrollY() + pane.getHeight();
	}

	@Test
	public void theMapCentresOnTheHomePlanetAndOpensTheTappedPlanet() {
		MapActivity map = open(main, R.id.main_show_map, MapActivity.class);
		View root = map.getWindow().getDecorView();
		// Measuring, laying out and drawing give the views real sizes, which the scroll checks
		// need.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		StarMap star = map.findViewById(R.id.map_map);
		View pane = map.findViewById(R.id.map_scrollpane_138), inner = map.findViewById(R.id.map_scrollpane_139);
		float[] home = spot(star, home());
		// The inner pane is scrolled to the half away from home, so home starts out of view.
		inner.scrollTo(home[0] < star.getWidth() / 2 ? star.getWidth() : 0, 0);
		assertFalse(inView(pane, inner, home));
		click(map.findViewById(R.id.map_center));
		// Centring may happen in posted steps, so the view is polled.
		AppTestSupport.idleUntil(() -> inView(pane, inner, home));

		for (Planet planet : new Planet[] {home(), free(0)}) {
			float[] spot = spot(star, planet);
			// A down and an up at the same spot make a tap, and its result is handled after the
			// looper idles.
			star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, spot[0], spot[1], 0));
			star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, spot[0], spot[1], 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(names(text(next(map, PlanetActivity.class), R.id.planet_name_title), planet.getName()));
		}
	}

	@Test
	public void theEconomyReportListsEachPlanetAndFleet() {
		Planet colony = colonise(free(0));
		fleet(home(), human, "Frigate", 3);
		EconomyActivity economy = open(main, R.id.main_economy, EconomyActivity.class);
		String byPlanet = text(economy, R.id.economy_inc_byplanet);
		// Each planet gets a section headed by its name, and sections are separated by a blank
		// line; home comes first.
		assertTrue(byPlanet, byPlanet.startsWith(home().getName() + ":\n") && byPlanet.contains("\n\n" + colony.getName() + ":\n"));
		String byFleet = text(economy, R.id.economy_exp_byfleet);
		// One line per fleet; the Frigate fleet made here is one of the two, Fleet 1 and Fleet 2.
		assertEquals(byFleet, 2, byFleet.split("\n").length);
		assertTrue(byFleet, byFleet.contains("Fleet 1: ") && byFleet.contains("Fleet 2: "));
		// The total starts with a whole number, perhaps negative, followed by a space.
		assertTrue(text(economy, R.id.economy_total).matches("-?\\d+ .*"));
	}

	private static int badge(Activity activity) {
		ImageButton button = ReflectionHelpers.getField(activity, "messageButton");
		// Shadows record the resource id each drawable was created from, which tells the badge
		// icons apart.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void messagesShowTheirUnreadCountAndAreReadFromTheList() {
		Common.game.getMessageService().sendSystemMessage(human, "Hello", "First news");
		Common.game.getMessageService().sendSystemMessage(human, "Supplies", "Second news");
		// Two unread messages show the icon with 2.
		assertEquals(R.drawable.icons_message_2_medium, badge(main));
		String[][] read = {{"Hello", "First news"}, {"Supplies", "Second news"}};
		for (int i = 0; i < 2; i++) {
			click(ReflectionHelpers.getField(main, "messageButton"));
			ListActivity list = next(main, ListActivity.class);
			// Reading a message keeps it in the list; only the badge goes down, to 1 and then 0.
			assertEquals(2, rows(list).size());
			tap(list, read[i][0]);
			MessageActivity message = next(list, MessageActivity.class);
			assertEquals(read[i][1], text(message, R.id.message_content));
			assertEquals("System", text(message, R.id.message_from));
			assertEquals(i == 0 ? R.drawable.icons_message_1_medium : R.drawable.icons_message_0_medium, badge(message));
		}
	}

	@Test
	public void aDeletedMessageLeavesTheListAndTheBackStack() {
		Common.game.getMessageService().sendMessage(Common.game.getPlayers().get(1), human, "Truce", "Shall we talk?");
		click(ReflectionHelpers.getField(main, "messageButton"));
		ListActivity list = next(main, ListActivity.class);
		tap(list, "Truce");
		MessageActivity message = next(list, MessageActivity.class);
		// Deleting finishes the message screen, and going back from the list starts MainActivity,
		// so neither the message nor the list is returned to.
		click(message.findViewById(R.id.message_delete));
		assertTrue(message.isFinishing());
		list.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
