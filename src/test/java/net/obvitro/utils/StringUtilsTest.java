/*
 * Checks under Robolectric that StringUtils.process turns each "$$" into one literal dollar sign,
 * while a tag such as "$+3$" still becomes its text, here "3".
 */
package net.obvitro.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void doubledDollarIsALiteralDollar() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("Costs $5", StringUtils.process(activity, "Costs $$5").toString());
		assertEquals("1 $ is 2 $ and 3", StringUtils.process(activity, "1 $$ is 2 $$ and $+3$").toString());
	}
}
