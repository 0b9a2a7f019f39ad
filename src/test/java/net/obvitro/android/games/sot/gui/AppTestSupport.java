package net.obvitro.android.games.sot.gui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.utils.Common;

import org.robolectric.Robolectric;

/**
 * Starts the app the way its launcher does and lets the screens' background work finish.
 */
public class AppTestSupport {

	/** Runs posted UI work and waits a moment for other threads, until done says so. */
	public static void idleUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	/** StartActivity, created, started and resumed, with the universe loaded. */
	public static StartActivity start() {
		final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		idleUntil(() -> Common.isLoadError() || activity.findViewById(R.id.start_skirmish).isEnabled());
		return activity;
	}

	/** The texts of the visible TextViews (buttons too) under view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}
}
