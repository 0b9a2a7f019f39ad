/*
 * Drives the encyclopedia screens through Robolectric. Each test reaches SpeedipediaActivity from
 * the start screen, from a running game's header or from an intent built by hand, then builds a
 * fresh activity from the next intent that was started. The helpers body, click and link search
 * the children of the speedipedia_group_128 container, and entry maps an intent's "result" extra
 * back to an index entry, so each step is checked against the model's Speedipedia. The tree tests
 * read TechTree's private cell table by reflection, tap the last cell and check the entry it
 * opens. The static state in Common is reset before and after every test, and newGame must run
 * before anything that needs a game.
 */
package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.SectionStart;
import net.obvitro.android.games.sot.views.TechTree;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Speedipedia;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.utils.Common;
import net.obvitro.utils.string.LanguageString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The encyclopedia and the three tech trees, reached from the start screen and from a running
 * game.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedipediaActivityTest {

	/**
	 * Start screen built fresh for each test; overview() clicks its encyclopedia button.
	 */
	private StartActivity start;

	@Before
	public void startScreen() {
		// Clearing the game first means tests that never call newGame run with no game, which
		// treesBeforeAnyGameShowTheirCellsWithoutState asserts.
		Common.game = null;
		Common.clearHistory();
		start = AppTestSupport.start();
	}

	@After
	public void endGame() {
		Common.clearHistory();
		// The test waits until isRunning turns false, so no game from this test is still running
		// when the next test begins.
		Common.stop();
		AppTestSupport.idleUntil(() -> !Common.isRunning());
		Common.game = null;
	}

	/** A running two-player skirmish made as NewGameActivity makes it. */
	private static void newGame() {
		// Two players on a universe generated for two; the second argument to addPlayer is false
		// for the first player and true for the second.
		Common.game = Common.universe.generate(2, Common.getSystemNames());
		for (int i = 0; i < 2; i++) {
			Player player = new Player(Common.universe, Common.game);
			player.create(Common.universe, i);
			Common.game.addPlayer(player, i > 0);
		}
		// Index 0 is also the player that buildingTreeShowsItsCellsAndATapOpensTheEntry gives a
		// technology to.
		Common.playerIndex = 0;
		Common.start();
		// Tests continue only once the game reports that it is running.
		AppTestSupport.idleUntil(Common::isRunning);
	}

	private static Speedipedia pedia() {
		return Common.universe.getSpeedipedia();
	}

	private static Intent next(Activity activity) {
		// Idling the main looper first runs any posted work from a click, so the intent it starts
		// is recorded before it is read; the result is null if nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static SpeedipediaActivity open(Intent intent) {
		// Fails unless the intent targets SpeedipediaActivity, then builds that activity with the
		// same intent and takes it through setup to a resumed state.
		assertEquals(SpeedipediaActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SpeedipediaActivity.class, intent).setup().get();
	}

	private static ViewGroup body(Activity screen) {
		return screen.findViewById(R.id.speedipedia_group_128);
	}

	/** The overview as the start screen's encyclopedia button opens it. */
	private SpeedipediaActivity overview() {
		// The click only queues the start; next idles the looper and collects the intent.
		start.findViewById(R.id.start_speedipedia).performClick();
		return open(next(start));
	}

	/** Clicks the button with the given text and returns the screen it starts. */
	private static Intent click(Activity screen, String text) {
		// Only direct children are searched, and the first button whose text is exactly equal
		// wins; if nothing matches, the test fails.
		for (int i = 0; i < body(screen).getChildCount(); i++) {
			View view = body(screen).getChildAt(i);
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				view.performClick();
				return next(screen);
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Taps the `$^…$` link showing title and returns the screen it starts. */
	private static Intent link(Activity screen, String title) {
		for (int i = 0; i < body(screen).getChildCount(); i++) {
			View view = body(screen).getChildAt(i);
			// Only text views whose text is Spanned can carry clickable spans, so views with plain
			// strings are skipped.
			if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
				Spanned text = (Spanned) ((TextView) view).getText();
				for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
					// A null title takes the first clickable span in child order; otherwise the
					// text the span covers must equal title exactly.
					if (title == null || text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(title)) {
						span.onClick(view);
						return next(screen);
					}
				}
			}
		}
		throw new AssertionError("no link " + title);
	}

	private static String heading(Activity screen) {
		View first = body(screen).getChildAt(0);
		// Entry pages begin without a SectionStart, so a null result tells an entry apart from the
		// overview and the category lists.
		return first instanceof SectionStart ? ((SectionStart) first).getTitle() : null;
	}

	private static Speedipedia.Entry entry(Intent intent) {
		// The extra holds the entry id as a decimal string; if it is missing or not a number,
		// parseInt throws and the test fails.
		return pedia().getIndex().get(Integer.parseInt(intent.getStringExtra("result")));
	}

	@Test
	public void overviewFromStartScreenHasOneButtonPerCategoryAfterTheTrees() {
		ViewGroup body = body(overview());
		List<String> buttons = new ArrayList<>();
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChildAt(i) instanceof Button) {
				buttons.add(((Button) body.getChildAt(i)).getText().toString());
			}
		}
		// Expected order is the trees button first, then one button for each category in
		// getCategoriesSorted order, each labelled with the category's name value.
		List<String> expected = new ArrayList<>();
		expected.add(start.getString(R.string.trees));
		for (String cat : pedia().getCategoriesSorted()) {
			expected.add(pedia().getCategories().get(cat).getValue());
		}
		assertEquals(expected, buttons);
	}

	@Test
	public void headerButtonOfARunningGameOpensTheOverview() {
		newGame();
		Activity screen = Robolectric.buildActivity(TechtreeResearchActivity.class).setup().get();
		// the options button shows the header's second row, which holds the encyclopedia button
		for (int description : new int[] {R.string.cd_options, R.string.speedipedia}) {
			ArrayList<View> found = new ArrayList<>();
			// Views are found by content description rather than by id, and the first match is
			// clicked; idling after each click lets the first click take effect before the second
			// search.
			screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			found.get(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		SpeedipediaActivity overview = open(next(screen));
		assertEquals(screen.getString(R.string.speedipedia), heading(overview));
		// The overview must list at least the first category in sorted order.
		assertTrue(AppTestSupport.texts(body(overview)).contains(pedia().getCategories().get(pedia().getCategoriesSorted().get(0)).getValue()));
	}

	@Test
	public void eachCategoryListsItsEntriesAsLinks() {
		SpeedipediaActivity overview = overview();
		for (String cat : pedia().getCategoriesSorted()) {
			String name = pedia().getCategories().get(cat).getValue();
			SpeedipediaActivity list = open(click(overview, name));
			assertEquals(name, heading(list));
			// The leading newline lets the check below require a title to stand as a whole line,
			// even when it is the first text.
			String rows = "\n" + AppTestSupport.texts(body(list));
			for (Speedipedia.Entry entry : pedia().getEntries().get(cat)) {
				// Each entry's link must open exactly that entry.
				assertEquals(entry, entry(link(list, entry.getTitle().getValue())));
				// an entry without an icon shows its title alone
				if (entry.getIconId().isEmpty() && entry.getRaces().getValue().isEmpty()) {
					assertTrue(rows, rows.contains("\n" + entry.getTitle().getValue() + "\n"));
				}
			}
		}
	}

	@Test
	public void entryInAGameShowsItsSectionsAndItsLinksOpenOtherEntries() {
		newGame();
		// an entry of an ordinary category: it has sections and no icon
		Speedipedia.Entry entry = null;
		for (String cat : pedia().getCategoriesSorted()) {
			for (Speedipedia.Entry e : pedia().getEntries().get(cat)) {
				// Keeps the first entry, in sorted category order, that has sections and a null or
				// empty icon id; if there is none, entry stays null and entry.getId() below
				// throws.
				if (entry == null && !e.getSectionTitles().isEmpty() && (e.getIconId() == null || e.getIconId().isEmpty())) entry = e;
			}
		}
		// An intent carrying only the result extra opens the entry page directly, as a link does.
		Intent intent = new Intent(start, SpeedipediaActivity.class);
		intent.putExtra("result", Integer.toString(entry.getId()));
		SpeedipediaActivity screen = open(intent);
		String texts = AppTestSupport.texts(body(screen));
		// The page text must begin with the entry's title on its own line.
		assertTrue(texts, texts.startsWith(entry.getTitle().getValue() + "\n"));
		for (LanguageString title : entry.getSectionTitles()) {
			assertTrue(texts, texts.contains(title.getValue()));
		}

		// A null title follows the first link on the page, whichever entry it points to, and that
		// entry must differ from this one.
		Intent linked = link(screen, null);
		Speedipedia.Entry other = entry(linked);
		assertNotEquals(entry, other);
		assertTrue(AppTestSupport.texts(body(open(linked))).contains(other.getTitle().getValue()));
	}

	@Test
	public void backFromAnEntryShowsItsCategoryAndBackFromThereTheOverview() {
		// Controllers are kept instead of bare activities so the overview and the list can be
		// paused, stopped and brought back by hand as they would be in the back stack.
		ActivityController<SpeedipediaActivity> overview = Robolectric.buildActivity(SpeedipediaActivity.class, new Intent(start, SpeedipediaActivity.class)).setup();
		String cat = pedia().getCategoriesSorted().get(0);
		String name = pedia().getCategories().get(cat).getValue();
		Intent toList = click(overview.get(), name);
		// Pausing and stopping the overview stands for it going behind the list.
		overview.pause().stop();
		ActivityController<SpeedipediaActivity> list = Robolectric.buildActivity(SpeedipediaActivity.class, toList).setup();
		Intent toEntry = link(list.get(), pedia().getEntries().get(cat).get(0).getTitle().getValue());
		list.pause().stop();
		SpeedipediaActivity entry = open(toEntry);
		assertNull(heading(entry));

		// Back on the entry only has to finish it; the test then restarts the list itself.
		entry.onBackPressed();
		assertTrue(entry.isFinishing());
		list.restart().start().resume();
		assertEquals(name, heading(list.get()));
		// Whether the list finishes is not checked; the overview is resumed and must show the
		// encyclopedia heading again.
		list.get().onBackPressed();
		overview.restart().start().resume();
		assertEquals(start.getString(R.string.speedipedia), heading(overview.get()));
	}

	@Test
	public void treesSectionOpensTheThreeTrees() {
		// The trees page is a list page reached through the overview's first button, like a
		// category.
		SpeedipediaActivity trees = open(click(overview(), start.getString(R.string.trees)));
		assertEquals(start.getString(R.string.trees), heading(trees));
		// Each button's intent is checked only for its target class; the tree activities are not
		// built here.
		assertEquals(TechtreeBuildingsActivity.class.getName(), click(trees, start.getString(R.string.building_tree)).getComponent().getClassName());
		assertEquals(TechtreeUnitsActivity.class.getName(), click(trees, start.getString(R.string.unit_tree)).getComponent().getClassName());
		assertEquals(TechtreeResearchActivity.class.getName(), click(trees, start.getString(R.string.technology_tree)).getComponent().getClassName());
	}

	/** The tree's cells, private to TechTree, each as {x, y, w, h, id, background colour}. */
	private static List<int[]> cells(TechTree tree) throws Exception {
		// Idling first lets anything posted on the main looper run before the table is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Cells are kept in the private two-dimensional array table, where empty slots are null
		// and skipped, and each cell's fields are read by name.
		Field table = TechTree.class.getDeclaredField("table");
		table.setAccessible(true);
		List<int[]> cells = new ArrayList<>();
		for (Object[] column : (Object[][]) table.get(tree)) {
			for (Object cell : column) {
				if (cell != null) {
					int[] values = new int[6];
					String[] names = {"x", "y", "w", "h", "id", "bg"};
					for (int i = 0; i < 6; i++) {
						Field field = cell.getClass().getDeclaredField(names[i]);
						field.setAccessible(true);
						Object value = field.get(cell);
						// bg is a Paint and is stored as its colour; the other five fields are
						// cast to Integer, so a field of any other type throws here.
						values[i] = value instanceof Paint ? ((Paint) value).getColor() : (Integer) value;
					}
					cells.add(values);
				}
			}
		}
		return cells;
	}

	/** A finger put down and lifted at (x, y) of the tree. */
	private static void tap(TechTree tree, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, give the tree a short press with no
		// movement.
		tree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		tree.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Opens the tree in a running game; each cell's entry exists, and a tap on a cell opens it. */
	private static List<int[]> treeInAGame(Class<? extends Activity> screen, int treeId) throws Exception {
		// Starts a game and then runs the same checks as tree.
		newGame();
		return tree(screen, treeId);
	}

	private static List<int[]> tree(Class<? extends Activity> screen, int treeId) throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		TechTree tree = activity.findViewById(treeId);
		List<int[]> cells = cells(tree);
		// A tree must have at least two cells, and every cell's id must be present in the
		// encyclopedia index.
		assertTrue(cells.size() >= 2);
		for (int[] cell : cells) {
			assertNotNull(pedia().getIndex().get(cell[4]));
		}
		// The last cell in column order is tapped at its centre; for x=100, y=40, w=60 and h=30
		// the tap lands at (130, 55).
		int[] cell = cells.get(cells.size() - 1);
		tap(tree, cell[0] + cell[2] / 2f, cell[1] + cell[3] / 2f);
		Intent intent = next(activity);
		// The tap must start an intent whose result id names that cell's entry.
		assertEquals(pedia().getIndex().get(cell[4]), entry(intent));
		SpeedipediaActivity entry = open(intent);
		assertTrue(AppTestSupport.texts(body(entry)).contains(pedia().getIndex().get(cell[4]).getTitle().getValue()));
		return cells;
	}

	@Test
	public void buildingTreeShowsItsCellsAndATapOpensTheEntry() throws Exception {
		newGame();
		for (Technology tech : Common.universe.getTechnologies()) {
			// Gives player 0 the technology whose name value is exactly "Jump engines"; with any
			// other spelling nothing is added.
			if (tech.getName().getValue().equals("Jump engines")) Common.game.getPlayers().get(0).getTechnologies().add(tech);
		}
		// the Shipyard needs the Headquarters that the player's home planet has: both are available
		Map<Integer, Integer> colours = new HashMap<>();
		// Colours are keyed by entry id, so the comparison below does not depend on where each
		// building sits in the table.
		for (int[] cell : tree(TechtreeBuildingsActivity.class, R.id.techtree_buildings_tree)) {
			colours.put(cell[4], cell[5]);
		}
		assertEquals(colours.get(Skirmish.bou("Headquarters").getId()), colours.get(Skirmish.bou("Shipyard").getId()));
	}

	@Test
	public void unitTreeShowsItsCellsAndATapOpensTheEntry() throws Exception {
		// Only the shared checks of treeInAGame run here; the colours of the unit cells are not
		// compared.
		treeInAGame(TechtreeUnitsActivity.class, R.id.techtree_units_tree);
	}

	@Test
	public void researchTreeShowsItsCellsColouredByStateAndATapOpensTheEntry() throws Exception {
		Set<Integer> colours = new HashSet<>();
		for (int[] cell : treeInAGame(TechtreeResearchActivity.class, R.id.techtree_research_tree)) {
			colours.add(cell[5]);
		}
		// technologies only: the colours differ by state alone
		assertTrue(colours.size() >= 2);
	}

	@Test
	public void treesBeforeAnyGameShowTheirCellsWithoutState() throws Exception {
		// startScreen cleared the game and newGame has not run, so the trees are built without
		// one.
		assertNull(Common.game);
		tree(TechtreeBuildingsActivity.class, R.id.techtree_buildings_tree);
		tree(TechtreeUnitsActivity.class, R.id.techtree_units_tree);
		Set<Integer> colours = new HashSet<>();
		for (int[] cell : tree(TechtreeResearchActivity.class, R.id.techtree_research_tree)) {
			colours.add(cell[5]);
		}
		// With no game, every research cell shares one background colour.
		assertEquals(1, colours.size());
	}
}
