/*
 * Starts the launcher under Robolectric with and without a stored account to check where it sends
 * the user first. With none it starts the add-account screen. That screen shows a licence refusal,
 * and confirming the refusal closes it. With a stored account the launcher opens that account's
 * screen, passing the account as an extra.
 */
package com.priveDex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.priveDex.activity.AccountActivity;
import com.priveDex.activity.AccountListActivity;
import com.priveDex.activity.AddAccountActivity;
import com.priveDex.content.objects.EmailAccountObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstStartAsksForAnAccountAndTheLicenceCheckRefuses() {
		// With no stored accounts the launcher starts AddAccountActivity and finishes itself.
		AccountListActivity launcher = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		// Even after the main looper runs, the launcher has shown no dialog; the refusal belongs
		// to the next screen.
		assertNull(ShadowDialog.getLatestDialog());

		// The add-account screen is built from the launcher's intent, and creating it shows the
		// refusal dialog.
		AddAccountActivity screen = Robolectric.buildActivity(AddAccountActivity.class, next).setup().get();
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(refusal.isShowing());
		// Confirming the refusal closes the screen.
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void storedAccountOpensItsScreen() {
		TestMail servers = new TestMail();
		servers.storedAccount(EmailAccountObject.MailProtocol.IMAP);
		// storedAccount has already saved the account. The servers can stop at once, since the
		// launcher only reads storage.
		servers.stop();
		AccountListActivity launcher = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
		// The account arrives as a Serializable extra named "account".
		assertEquals(TestMail.EMAIL, ((EmailAccountObject) next.getSerializableExtra("account")).getEmail());
	}
}
