/*
 * Covers the upgrade screen's purchase and restore against InAppBillingService bound through the
 * shadow application, and the account screen's menu items, including a Twitter follow through the
 * local API server. It also covers the web browser's callback handling, the file logger and the
 * text-size helpers. Static flags on Settings, the upgrade screen, the billing class and
 * TwitterTools persist between tests, so reset returns them to locked, unpaid and not following.
 * Activity starts are read from the application's shadow.
 */
package com.priveDex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.priveDex.activity.AccountActivity;
import com.priveDex.activity.TwitterAuthActivity;
import com.priveDex.activity.UpgradeScreenActivity;
import com.priveDex.activity.WebBrowserActivity;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import twitter.api.TwitterApiServer;
import twitter4j.auth.AccessToken;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 (go pro, restore), 18 (menus), 21 (debug log file), 22 (text fitting). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private final Application app = org.robolectric.RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		Settings.isProUnlocked = false;
		UpgradeScreenActivity.isCheckOnly = false;
		UpgradeScreenActivity.isPurchased = false;
		// Clears any purchases a previous test marked.
		InAppBillingService.reset();
		TwitterTools.instance = null;
		TwitterTools.isFollowing = false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Text of the latest dialog's message; fails if no dialog was shown.
	 */
	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private String next() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** The upgrade screen, bound to the billing stand-in where the device's store would answer. */
	private UpgradeScreenActivity upgrade() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers a bindService for this intent with the given component and binder,
		// so the screen connects to InAppBillingService without a store app.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService().onBind(bind));
		UpgradeScreenActivity screen = Robolectric.buildActivity(UpgradeScreenActivity.class).setup().get();
		// The connection callback is posted, so the looper runs before the screen is used.
		idle();
		return screen;
	}

	@Test
	public void unpaidStoreLeavesProLocked() {
		UpgradeScreenActivity screen = upgrade();
		screen.unlockPro(null);
		idle();
		assertFalse(Settings.isProUnlocked);
		// A restore with nothing bought shows the failure message and keeps pro locked.
		screen.inappPurchase(null);
		idle();
		assertEquals(screen.getString(R.string.upgradescreen_purchaserestore_fail), message());
		assertFalse(Settings.isProUnlocked);
	}

	@Test
	public void paidItemUnlocksProAndARestoreFindsIt() {
		// Marking the item bought as an in-app product is enough for unlockPro.
		InAppBillingService.setPurchased("inapp", "unlistr_subscription");
		UpgradeScreenActivity screen = upgrade();
		screen.unlockPro(null);
		idle();
		assertTrue(Settings.isProUnlocked);
		assertEquals(screen.getString(R.string.upgrade_message), message());

		// Relocks and marks the same item as a subscription; with isCheckOnly set, opening the
		// screen alone runs the restore check and shows the restored message.
		new Settings(app).lockProVersion();
		InAppBillingService.reset();
		InAppBillingService.setPurchased("subs", "unlistr_subscription");
		UpgradeScreenActivity.isCheckOnly = true;
		screen = upgrade();
		assertEquals(screen.getString(R.string.upgradescreen_purchaserestored), message());
		assertTrue(Settings.isProUnlocked);
	}

	@Test
	public void menuItemsFollowLikeHelpAndGoPro() throws Exception {
		TestMail servers = new TestMail();
		EmailAccountObject account = servers.storedAccount(EmailAccountObject.MailProtocol.POP3);
		// The servers stop right after the account is stored; the menu items tested here need only
		// the stored account.
		servers.stop();
		TwitterApiServer twitter = TestMail.twitter();
		// The server knows this token as user menureader, and the saved access token makes the app
		// act as that user.
		twitter.addAccount("1-menu", "menureader");
		new Settings(app).saveAccessToken(new AccessToken("1-menu", "secret"));
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, new Intent().putExtra("account", account)).setup().get();
		shadowOf(app).clearNextStartedActivities();

		shadowOf(screen).clickMenuItem(R.id.menu_follotwitter);
		// The follow finishes off the main thread; the wait ends when TwitterTools.isFollowing
		// turns true.
		TestMail.waitFor(() -> TwitterTools.isFollowing, 10000);
		assertTrue(twitter.isFollowing("menureader", "unlistr"));
		assertTrue(new Settings(app).getFollowTwitter());

		shadowOf(screen).clickMenuItem(R.id.menu_like);
		Intent like = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		// The like item opens a view intent whose data ends with the fan page id resource.
		assertTrue(like.getDataString().endsWith(screen.getString(R.string.unlistr_fanpageid)));

		shadowOf(screen).clickMenuItem(R.id.menu_gopro_scanresult);
		assertEquals(UpgradeScreenActivity.class.getName(), next());

		shadowOf(screen).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getString(R.string.helpurl), help.getStringExtra("url"));
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, help).setup().get();
		WebView page = browser.findViewById(R.id.webbrowser_browser);
		assertEquals(screen.getString(R.string.helpurl), shadowOf(page).getLastLoadedUrl());
		// An ordinary page stays in the WebView; only the callback URL is taken over.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://unlistr.example/help/more"));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, TwitterAuthActivity.CALLBACK_URL + "?oauth_verifier=v"));
		// Taking over the callback starts an intent carrying the full callback URL and finishes
		// the browser; TwitterAuthActivity then finishes on that intent.
		Intent callback = shadowOf(app).getNextStartedActivity();
		assertTrue(browser.isFinishing());
		assertEquals(TwitterAuthActivity.CALLBACK_URL + "?oauth_verifier=v", callback.getDataString());
		assertTrue(Robolectric.buildActivity(TwitterAuthActivity.class, callback).setup().get().isFinishing());
	}

	@Test
	public void debugLogFileHoldsHeaderLinesAndStackTraces() throws Exception {
		FileLogger logger = new FileLogger();
		// Lines logged before open or after close must not reach the file, as checked below.
		logger.log("before open");
		logger.open(app);
		logger.logHeader();
		logger.log("scan started");
		logger.logStackTrace(new IllegalStateException("fetch failed"));
		logger.logCurrentStack();
		logger.close();
		logger.log("after close");
		// The log is read from external storage as UTF-8.
		String text = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Unlistr.debug.log").toPath()), "UTF-8");
		assertTrue(text.startsWith("Unlistr file debug logger created"));
		// The header carries the version name from package info, followed by a newline.
		assertTrue(text.contains("Unlistr public version: " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + "\n"));
		assertTrue(text.contains("\nscan started\n"));
		assertTrue(text.contains("java.lang.IllegalStateException: fetch failed"));
		assertTrue(text.contains("at com.priveDex.FileLogger.logCurrentStack"));
		assertFalse(text.contains("before open") || text.contains("after close"));

		File log = new File(Environment.getExternalStorageDirectory(), "Unlistr.debug.log");
		// A directory with the log's name leaves open unable to create the file; the test then
		// only needs open and close not to throw.
		assertTrue(log.delete() && log.mkdir()); // open can't create the file
		logger = new FileLogger();
		logger.open(app);
		logger.close();
	}

	/** Real text measuring (native graphics) runs in its own sandbox, where the plain Application spares a second load of the app's native library. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(application = Application.class)
	public void bestTextSizeFitsTheBox() {
		Paint paint = new Paint();
		paint.setTextSize(20);
		String text = "Unsubscribe";
		int byWidth = TextTools.getBestTextSizeByWidth(text, 100, paint);
		int byHeight = TextTools.getBestTextSizeByHeight(text, 30, paint);
		// Both helpers leave the paint's own size at 20.
		assertEquals(20f, paint.getTextSize(), 0);
		// At size 20 the word is wider than it is tall.
		assertTrue(TextTools.getTextWidth(text, paint) > TextTools.getTextHeight(text, paint));
		paint.setTextSize(byWidth);
		// byWidth is the largest size whose width stays under 100, since one point more reaches
		// 100 or beyond; byHeight is checked the same way against 30.
		assertTrue(TextTools.getTextWidth(text, paint) < 100);
		paint.setTextSize(byWidth + 1);
		assertTrue(TextTools.getTextWidth(text, paint) >= 100);
		paint.setTextSize(byHeight);
		assertTrue(TextTools.getTextHeight(text, paint) < 30);
		paint.setTextSize(byHeight + 1);
		assertTrue(TextTools.getTextHeight(text, paint) >= 30);
	}
}
