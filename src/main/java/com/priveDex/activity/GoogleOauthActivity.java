/*
 * Runs Google's OAuth 2.0 authorization-code sign-in in a WebView and returns the tokens and the
 * address to the screen that started it. getIntentForStart builds the start intent, and onCreate
 * loads the authorization URL with a login hint. OauthWebViewClient catches the redirect to
 * CALLBACK_URL and hands it to onCallback. onCallback swaps the code for tokens and reads the
 * address on a background thread, then finishes on the UI thread with RESULT_OK or
 * RESULT_CANCELED. Callers read the result intent through getAccessToken, getRefreshToken and
 * getEmail.
 */
package com.priveDex.activity;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.priveDex.R;
import com.priveDex.scribe.CustomGoogleApi20;

/* Google sign-in in a WebView: the code from the redirect is exchanged for the access and
 * refresh tokens, and the signed-in address is read from the user-info endpoint.
 * */
public class GoogleOauthActivity extends BaseActivity {

	// client id and secret, as in MailSender
	private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID" + ".apps.googleusercontent.com";
	private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
	/** Loopback redirect of an installed app: the WebView catches it and never loads it. */
	public static final String CALLBACK_URL = "http://localhost";

	private static final String EXTRA_EMAIL = "email";
	private static final String EXTRA_ACCESS_TOKEN = "access_token";
	private static final String EXTRA_REFRESH_TOKEN = "refresh_token";

	private OAuthService mService;
	private WebView mBrowser;
	/**
	 * Set by the first redirect that is handled, since both hooks of the WebViewClient can see the
	 * same redirect; without it the code would be exchanged twice.
	 */
	private boolean mCodeTaken;

	/**
	 * The password isn't sent anywhere: Google's own page asks for it.
	 */
	public static Intent getIntentForStart(Context context, String email, String password) {
		Intent intent = new Intent(context, GoogleOauthActivity.class);
		intent.putExtra(EXTRA_EMAIL, email);
		return intent;
	}

	public static String getAccessToken(Intent data) {
		return data.getStringExtra(EXTRA_ACCESS_TOKEN);
	}

	public static String getRefreshToken(Intent data) {
		return data.getStringExtra(EXTRA_REFRESH_TOKEN);
	}

	public static String getEmail(Intent data) {
		return data.getStringExtra(EXTRA_EMAIL);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_oauth);
		mService = new ServiceBuilder().provider(CustomGoogleApi20.class).apiKey(CLIENT_ID)
				.apiSecret(CLIENT_SECRET).callback(CALLBACK_URL).scope(CustomGoogleApi20.SCOPE).build();

		mBrowser = (WebView) findViewById(R.id.googleoauth_browser);
		mBrowser.getSettings().setJavaScriptEnabled(true);
		mBrowser.setWebViewClient(new OauthWebViewClient());
		// OAuth 2.0 has no request token, so null is passed.
		String url = mService.getAuthorizationUrl(null);
		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		// The address is URL-encoded so that characters such as '@' or '+' survive as one query
		// value.
		if (email != null)
			url += "&login_hint=" + OAuthEncoder.encode(email);
		mBrowser.loadUrl(url);
	}

	static boolean isCallback(String url) {
		return url != null && (url.startsWith(CALLBACK_URL + "/") || url.startsWith(CALLBACK_URL + "?"));
	}

	/**
	 * Takes the code (or the refusal) from the redirect and signs in off the UI thread.
	 */
	void onCallback(String url) {
		if (mCodeTaken)
			return;
		// The flag is set on the UI thread, where both WebViewClient hooks run, before any work
		// begins.
		mCodeTaken = true;
		// Google puts "code" in the redirect on consent and "error" when the user refuses.
		final String code = Uri.parse(url).getQueryParameter("code");
		if (code == null) {
			Log.i("googleoauth", "sign-in refused: " + Uri.parse(url).getQueryParameter("error"));
			fail();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String accessToken = null, refreshToken = null, email = null;
				try {
					// The exchange is a network call, which is why it runs on this thread and not
					// the UI thread.
					Token token = mService.getAccessToken(null, new Verifier(code));
					accessToken = token.getToken();
					// Token has no field for the refresh token, so it is read from the raw JSON
					// answer; if the answer lacks it, it stays null.
					JSONObject answer = new JSONObject(token.getRawResponse());
					if (answer.has(EXTRA_REFRESH_TOKEN))
						refreshToken = answer.getString(EXTRA_REFRESH_TOKEN);
					email = readEmail(accessToken);
				} catch (Exception e) {
					Log.e("googleoauth", "sign-in failed", e);
				}
				final Intent result = new Intent();
				result.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
				result.putExtra(EXTRA_REFRESH_TOKEN, refreshToken);
				result.putExtra(EXTRA_EMAIL, email);
				// Success depends only on the address, because any exception above leaves email
				// null.
				final boolean success = email != null;
				// setResult, finish and the Toast in fail() touch the activity, so they go back to
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (success) {
							setResult(RESULT_OK, result);
							finish();
						} else
							fail();
					}
				});
			}
		}).start();
	}

	/** The signed-in address, from the user-info endpoint. */
	static String readEmail(String accessToken) throws Exception {
		OAuthRequest request = new OAuthRequest(Verb.GET, CustomGoogleApi20.getUserInfoEndpoint());
		// The access token is sent as a Bearer header, not signed the OAuth 1 way.
		request.addHeader("Authorization", "Bearer " + accessToken);
		Response response = request.send();
		if (!response.isSuccessful())
			throw new Exception("user info: " + response.getCode() + " " + response.getBody());
		// The "email" field of the user-info answer is read, which is the same key as EXTRA_EMAIL.
		return new JSONObject(response.getBody()).getString(EXTRA_EMAIL);
	}

	void fail() {
		Toast.makeText(this, R.string.googleoauth_error, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	class OauthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isCallback(url)) {
				onCallback(url);
				return true;
			}
			return false;
		}

		// older WebViews don't ask shouldOverrideUrlLoading for a server's redirect
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (isCallback(url)) {
				// Loading is stopped so the WebView never tries to open the local callback
				// address.
				view.stopLoading();
				onCallback(url);
			}
		}
	}
}
