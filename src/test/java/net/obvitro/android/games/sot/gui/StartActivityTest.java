/*
 * Checks the start screen from AppTestSupport.start: its five menu buttons are visible, and once
 * loading has ended without error the skirmish, encyclopedia and campaign buttons are enabled.
 */
package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.obvitro.android.games.sot.R;
import net.obvitro.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void startScreenShowsItsFiveMenuButtons() {
		StartActivity activity = AppTestSupport.start();
		int[] buttons = {R.id.start_credits, R.id.start_skirmish, R.id.start_feedback, R.id.start_speedipedia, R.id.start_campaigns};
		for (int id : buttons) {
			View button = activity.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
		}
	}

	@Test
	public void loadingEndEnablesSkirmishEncyclopediaAndCampaigns() {
		StartActivity activity = AppTestSupport.start();
		// The buttons are checked only after confirming that loading reported no error.
		assertFalse(Common.isLoadError());
		for (int id : new int[] {R.id.start_skirmish, R.id.start_speedipedia, R.id.start_campaigns}) {
			assertTrue(activity.findViewById(id).isEnabled());
		}
	}
}
