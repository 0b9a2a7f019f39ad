/*
 * Checks that game rounds keep running while the main, planet and fleet screens pause, resume and
 * redraw. A default uncaught exception handler collects errors from every thread, including the
 * game's, and the old handler is put back in finally. The test passes when 100 units of game time
 * pass with no error, within a minute of wall time.
 */
package net.obvitro.android.games.sot.gui;

import static net.obvitro.android.games.sot.gui.Skirmish.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obvitro.android.games.sot.R;
import net.obvitro.utils.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {

	@After
	public void tearDown() {
		stop();
	}

	/**
	 * Opens a row's screen from main and takes it through create, start and resume.
	 */
	private static ActivityController<? extends Activity> screen(MainActivity main, int list, String name, Class<? extends Activity> type) {
		click(row(main, list, name));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Rounds run at a millisecond a sub-tick while the main, planet and fleet screens pause, resume and redraw. */
	@Test
	public void roundsRunWhileScreensComeAndGo() {
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Errors on threads other than the test's would otherwise go unseen, so they are collected
		// here and asserted empty.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
		try {
			MainActivity main = start(3);
			String fleet = fleet(home(), human, "Frigate", 1).getName();
			List<ActivityController<? extends Activity>> screens = new ArrayList<>();
			// A second MainActivity, built from an empty intent, joins the cycle.
			screens.add(Robolectric.buildActivity(MainActivity.class, new Intent()).setup());
			screens.add(screen(main, R.id.main_planets, home().getName(), PlanetActivity.class));
			screens.add(screen(main, R.id.main_fleets, fleet, FleetActivity.class));
			// The speed is set first, then the loop thread is interrupted.
			Common.game.setSpeed(1e-3f);
			loop().interrupt();
			long time = Common.game.getTime();
			long end = System.currentTimeMillis() + 60000;
			// The loop ends when the game clock has gone 100 past its start, when a minute has
			// passed, or at the first error.
			for (int i = 0; System.currentTimeMillis() < end && Common.game.getTime() < time + 100 && errors.isEmpty(); i++) {
				ActivityController<? extends Activity> screen = screens.get(i % screens.size());
				screen.pause().resume();
				// At most 20 main-looper tasks run per pass, so the pauses and resumes keep
				// interleaving with work the game posts.
				for (int task = 0; task < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
					shadowOf(Looper.getMainLooper()).runOneTask();
				}
			}
			assertEquals(Collections.emptyList(), errors);
			assertTrue("the clock went on", Common.game.getTime() >= time + 100);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
