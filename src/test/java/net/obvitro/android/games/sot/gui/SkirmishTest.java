/*
 * Robolectric tests that play skirmish games through their screens. newGame fills in the new-game
 * form from the start screen, and play starts a two-player game and waits for its loop. The tests
 * check the main screen, the header, the rotating saves, continue and load, back navigation and
 * the victory and defeat screens. Game state lives in Common's statics, so stopGame runs before
 * and after every test: it stops the loop and waits until no game-loop thread is left. quit and
 * the save test take and release Common.lock's write lock to wait out a loop that still holds it.
 */
package net.obvitro.android.games.sot.gui;

import static net.obvitro.android.games.sot.gui.Skirmish.choose;
import static net.obvitro.android.games.sot.gui.Skirmish.click;
import static net.obvitro.android.games.sot.gui.Skirmish.next;
import static net.obvitro.android.games.sot.gui.Skirmish.open;
import static net.obvitro.android.games.sot.gui.Skirmish.row;
import static net.obvitro.android.games.sot.gui.Skirmish.rows;
import static net.obvitro.android.games.sot.gui.Skirmish.tap;
import static net.obvitro.android.games.sot.gui.Skirmish.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ExpandableListView;
import net.obvitro.android.games.sot.views.ExpandableTextView;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.games.sot.model.Game;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Skirmish games from the start screen: new game, main screen, header, saves, continue, load,
 * back and the end screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SkirmishTest {

	@Before
	@After
	public void stopGame() {
		Skirmish.stop();
		// loops() counts every thread with a Common$GameThread frame, including a stopped loop
		// still ending, and the next test must start with none.
		AppTestSupport.idleUntil(() -> loops() == 0);
	}

	/** Start → Skirmish → New game, filled in; race and trait picked from their lists. */
	static NewGameActivity newGame(String name, int gender, String race, int size) {
		SkirmishActivity skirmish = open(AppTestSupport.start(), R.id.start_skirmish, SkirmishActivity.class);
		NewGameActivity newGame = open(skirmish, R.id.skirmish_new, NewGameActivity.class);
		((TextView) newGame.findViewById(R.id.new_game_player_name)).setText(name);
		((RadioButton) newGame.findViewById(gender)).setChecked(true);
		click(newGame.findViewById(R.id.new_game_race_button));
		choose(newGame, race);
		click(newGame.findViewById(R.id.new_game_trait_button));
		choose(newGame, "");
		((SeekBar) newGame.findViewById(R.id.new_game_universe_size)).setProgress(size - 2);
		// The size bar was set to size minus 2, so progress 0 means two players; a size of 3 sets
		// progress 1.
		return newGame;
	}

	/** The main screen of a new game of Ada, an Empress of the Vesk, against one AI. */
	static MainActivity play() {
		NewGameActivity newGame = newGame("Ada", R.id.new_game_gender_female, "Vesk", 2);
		click(newGame.findViewById(R.id.new_game_start));
		// MainActivity is taken only once idling has let Common.isRunning become true.
		AppTestSupport.idleUntil(Common::isRunning);
		return next(newGame, MainActivity.class);
	}

	/** Stops the loop as leaving the game does and waits for its last save. */
	static void quit(Activity activity) {
		Skirmish.stop();
		AppTestSupport.idleUntil(() -> loops() == 0 && new File(activity.getFilesDir(), "save-0.skrm.sav").exists());
		// Taking and releasing the write lock blocks until a loop still writing the save lets go
		// of it, so the file is complete before the test reads it.
		Common.lock.writeLock().lock();
		Common.lock.writeLock().unlock();
	}

	static Player human() {
		// Index 0 is the player the tests treat as the human, named Ada by play.
		return Common.game.getPlayers().get(0);
	}

	/** Writes the running game as the named save, its human renamed to name. */
	static void save(Activity activity, String file, String name) {
		// The name is changed only for the write and then restored, so the running game keeps its
		// player's name while the file records the other.
		String was = human().getName();
		human().setName(name);
		assertTrue(Game.save(Common.game, new File(activity.getFilesDir(), file)));
		human().setName(was);
	}

	static String empire(Activity main) {
		return text(main, R.id.main_name_title_empire);
	}

	/** Row 0 (messages, options, time), 1 (main, encyclopedia, sound) or 2 (speeds) of the header. */
	static ViewGroup header(MainActivity main, int row) {
		// Child 0 of main_root is the header and its rows are picked by position; child 1 of
		// main_root is the ResourceView checked in the header test.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_root)).getChildAt(0)).getChildAt(row);
	}

	static int resId(ImageView view) {
		// The resource id the shown drawable was created from, as Robolectric records it.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Game loops alive, stopped ones that still sleep included. */
	static int loops() {
		// Unlike Skirmish.loop, this counts threads instead of returning the first, and does not
		// check isAlive.
		int loops = 0;
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().endsWith("Common$GameThread")) {
					loops++;
					// The break counts each thread once, however many GameThread frames its stack
					// holds.
					break;
				}
			}
		}
		return loops;
	}

	@Test
	public void newGameShowsTheEmpireOnTheMainScreen() {
		// Each row gives a name, a gender radio id, a race and a universe size, then the expected
		// title, government and a technology shown as researchable.
		Object[][] inputs = {
				{"Ada", R.id.new_game_gender_female, "Vesk", 2, "Empress Ada of the Vesk", "Empire", "Colonisation"},
				{"Bo", R.id.new_game_gender_male, "Terrans", 3, "President Bo of the Terrans", "Republic", "Jump engines"}};
		for (Object[] in : inputs) {
			NewGameActivity newGame = newGame((String) in[0], (Integer) in[1], (String) in[2], (Integer) in[3]);
			click(newGame.findViewById(R.id.new_game_start));
			assertTrue(newGame.isFinishing());
			AppTestSupport.idleUntil(Common::isRunning);
			MainActivity main = next(newGame, MainActivity.class);
			// The size bar chose the player count: 2 for Ada's game, 3 for Bo's.
			assertEquals(in[3], Common.game.getPlayers().size());
			assertTrue(empire(main), empire(main).endsWith(" " + in[4]));
			assertTrue(text(main, R.id.main_government).endsWith(" " + in[5]));
			ExpandableListView planets = main.findViewById(R.id.main_planets);
			assertEquals("1 planet", planets.getContentShort().getText().toString());
			row(main, R.id.main_planets, human().getPlanets().get(0).getName());
			assertEquals("0 fleets", ((ExpandableListView) main.findViewById(R.id.main_fleets)).getContentShort().getText().toString());
			assertTrue(text(row(main, R.id.main_technologies, (String) in[6]), R.id.list2Text).endsWith("(researchable)"));
			assertEquals("0 in queue", ((ExpandableTextView) main.findViewById(R.id.main_technology_queue)).getContentShort().toString());
			// Stops this game before the next row builds another.
			stopGame();
		}
	}

	@Test
	public void newGameWithoutANameAsksForOne() {
		NewGameActivity newGame = newGame("", R.id.new_game_gender_male, "Terrans", 2);
		Game before = Common.game;
		click(newGame.findViewById(R.id.new_game_start));
		// With no name, the start button shows the no_name toast, leaves Common.game as it was and
		// starts no screen.
		assertEquals(newGame.getString(R.string.no_name), ShadowToast.getTextOfLatestToast());
		assertSame(before, Common.game);
		assertNull(shadowOf(newGame).getNextStartedActivity());
	}

	@Test
	public void aRecreatedNewGameScreenKeepsTheChosenRaceAndTrait() {
		SkirmishActivity skirmish = open(AppTestSupport.start(), R.id.start_skirmish, SkirmishActivity.class);
		click(skirmish.findViewById(R.id.skirmish_new));
		// The controller is kept so the screen can be recreated, as on a configuration change.
		ActivityController<NewGameActivity> controller = Robolectric.buildActivity(NewGameActivity.class, shadowOf(skirmish).getNextStartedActivity()).setup();
		NewGameActivity newGame = controller.get();
		((TextView) newGame.findViewById(R.id.new_game_player_name)).setText("Ada");
		((RadioButton) newGame.findViewById(R.id.new_game_gender_female)).setChecked(true);
		click(newGame.findViewById(R.id.new_game_race_button));
		choose(newGame, "Vesk");
		click(newGame.findViewById(R.id.new_game_trait_button));
		choose(newGame, "");
		String trait = text(newGame, R.id.new_game_trait_name);
		// recreate() builds a new instance from saved state; the chosen race and trait must
		// survive it and then reach the started game.
		newGame = controller.recreate().get();
		assertEquals("Vesk", text(newGame, R.id.new_game_race_name));
		assertEquals(trait, text(newGame, R.id.new_game_trait_name));
		click(newGame.findViewById(R.id.new_game_start));
		AppTestSupport.idleUntil(Common::isRunning);
		assertEquals("Vesk", human().getRace().getName().getValue());
		assertEquals(trait, human().getTrait().getName().getValue());
	}

	@Test
	public void mainScreenResearchesCancelsChangesGovernmentAndListsPlanetsAndFleets() {
		MainActivity main = play();
		click(main.findViewById(R.id.main_add_technology));
		choose(main, "Colonisation");
		assertEquals("1 in queue", ((ExpandableTextView) main.findViewById(R.id.main_technology_queue)).getContentShort().toString());
		assertEquals("Colonisation", human().getCurrentResearch().get(0).getName().getValue());
		// A queued technology's row hides its own queue button.
		assertEquals(View.GONE, row(main, R.id.main_technologies, "Colonisation").findViewById(R.id.list2Button).getVisibility());
		click(main.findViewById(R.id.main_rem_technology));
		choose(main, "Colonisation");
		assertTrue(human().getCurrentResearch().isEmpty());
		// With the queue empty, the remove button is disabled.
		assertFalse(main.findViewById(R.id.main_rem_technology).isEnabled());

		click(main.findViewById(R.id.main_change_government));
		choose(main, "Republic");
		assertTrue(text(main, R.id.main_government).endsWith(" Republic"));
		// Changing to Republic also changes Ada's title from Empress to President.
		assertTrue(empire(main).endsWith(" President Ada of the Vesk"));

		ListActivity planets = open(main, R.id.main_show_planets, ListActivity.class);
		assertTrue(rows(planets).get(0).contains(human().getPlanets().get(0).getName()));
		// With no fleet the show-fleets button is disabled; after a fleet is added, open's click
		// asserts that it is enabled.
		assertFalse(main.findViewById(R.id.main_show_fleets).isEnabled());
		String fleet = Common.game.addFleet(human().getPlanets().get(0)).getName();
		ListActivity fleets = open(main, R.id.main_show_fleets, ListActivity.class);
		assertTrue(rows(fleets).get(0).contains(fleet));
	}

	@Test
	public void headerOffersOptionsEncyclopediaMainSpeedsClockMessagesAndResources() {
		MainActivity main = play();
		ViewGroup top = header(main, 0), options = header(main, 1), speeds = header(main, 2);
		// Top child 3 toggles the options row, whose child 1 opens the encyclopedia and child 0
		// the main screen.
		click(top.getChildAt(3));
		assertEquals(View.VISIBLE, options.getVisibility());
		click(options.getChildAt(1));
		next(main, SpeedipediaActivity.class);
		click(options.getChildAt(0));
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(top.getChildAt(3));
		assertEquals(View.GONE, options.getVisibility());

		// Top child 5 toggles the speed row; its buttons set 1.5, 1.0 and 0.5, and only the chosen
		// one is disabled: after i = 1 the speed is 1.0, and buttons 0 and 2 are enabled.
		click(top.getChildAt(5));
		assertEquals(View.VISIBLE, speeds.getVisibility());
		float[] speed = {1.5F, 1.0F, 0.5F};
		for (int i = 0; i < 3; i++) {
			click(speeds.getChildAt(i));
			assertEquals(speed[i], Common.game.getSpeed(), 0);
			for (int j = 0; j < 3; j++) {
				assertEquals(i != j, speeds.getChildAt(j).isEnabled());
			}
		}

		Common.game.getMessageService().sendSystemMessage(human(), "Hello", "World");
		Common.game.getDispatcher().postUpdate(Common.game, Universe.DP_TIME);
		// The message is sent in the model, then a time update is posted and committed through the
		// dispatcher, so the header redraws its message icon, counter and clock.
		Common.game.getDispatcher().commit();
		assertEquals(R.drawable.icons_message_1_medium, resId((ImageButton) top.getChildAt(2)));
		assertEquals("0", ((TextView) top.getChildAt(4)).getText().toString());
		assertEquals(R.drawable.icons_time_0_small, resId((ImageView) top.getChildAt(5)));
		click(top.getChildAt(2));
		assertTrue(rows(next(main, ListActivity.class)).get(0).contains("Hello"));

		assertTrue(((ViewGroup) main.findViewById(R.id.main_root)).getChildAt(1) instanceof ResourceView);

		// Every header button answers a long click with a toast of its content description.
		for (View button : Arrays.asList(top.getChildAt(2), top.getChildAt(3), options.getChildAt(0), options.getChildAt(1), options.getChildAt(2), speeds.getChildAt(0), speeds.getChildAt(1), speeds.getChildAt(2))) {
			assertTrue(button.performLongClick());
			assertEquals(button.getContentDescription(), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void gameIsSavedEveryRoundIntoFourSlots() throws Exception {
		MainActivity main = play();
		click(header(main, 0).getChildAt(5));
		// The third speed button sets 0.5, the shortest of the three, so the loop reaches its
		// first round while the test idles.
		click(header(main, 2).getChildAt(2));
		File dir = main.getFilesDir();
		for (int i = 0; i < 4; i++) {
			// Each seeded slot holds 5 bytes, as "old 0" does, so a save-0 longer than 5 bytes is
			// the new save.
			Files.write(new File(dir, "save-" + i + ".skrm.sav").toPath(), ("old " + i).getBytes());
		}
		// The new save-0 is written under the lock after the old ones have moved one slot on.
		AppTestSupport.idleUntil(() -> new File(dir, "save-0.skrm.sav").length() > 5);
		Common.lock.writeLock().lock();
		Common.lock.writeLock().unlock();
		// Each slot from 1 to 3 now holds what the slot before it held: save-1 holds "old 0",
		// save-3 holds "old 2".
		for (int i = 1; i < 4; i++) {
			assertEquals("old " + (i - 1), new String(Files.readAllBytes(new File(dir, "save-" + i + ".skrm.sav").toPath())));
		}
		Game saved = Game.load(new File(dir, "save-0.skrm.sav"), Common.universe);
		// Time 1 shows the save came from the first round.
		assertEquals(1, saved.getTime());
		assertEquals("Ada", saved.getPlayers().get(0).getName());
	}

	@Test
	public void continueResumesTheLastSave() {
		MainActivity played = play();
		SkirmishActivity skirmish = open(AppTestSupport.start(), R.id.start_skirmish, SkirmishActivity.class);
		// While a game runs, Continue is hidden; after quit leaves save-0 and Common.game is
		// cleared, the test can click it.
		assertEquals(View.GONE, skirmish.findViewById(R.id.skirmish_continue).getVisibility());
		quit(played);
		// Clearing Common.game leaves the save file as the only source for Continue.
		Common.game = null;
		skirmish = open(AppTestSupport.start(), R.id.start_skirmish, SkirmishActivity.class);
		MainActivity main = open(skirmish, R.id.skirmish_continue, MainActivity.class);
		AppTestSupport.idleUntil(() -> empire(main).endsWith(" Empress Ada of the Vesk"));
		assertTrue(Common.isRunning());
	}

	@Test
	public void loadFromTheSkirmishMenuResumesTheChosenSave() {
		MainActivity played = play();
		quit(played);
		// Renaming the player to Bo in save-1 tells it apart from save-0, which still names Ada.
		save(played, "save-1.skrm.sav", "Bo");
		SkirmishActivity skirmish = open(AppTestSupport.start(), R.id.start_skirmish, SkirmishActivity.class);
		ListActivity saves = open(skirmish, R.id.skirmish_load, ListActivity.class);
		// tap matches "save-1" as a whole word, so a row naming save-10 would not match.
		tap(saves, "save-1");
		MainActivity main = next(saves, MainActivity.class);
		AppTestSupport.idleUntil(() -> empire(main).endsWith(" Empress Bo of the Vesk"));
	}

	@Test
	public void loadOnTheMainScreenResumesTheChosenSaveOnANewMainScreen() {
		MainActivity played = play();
		save(played, "save-1.skrm.sav", "Bo");
		ListActivity saves = open(played, R.id.main_load_game, ListActivity.class);
		// Opening the load list finishes the running main screen at once.
		assertTrue(played.isFinishing());
		tap(saves, "save-1");
		MainActivity main = next(saves, MainActivity.class);
		AppTestSupport.idleUntil(() -> empire(main).endsWith(" Empress Bo of the Vesk"));
		// The old game's loop, stopped for the load, ends without closing the new screen.
		AppTestSupport.idleUntil(() -> loops() == 1);
		assertFalse(main.isFinishing());
		assertTrue(Common.isRunning());
		assertFalse(Common.isHistoryEmpty());
	}

	@Test
	public void loadedGameIsDrawnOnceItsLoopRuns() {
		play();
		stopGame();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// A new MainActivity built while no game loop runs shows an empty empire title.
		assertEquals("", empire(main));
		// Called on the UI thread, the loader's callback draws at once instead of posting.
		main.processCallback(Common.universe, 1, null);
		assertTrue(empire(main).endsWith(" Empress Ada of the Vesk"));
	}

	@Test
	public void backWalksTheScreensAndOnTheLastAsksToLeave() {
		MainActivity main = play();
		ListActivity planets = open(main, R.id.main_show_planets, ListActivity.class);
		planets.onBackPressed();
		assertTrue(planets.isFinishing());
		Intent intent = shadowOf(planets).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Back from a list returns to the main screen with the reorder-to-front flag, bringing an
		// existing instance forward instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		main.onBackPressed();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_close_message), shadowOf(leave).getMessage().toString());
		// Confirming leads to the start screen, finishes main and stops the loop, which the lines
		// below wait for.
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		AppTestSupport.idleUntil(() -> !Common.isRunning());
	}

	@Test
	public void backOnAListOutsideAGameLeavesTheList() {
		play();
		Skirmish.stop();
		NewGameActivity newGame = newGame("Bo", R.id.new_game_gender_male, "Terrans", 2);
		click(newGame.findViewById(R.id.new_game_race_button));
		ListActivity races = next(newGame, ListActivity.class);
		// The latest dialog is kept so the test can show that back on the list opens no leave
		// confirmation.
		Dialog before = ShadowDialog.getLatestDialog();
		races.onBackPressed();
		assertTrue(races.isFinishing());
		// Outside a game, back only finishes the list.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/** Abandons every planet of loser and lets the loop play the round that ends the game. */
	static void end(Player loser) {
		// Holding the write lock keeps the loop out while planets are removed and the speed is
		// changed.
		Common.lock.writeLock().lock();
		while (!loser.getPlanets().isEmpty()) {
			Common.game.abandonPlanet(loser.getPlanets().get(0));
		}
		// Speed 0.01 makes the next round come within the idle wait, so the loop plays the round
		// that ends the game.
		Common.game.setSpeed(0.01F);
		Common.lock.writeLock().unlock();
		AppTestSupport.idleUntil(() -> !Common.isRunning());
	}

	@Test
	public void victoryShowsTheScoreAndStatisticsAndLeadsBack() {
		MainActivity main = play();
		Player ai = Common.game.getPlayers().get(1);
		end(ai);
		// The AI has no planets left and loses, so main finishes and starts VictoryActivity.
		assertTrue(main.isFinishing());
		VictoryActivity victory = next(main, VictoryActivity.class);
		ExpandableTextView details = victory.findViewById(R.id.victory_details);
		assertTrue(details.getContentShort().toString().startsWith("Total score: "));
		assertTrue(details.getContentLong().toString().startsWith("Ada: Total score: "));
		// The long text lists Ada first, then each other player on a line of its own.
		assertTrue(details.getContentLong().toString().contains("\n" + ai.getName() + ": Total score: "));
		click(victory.findViewById(R.id.victory_ok));
		assertEquals(StartActivity.class.getName(), shadowOf(victory).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void defeatShowsTheHumansScoreAndStatisticsAndLeadsBack() {
		MainActivity main = play();
		// The list in front hears from the loop that the human is beaten.
		ListActivity planets = open(main, R.id.main_show_planets, ListActivity.class);
		end(human());
		assertTrue(main.isFinishing() && planets.isFinishing());
		// DefeatActivity is started from the list in front, not from main.
		DefeatActivity defeat = next(planets, DefeatActivity.class);
		ExpandableTextView details = defeat.findViewById(R.id.defeat_details);
		assertTrue(details.getContentShort().toString().startsWith("Total score: "));
		assertTrue(details.getContentLong().toString().startsWith("Ada: Total score: "));
		// The defeat screen's OK button uses the id victory_ok.
		click(defeat.findViewById(R.id.victory_ok));
		assertEquals(StartActivity.class.getName(), shadowOf(defeat).getNextStartedActivity().getComponent().getClassName());
	}
}
