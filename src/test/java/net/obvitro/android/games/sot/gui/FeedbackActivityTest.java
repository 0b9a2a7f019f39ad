/*
 * Sends feedback through the feedback screen opened from the start screen. A text of fewer than
 * three characters is refused with a toast, and the screen stays open. A longer text goes out as a
 * mail intent inside a chooser, with the chosen category in the subject.
 */
package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.obvitro.android.games.sot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	private static FeedbackActivity send(String text) {
		StartActivity start = AppTestSupport.start();
		start.findViewById(R.id.start_feedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// send always checks feedback_suggestion before typing, which gives the subject "Feedback:
		// Suggestion" checked below.
		feedback.findViewById(R.id.feedback_suggestion).performClick();
		((EditText) feedback.findViewById(R.id.feedback_content)).setText(text);
		feedback.findViewById(R.id.feedback_send).performClick();
		return feedback;
	}

	@Test
	public void aTextUnderThreeCharactersIsRefusedWithItsToast() {
		// With only two characters, no intent starts and the activity does not finish; the toast
		// alone is the reply.
		FeedbackActivity feedback = send("ab");
		assertEquals("Please write a little more...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivity());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void aLongerTextOpensTheMailChooserWithTheCheckedCategoryAndTheText() {
		Intent chooser = shadowOf(send("More planets, please")).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND mail intent in EXTRA_INTENT, so subject and text are
		// read from that inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback: Suggestion", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("More planets, please", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
