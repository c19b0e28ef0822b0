/*
 * Stand-in for Google's OAuth 2.0 sign-in service: the authorization page (/o/oauth2/auth), the
 * token endpoint (/o/oauth2/token) and the user-info endpoint (/oauth2/v2/userinfo) that
 * com.priveDex.scribe.CustomGoogleApi20 and GoogleOauthActivity call. Google's service can't be
 * reached here, so this plain HTTP server on 127.0.0.1 answers those requests; the system property
 * unlistr.google.oauthBase set to getBaseUrl() points the app at it.
 * There is no password page: the authorization page signs in the address given as login_hint and
 * redirects to redirect_uri with a code. Codes are single-use; the tokens it issues are random, and
 * only tokens it issued are accepted.
 */
package google.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignInServer {
	public static final long ACCESS_TOKEN_SECONDS = 3600;

	/** What a code or token was issued for. */
	private static class Grant {
		final String email, clientId, redirectUri;
		String clientSecret;
		long expiresAt;

		Grant(String email, String clientId, String redirectUri) {
			this.email = email;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
		}
	}

	private final HttpServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Grant> mCodes = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> mRefreshTokens = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> mAccessTokens = new ConcurrentHashMap<String, Grant>();

	/** Listens on 127.0.0.1 at the given port (0: any free port) once started. */
	public GoogleSignInServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/o/oauth2/auth", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException { authorize(exchange); }
		});
		mServer.createContext("/o/oauth2/token", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException { token(exchange); }
		});
		mServer.createContext("/oauth2/v2/userinfo", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException { userInfo(exchange); }
		});
	}

	public void start() { mServer.start(); }

	public void stop() { mServer.stop(0); }

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/**
	 * Accepts any client_id and redirect_uri and ignores scope and access_type, whereas Google
	 * checks them against the registered client. A code stays in mCodes until it is redeemed and
	 * never expires, unlike Google's short-lived codes.
	 */
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		String email = query.get("login_hint");
		String clientId = query.get("client_id");
		String redirectUri = query.get("redirect_uri");
		if (!"code".equals(query.get("response_type")) || clientId == null || redirectUri == null || email == null) {
			send(exchange, 400, "text/plain", "response_type=code, client_id, redirect_uri and login_hint are needed");
			return;
		}
		String code = newSecret();
		mCodes.put(code, new Grant(email, clientId, redirectUri));
		String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, "UTF-8");
		if (query.get("state") != null)
			location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/html", "<a href=\"" + location + "\">Continue</a>");
	}

	private void token(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
		String grantType = form.get("grant_type");
		String clientId = form.get("client_id");
		String clientSecret = form.get("client_secret");
		JSONObject answer = new JSONObject();
		try {
			Grant grant;
			if ("authorization_code".equals(grantType)) {
				String code = form.get("code");
				grant = code == null ? null : mCodes.remove(code);
				if (grant == null || !grant.clientId.equals(clientId) || !grant.redirectUri.equals(form.get("redirect_uri"))
						|| clientSecret == null) {
					error(exchange, "invalid_grant");
					return;
				}
				// the secret used first is the client's from then on
				grant.clientSecret = clientSecret;
				// Every code exchange returns a refresh token, whereas Google returns one only for
				// access_type=offline; refresh tokens here never expire.
				String refreshToken = newSecret();
				mRefreshTokens.put(refreshToken, grant);
				answer.put("refresh_token", refreshToken);
			} else if ("refresh_token".equals(grantType)) {
				String refreshToken = form.get("refresh_token");
				grant = refreshToken == null ? null : mRefreshTokens.get(refreshToken);
				if (grant == null || !grant.clientId.equals(clientId) || !grant.clientSecret.equals(clientSecret)) {
					error(exchange, "invalid_grant");
					return;
				}
			} else {
				error(exchange, "unsupported_grant_type");
				return;
			}
			Grant access = new Grant(grant.email, grant.clientId, grant.redirectUri);
			access.expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000;
			String accessToken = newSecret();
			mAccessTokens.put(accessToken, access);
			answer.put("access_token", accessToken);
			answer.put("token_type", "Bearer");
			answer.put("expires_in", ACCESS_TOKEN_SECONDS);
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	private void userInfo(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim()
				: parseForm(exchange.getRequestURI().getRawQuery()).get("access_token");
		Grant grant = token == null ? null : mAccessTokens.get(token);
		if (grant == null || grant.expiresAt < System.currentTimeMillis()) {
			send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		try {
			JSONObject answer = new JSONObject();
			// Only email and verified_email are sent; Google's v2 answer also carries id and, with
			// the profile scope, name and picture.
			answer.put("email", grant.email);
			answer.put("verified_email", true);
			send(exchange, 200, "application/json", answer.toString());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private String newSecret() {
		return new BigInteger(130, mRandom).toString(32);
	}

	private void error(HttpExchange exchange, String error) throws IOException {
		send(exchange, 400, "application/json", "{\"error\":\"" + error + "\"}");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (form == null)
			return values;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}
}
