package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ExpandableListView;
import net.obvitro.android.games.sot.views.ExpandableTextView;
import net.obvitro.android.games.sot.views.SectionStart;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.FleetOrPlanet;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * A running skirmish made as NewGameActivity makes it, with its loop asleep so that no round runs
 * during a test, and the moves of a player through its screens.
 */
public class Skirmish {

	/** The human player: a Vesk with plenty of every resource. */
	public static Player human;

	/** Starts the app, makes a game of size players, starts the loop and opens MainActivity. */
	public static MainActivity start(int size) {
		AppTestSupport.start();
		Common.game = Common.universe.generate(size, Common.getSystemNames());
		human = new Player(Common.universe, Common.game);
		human.create(Common.universe, 1);
		human.setName("Tester");
		Common.game.addPlayer(human);
		for (int i = 1; i < size; i++) {
			Player player = new Player(Common.universe, Common.game);
			player.create(Common.universe, i);
			Common.game.addPlayer(player, true);
		}
		Common.playerIndex = 0;
		for (String id : Common.universe.getResources().getAllIds()) {
			human.getStorage().put(id, 100000L);
		}
		// A sub-tick of many days: the loop runs but reaches no round.
		Common.game.setSpeed(1e6f);
		Common.start();
		AppTestSupport.idleUntil(() -> {
			Thread loop = loop();
			return loop != null && loop.getState() == Thread.State.TIMED_WAITING;
		});
		return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
	}

	/** Stops the loop and waits until it has ended. */
	public static void stop() {
		Common.stop();
		Common.clearHistory();
		for (Thread loop = loop(); loop != null; loop = loop()) {
			final Thread thread = loop;
			thread.interrupt();
			AppTestSupport.idleUntil(() -> !thread.isAlive() || thread.getState() != Thread.State.TIMED_WAITING);
		}
	}

	static Thread loop() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().endsWith("Common$GameThread") && entry.getKey().isAlive()) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public static BuildingOrUnit bou(String name) {
		for (BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
			if (bou.getName().getValue().equals(name)) {
				return bou;
			}
		}
		throw new AssertionError("the data has no " + name);
	}

	public static Planet home() {
		return human.getPlanets().get(0);
	}

	/** The first planet no one owns. */
	public static Planet free(int skip) {
		for (Planet planet : Common.game.getPlanets()) {
			if (planet.getOwner() == null && skip-- == 0) {
				return planet;
			}
		}
		throw new AssertionError("no free planet");
	}

	/** A new fleet of owner at planet with count ships of the named kind. */
	public static Fleet fleet(Planet planet, Player owner, String ship, long count) {
		Fleet fleet = Common.game.addFleet(planet, owner);
		fleet.getShips().put(bou(ship).asUnit(), count);
		Common.game.update(fleet);
		return fleet;
	}

	/** Puts count units of the named kind on a fleet or planet, as ships, fighters or troops. */
	public static void put(FleetOrPlanet location, String unit, long count) {
		Unit u = bou(unit).asUnit();
		(u.isShip() ? location.asFleet().getShips() : u.isFighter() ? location.getFighters() : location.getTroops()).put(u, count);
		Common.game.update(location);
	}

	/** Colonises planet for the human player with a colony ship brought there. */
	public static Planet colonise(Planet planet) {
		assertEquals(0, Common.game.colonisePlanet(planet, fleet(planet, human, "Colony ship", 1)));
		return planet;
	}

	/** The activity of the given class that from has just started, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks view, then takes the activity it started. */
	public static <T extends Activity> T open(Activity from, int button, Class<T> type) {
		click(from.findViewById(button));
		return next(from, type);
	}

	public static void click(View view) {
		assertTrue("enabled", view.isEnabled());
		assertTrue(view.performClick());
	}

	/** The texts of the rows of the list screen, one a row. */
	public static List<String> rows(ListActivity list) {
		ListView view = list.findViewById(R.id.listContent);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			rows.add(AppTestSupport.texts(view.getAdapter().getView(i, null, view)));
		}
		return rows;
	}

	/** The first lines of the rows of the list screen. */
	public static List<String> firstLines(ListActivity list) {
		List<String> lines = new ArrayList<>();
		for (String row : rows(list)) {
			lines.add(row.split("\n")[0]);
		}
		return lines;
	}

	/** Whether text holds name as a whole: "Sol I" is not in "Sol II", "Fleet 1" not in "Fleet 10". */
	public static boolean names(String text, String name) {
		return Pattern.compile("(^|\\s)" + Pattern.quote(name) + "(\\s|$)").matcher(text).find();
	}

	/** Taps the row of the list screen that names name. */
	public static void tap(ListActivity list, String name) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (names(rows.get(i), name)) {
				shadowOf((ListView) list.findViewById(R.id.listContent)).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(name + " not in " + rows);
	}

	/** Takes the list from started for a result, taps the row naming name and returns the choice to from. */
	public static ListActivity choose(Activity from, String name) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		tap(list, name);
		shadowOf(from).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return list;
	}

	/** The row of an expandable list whose heading names name. */
	public static View row(Activity activity, int list, String name) {
		ViewGroup rows = ((ExpandableListView) activity.findViewById(list)).getContentLong();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (names(text(rows.getChildAt(i), R.id.list2Header), name)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not in the list");
	}

	/** The one-line summary of an expandable list. */
	public static String summary(Activity activity, int list) {
		return ((ExpandableListView) activity.findViewById(list)).getContentShort().getText().toString();
	}

	/** The whole text of a queue, with "0%" for the locale's "0 %". */
	public static String queue(Activity activity, int id) {
		return ((ExpandableTextView) activity.findViewById(id)).getContentLong().toString().replaceAll("\\s%", "%");
	}

	/** The seek bar of the named unit on the transfer screen. */
	public static SeekBar bar(TransferActivity transfer, String unit) {
		ViewGroup rows = transfer.findViewById(R.id.transfer_group_83);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			if (unit.equals(((SectionStart) row.getChildAt(0)).getTitle())) {
				return (SeekBar) ((ViewGroup) row.getChildAt(1)).getChildAt(2);
			}
		}
		throw new AssertionError(unit + " not on the transfer screen");
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Asserts that the latest toast is the notification of code. */
	public static void toast(int code) {
		assertEquals(Common.game.getMessageService().getNotification(code).getValue(), ShadowToast.getTextOfLatestToast());
	}
}
