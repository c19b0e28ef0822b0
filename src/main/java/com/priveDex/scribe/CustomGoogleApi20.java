/*
 * Adapts scribe's OAuth 2.0 flow to Google's sign-in endpoints: it builds the consent URL,
 * exchanges an authorization code through GoogleService, and trades a stored refresh token for a
 * new access token. Every endpoint goes through base(), so one system property can point the whole
 * flow at another host, as the tests do with a local sign-in server. The property is read on each
 * call, so it must be set before a URL or request is built.
 */
package com.priveDex.scribe;

import org.json.JSONObject;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * Google's OAuth 2.0 endpoints for scribe. Google wants the token request as a POST with its
 * parameters in the body and a grant_type, and answers in JSON.
 */
public class CustomGoogleApi20 extends DefaultApi20 {

	/**
	 * System property with the base URL (scheme, host and port) of the sign-in service. When it is
	 * not set, Google's own hosts are used.
	 */
	public static final String BASE_PROPERTY = "unlistr.google.oauthBase";

	/** IMAP/SMTP mail access and the user's e-mail address. */
	public static final String SCOPE = "https://mail.google.com/ email";

	private static final String ACCOUNTS_HOST = "https://accounts.google.com";
	private static final String API_HOST = "https://www.googleapis.com";

	static String base(String googleHost) {
		String base = System.getProperty(BASE_PROPERTY);
		return base == null || base.length() == 0 ? googleHost : base;
	}

	/** Answers the signed-in user's profile (with "email") for a bearer access token. */
	public static String getUserInfoEndpoint() {
		return base(API_HOST) + "/oauth2/v2/userinfo";
	}

	@Override
	public String getAccessTokenEndpoint() {
		return base(ACCOUNTS_HOST) + "/o/oauth2/token";
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// offline access with a forced consent page, so that a refresh token is issued
		String url = base(ACCOUNTS_HOST) + "/o/oauth2/auth?response_type=code&access_type=offline&approval_prompt=force"
				+ "&client_id=" + OAuthEncoder.encode(config.getApiKey())
				+ "&redirect_uri=" + OAuthEncoder.encode(config.getCallback());
		// The client id and callback above are already URL-encoded. The scope parameter is added
		// only when the config carries one.
		if (config.hasScope())
			url += "&scope=" + OAuthEncoder.encode(config.getScope());
		return url;
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		// Hands scribe GoogleService instead of its default service, so the code exchange sends a
		// POST body with grant_type.
		return new GoogleService(this, config);
	}

	/**
	 * Gets a new access token for a refresh token.
	 * @return the access token, or null when the service refused or could not be reached
	 */
	public static String refreshToken(String refreshToken, String clientId, String clientSecret) {
		// A missing refresh token returns at once, with no network call.
		if (refreshToken == null)
			return null;
		try {
			// A new instance is made only to reach the endpoint, so the base property applies here
			// too.
			OAuthRequest request = new OAuthRequest(Verb.POST, new CustomGoogleApi20().getAccessTokenEndpoint());
			request.addBodyParameter(OAuthConstants.CLIENT_ID, clientId);
			request.addBodyParameter(OAuthConstants.CLIENT_SECRET, clientSecret);
			request.addBodyParameter("refresh_token", refreshToken);
			request.addBodyParameter("grant_type", "refresh_token");
			// Blocks until the server answers.
			Response response = request.send();
			// A status other than success gives null, for example for a refused refresh token. So
			// do any exception below and JSON without an access_token. Callers see only null,
			// never the cause.
			if (!response.isSuccessful())
				return null;
			return new JSONObject(response.getBody()).getString(OAuthConstants.ACCESS_TOKEN);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sends the code exchange as Google wants it; the raw JSON answer stays in the Token. */
	static class GoogleService extends OAuth20ServiceImpl {
		private final DefaultApi20 mApi;
		private final OAuthConfig mConfig;

		/**
		 * The superclass gets the same api and config, and it builds the authorization URL.
		 * Keeping them here lets getAccessToken build the exchange.
		 */
		GoogleService(DefaultApi20 api, OAuthConfig config) {
			super(api, config);
			mApi = api;
			mConfig = config;
		}

		@Override
		public Token getAccessToken(Token requestToken, Verifier verifier) {
			// Verb and endpoint come from the api, so the POST verb and the base property of
			// CustomGoogleApi20 both apply.
			OAuthRequest request = new OAuthRequest(mApi.getAccessTokenVerb(), mApi.getAccessTokenEndpoint());
			request.addBodyParameter(OAuthConstants.CLIENT_ID, mConfig.getApiKey());
			request.addBodyParameter(OAuthConstants.CLIENT_SECRET, mConfig.getApiSecret());
			request.addBodyParameter(OAuthConstants.CODE, verifier.getValue());
			request.addBodyParameter(OAuthConstants.REDIRECT_URI, mConfig.getCallback());
			request.addBodyParameter("grant_type", "authorization_code");
			Response response = request.send();
			// The body is handed to the JSON extractor without checking the status. The returned
			// Token keeps the raw body, so fields other than the access token stay readable from
			// it.
			return mApi.getAccessTokenExtractor().extract(response.getBody());
		}
	}
}
