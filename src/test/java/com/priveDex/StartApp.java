/*
 * Resolves the manifest's launcher activity, starts it under Robolectric and prints its class and
 * the activity it starts next. After running the main looper and building that next activity, it
 * prints the message of any dialog left showing. It asserts nothing and fails only if a step
 * throws.
 */
package com.priveDex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command (mvn -q test -Dtest=StartApp). Opens the app the way a user
 * does, the launcher activity of the manifest under Robolectric, and prints where it goes and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.priveDex");
		// The resolved activity name is loaded below with Class.forName.
		String launcher = UnlistrApp.getContext().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		System.out.println("Launcher: " + launcher + " (application " + UnlistrApp.getContext().getClass().getName() + ")");
		Intent next = shadowOf(Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get()).getNextStartedActivity();
		System.out.println("It opens: " + (next == null ? "nothing" : next.getComponent().getClassName()));
		// Runs queued main-thread work so the launcher's posted actions settle before the next
		// screen is built.
		shadowOf(Looper.getMainLooper()).idle();
		if (next != null)
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog's message is printed; the cast expects its message view to be a
		// TextView.
		if (dialog != null && dialog.isShowing())
			System.out.println("It shows: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
	}
}
