/*
 * Opens the credits from the start screen and checks them against the asset credits.txt. Every
 * line without a $ must appear in the shown text. The first clickable span must start an
 * ACTION_VIEW intent for an https address.
 */
package net.obvitro.android.games.sot.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

	@Test
	public void creditsShowWithWorkingLinks() throws Exception {
		StartActivity start = AppTestSupport.start();
		start.findViewById(R.id.start_credits).performClick();
		CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		TextView content = credits.findViewById(R.id.credits_content);
		// The asset is read as UTF-8 and compared line by line. Lines containing $ are not
		// compared.
		for (String line : new String(credits.getAssets().open("credits.txt").readAllBytes(), "UTF-8").split("\n")) {
			if (!line.contains("$")) {
				assertTrue(line, content.getText().toString().contains(line));
			}
		}
		assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
		ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
		// The span is clicked directly rather than through a touch event. The recorded intent is
		// what the link would open.
		links[0].onClick(content);
		Intent link = shadowOf(credits).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().startsWith("https://"));
	}
}
