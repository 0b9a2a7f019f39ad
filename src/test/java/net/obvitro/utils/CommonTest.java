/*
 * Checks under Robolectric that a message sent from a background thread through Common.messageable
 * still shows up as an alert dialog. This must hold even when the registered activity is
 * unregistered before the main looper builds the dialog.
 */
package net.obvitro.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void messageFromTheGameThreadIsShownAlsoWhenItsScreenLeavesBeforeTheDialogIsBuilt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Common.register(activity);
		// The message is sent from another thread, which is joined so the send is complete before
		// unregister() runs.
		Thread loop = new Thread(() -> Common.messageable.showMessage("Report", "Fleet arrived"));
		loop.start();
		loop.join();
		Common.unregister(activity);
		// Idling the main looper runs the queued work, so the dialog is built only now, after the
		// activity was unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Fleet arrived", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
