/*
 * Drives the campaign screens under Robolectric, starting from the start screen of
 * AppTestSupport.start. Each step clicks a view, reads the intent that the clicked activity
 * recorded as started, and builds the named activity from it with setup. Campaigns, progress, the
 * running game, the mission and the universe live in Common's static fields, guarded by
 * Common.lock, and every test of this class loader shares them. So setUp reloads the campaigns and
 * tearDown stops the game and clears Common.game. Background loading and saving are awaited by
 * polling idleUntil until the expected state shows and no writer holds the lock.
 */
package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obvitro.android.games.sot.R;
import net.obvitro.games.sot.model.Game;
import net.obvitro.games.sot.model.Player;
import net.obvitro.utils.Common;
import net.obvitro.utils.LoadSaveUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tutorial campaign the build makes (c1.cmp, c1m1.game, c1m2.game), from the start screen on.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	/**
	 * The start screen of the current test; follow uses it as the first activity of each chain,
	 * and loadCampaigns takes it as its context.
	 */
	private StartActivity start;

	@Before
	public void setUp() {
		start = AppTestSupport.start();
		// Earlier tests of this class loader leave their campaigns in Common: begin afresh.
		restart();
	}

	@After
	public void tearDown() {
		// The loop is stopped and awaited before Common.game is cleared, so the game thread is no
		// longer running when the next test begins.
		Common.stop();
		AppTestSupport.idleUntil(() -> !Common.isRunning() && !Common.lock.isWriteLocked());
		Common.game = null;
	}

	/** Loads the campaigns again, as the start of the app does. */
	private void restart() {
		// The app's own campaign load is awaited first, because clearing the list while that load
		// still runs would race with it.
		AppTestSupport.idleUntil(() -> !Common.campaigns.isEmpty() && !Common.lock.isWriteLocked());
		Common.campaigns.clear();
		// loadCampaigns works in the background, so only the second wait makes Common.campaigns
		// ready when restart returns.
		LoadSaveUtils.loadCampaigns(start);
		AppTestSupport.idleUntil(() -> !Common.campaigns.isEmpty() && !Common.lock.isWriteLocked());
	}

	/** Clicks the view and builds the activity of class cls that from starts. */
	private static <T extends Activity> T follow(Activity from, View view, Class<T> cls) {
		// The click only records the started intent on the shadow of from. If nothing was started,
		// intent is null and the next line fails. The assertion catches a click that opened some
		// other screen.
		view.performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private CampaignActivity openCampaign() {
		// The first child of campaigns_parent is the tutorial's entry, which
		// campaignsScreenListsTheTutorial shows to be the only one.
		CampaignsActivity campaigns = follow(start, start.findViewById(R.id.start_campaigns), CampaignsActivity.class);
		return follow(campaigns, ((ViewGroup) campaigns.findViewById(R.id.campaigns_parent)).getChildAt(0), CampaignActivity.class);
	}

	/** The button of the mission at list position i (from 1). */
	private static View missionButton(CampaignActivity campaign, int i) {
		ViewGroup parent = campaign.findViewById(R.id.campaign_parent);
		// Mission buttons come right after the placeholder among campaign_parent's children. For
		// example, with the placeholder at index 3, mission 2 is child 5.
		return parent.getChildAt(parent.indexOfChild(campaign.findViewById(R.id.campaign_content_placeholder)) + i);
	}

	private MissionActivity openMission1() {
		CampaignActivity campaign = openCampaign();
		return follow(campaign, missionButton(campaign, 1), MissionActivity.class);
	}

	/** Mission 1 started New, with its game running. */
	private MainActivity newMission1() {
		MissionActivity mission = openMission1();
		MainActivity main = follow(mission, mission.findViewById(R.id.mission_new), MainActivity.class);
		// Common.game is read by callers, so the game has to be running before this returns.
		AppTestSupport.idleUntil(() -> Common.isRunning());
		return main;
	}

	private static boolean dialogShown(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs match by the start of their message, so long tutorial texts are checked by
			// their first words. Dialogs that are not AlertDialogs are skipped.
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void campaignsScreenListsTheTutorial() {
		CampaignsActivity campaigns = follow(start, start.findViewById(R.id.start_campaigns), CampaignsActivity.class);
		ViewGroup parent = campaigns.findViewById(R.id.campaigns_parent);
		// Exactly one entry with one visible text, so a campaign loaded twice would fail here.
		assertEquals(1, parent.getChildCount());
		assertEquals("Tutorial\n", AppTestSupport.texts(parent));
	}

	@Test
	public void campaignScreenShowsTheTutorialWithMission2Locked() {
		CampaignActivity campaign = openCampaign();
		String texts = AppTestSupport.texts(campaign.findViewById(R.id.campaign_root));
		assertTrue(texts, texts.contains("Tutorial\nLearn to command an empire"));
		assertTrue(texts, texts.contains("1. First steps\n2. First contact\n"));
		assertTrue(missionButton(campaign, 1).isEnabled());
		// Mission 2 stays disabled until mission 1 is won. With no save yet, campaign_continue is
		// hidden.
		assertFalse(missionButton(campaign, 2).isEnabled());
		assertEquals(View.GONE, campaign.findViewById(R.id.campaign_continue).getVisibility());
	}

	@Test
	public void newMission1ShowsTheTutorialAtItsStartAndOnTheMainScreen() {
		newMission1();
		// Both tutorial dialogs are awaited: one opens the mission and one belongs to the main
		// screen.
		AppTestSupport.idleUntil(() -> dialogShown("Welcome, Commander!") && dialogShown("This is the main screen"));
		assertEquals(1, Common.game.getMissionNumber());
		assertEquals(2, Common.game.getPlayers().size());
		// Player 0 is the human one, and the second player makes the count of 2.
		assertFalse(Common.game.getPlayers().get(0).isAi());
	}

	@Test
	public void winningMission1UnlocksMission2() {
		MainActivity main = newMission1();
		// The game is changed under the write lock because the game loop uses it on its own
		// thread. With player 1 removed, the human is left alone and the game stops, which the
		// next wait observes.
		Common.lock.writeLock().lock();
		Common.game.setSpeed(0.01f);
		Common.game.removePlayer(Common.game.getPlayers().get(1));
		Common.lock.writeLock().unlock();
		AppTestSupport.idleUntil(() -> !Common.isRunning());
		// The victory screen is built from the intent that MainActivity started when the game
		// ended.
		VictoryActivity victory = Robolectric.buildActivity(VictoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Winning moves Common.mission on to mission 2.
		assertEquals(2, Common.mission.getNumber());
		CampaignActivity campaign = follow(victory, victory.findViewById(R.id.victory_ok), CampaignActivity.class);
		assertTrue(missionButton(campaign, 2).isEnabled());
		// The progress is also written to campaigns.prg in savedir, which
		// progressIsKeptAcrossARestart reads back.
		assertTrue(new File(Common.savedir, "campaigns.prg").exists());
	}

	@Test
	public void missionSaveCanBeContinuedAndLoaded() throws Exception {
		MissionActivity mission = openMission1();
		// A save for mission 1 of campaign 1 is written from the mission's own asset, so the
		// campaign screen and the mission screen can both find it.
		Game.save(Game.load(mission.getAssets().open("c1m1.game"), Common.universe), new File(Common.savedir, "save-0.c1.m1.sav"));
		// The campaign screen again, now with the save.
		CampaignActivity campaign = openCampaign();
		// Opening the campaign again makes campaign_continue lead to the game from that save.
		follow(campaign, campaign.findViewById(R.id.campaign_continue), MainActivity.class);
		AppTestSupport.idleUntil(() -> Common.isRunning());
		assertEquals("save-0.c1.m1.sav", Common.game.getFilename());
		// A new MissionActivity is built from the first one's intent, so its buttons reflect the
		// save that now exists.
		mission = Robolectric.buildActivity(MissionActivity.class, mission.getIntent()).setup().get();
		final Game continued = Common.game;
		follow(mission, mission.findViewById(R.id.mission_continue), MainActivity.class);
		// Common.isRunning is still true from the last step, so the wait also needs a game object
		// other than the one before.
		AppTestSupport.idleUntil(() -> Common.isRunning() && Common.game != continued);
		assertEquals("save-0.c1.m1.sav", Common.game.getFilename());
		ListActivity list = follow(mission, mission.findViewById(R.id.mission_load), ListActivity.class);
		final Game before = Common.game;
		// Picking the first row makes the list start an intent whose result extra names the file.
		// MainActivity then loads that file.
		shadowOf((ListView) list.findViewById(R.id.listContent)).performItemClick(0);
		Intent loaded = shadowOf(list).getNextStartedActivity();
		assertEquals("save-0.c1.m1.sav", loaded.getStringExtra("result"));
		Robolectric.buildActivity(MainActivity.class, loaded).setup();
		AppTestSupport.idleUntil(() -> Common.isRunning() && Common.game != before);
		assertEquals("save-0.c1.m1.sav", Common.game.getFilename());
	}

	@Test
	public void progressIsKeptAcrossARestart() {
		// Progress 2 is stored under key 1 and saved. The campaigns are then loaded again, so the
		// value must come back from campaigns.prg.
		Common.campaignProgress.put(1, 2);
		LoadSaveUtils.saveCampaignProgress();
		// Saving runs in the background, so the file is awaited until it is non-empty before the
		// reload reads it.
		AppTestSupport.idleUntil(() -> new File(Common.savedir, "campaigns.prg").length() > 0 && !Common.lock.isWriteLocked());
		restart();
		openCampaign();
		assertEquals(2, Common.campaigns.get(0).getProgress());
		// Opening the campaign with progress 2 points Common.mission at mission 2.
		assertEquals(2, Common.mission.getNumber());
	}

	@Test
	public void missionOfAnotherUniverseIsLoadedWithThatUniverseAndReportedOnce() {
		// The current universe's filename is changed so that it differs from the one c1m1.game
		// needs, which makes loadGame load SOL-1.uni again.
		Common.universe.setFilename("other.uni");
		// The callback may run on another thread, so its codes go into a concurrent list.
		final List<Integer> codes = new CopyOnWriteArrayList<>();
		LoadSaveUtils.loadGame(start, "c1m1.game", (source, code, params) -> codes.add(code));
		AppTestSupport.idleUntil(() -> codes.contains(1) && "SOL-1.uni".equals(Common.universe.getFilename()) && !Common.lock.isWriteLocked());
		Player player = Common.game.getPlayers().get(0);
		// The player's race must be the very object held by the universe now loaded, not one from
		// the universe before.
		assertSame(Common.universe.getRaceById(player.getRace().getId()), player.getRace());
		// Code 1 appears once and no other code is reported.
		assertEquals(Arrays.asList(1), codes);
	}

	@Test
	public void unreadableProgressIsALoadError() throws Exception {
		File progress = new File(Common.savedir, "campaigns.prg");
		try (FileOutputStream out = new FileOutputStream(progress)) {
			// Four bytes that are not a readable progress file make the campaign load flag a load
			// error.
			out.write(new byte[] { 0, 0, 0, 1 });
		}
		Common.campaigns.clear();
		LoadSaveUtils.loadCampaigns(start);
		try {
			AppTestSupport.idleUntil(() -> Common.isLoadError() && !Common.lock.isWriteLocked());
		} finally {
			// The file is removed, the flag cleared and the campaigns loaded again even when the
			// wait fails, so later tests of this class loader start with campaigns and no error.
			progress.delete();
			Common.setLoadError(false);
			LoadSaveUtils.loadCampaigns(start);
			AppTestSupport.idleUntil(() -> !Common.campaigns.isEmpty() && !Common.lock.isWriteLocked());
		}
	}
}
