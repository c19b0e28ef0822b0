/*
 * Stand-in for Twitter's REST API 1.1, which can't be reached here: a plain HTTP server on
 * 127.0.0.1 answering the four calls that twitter4j makes for com.priveDex.TwitterTools
 * (account/verify_credentials, friendships/show, friendships/create, statuses/update) with the JSON
 * twitter4j parses. twitter4j is pointed at it through its own configuration: the system property
 * twitter4j.restBaseURL set to getBaseUrl() before twitter4j's configuration is first read.
 * Signed-in users are the access tokens given to addAccount; a request whose OAuth token is not one
 * of them is refused (401), as Twitter does. Follows and posted statuses are kept in memory.
 */
package twitter.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiServer {

	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private final HttpServer mServer;
	private final Map<String, String> mAccounts = new HashMap<String, String>();
	private final Map<String, Long> mUserIds = new HashMap<String, Long>();
	private final Map<String, Set<String>> mFollows = new HashMap<String, Set<String>>();
	private final Map<String, List<String>> mStatuses = new HashMap<String, List<String>>();
	private long mLastStatusId = 0;

	/** Port 0 lets the system choose one; getPort tells which. */
	public TwitterApiServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/1.1/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/1.1/";
	}

	/** Signs screenName in under the OAuth access token accessToken. */
	public synchronized void addAccount(String accessToken, String screenName) {
		mAccounts.put(accessToken, screenName);
	}

	public synchronized void follow(String source, String target) {
		Set<String> follows = mFollows.get(key(source));
		if (follows == null) {
			follows = new HashSet<String>();
			mFollows.put(key(source), follows);
		}
		follows.add(key(target));
	}

	public synchronized boolean isFollowing(String source, String target) {
		Set<String> follows = mFollows.get(key(source));
		return follows != null && follows.contains(key(target));
	}

	/** The texts that screenName has posted, oldest first. */
	public synchronized List<String> getStatuses(String screenName) {
		List<String> statuses = mStatuses.get(key(screenName));
		return statuses == null ? new ArrayList<String>() : new ArrayList<String>(statuses);
	}

	// Screen names are not case-sensitive.
	private static String key(String screenName) {
		return screenName.toLowerCase(Locale.US);
	}

	void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String user = signedInUser(exchange);
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath().substring("/1.1/".length());
			if (user == null) {
				status = 401;
				body = error(89, "Invalid or expired token.");
			} else if (path.equals("account/verify_credentials.json")) {
				body = user(user).toString();
			} else if (path.equals("friendships/show.json")) {
				body = relationship(params.get("source_screen_name"), params.get("target_screen_name")).toString();
			} else if (path.equals("friendships/create.json") && params.containsKey("screen_name")) {
				follow(user, params.get("screen_name"));
				body = user(params.get("screen_name")).toString();
			} else if (path.equals("statuses/update.json") && params.containsKey("status")) {
				body = postStatus(user, params.get("status")).toString();
			} else {
				status = 404;
				body = error(34, "Sorry, that page does not exist.");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String signedInUser(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null) return null;
		Matcher token = OAUTH_TOKEN.matcher(authorization);
		// Only the oauth_token is looked up. The OAuth signature, timestamp and nonce are never
		// checked, unlike Twitter, which refuses a request whose signature doesn't match.
		return token.find() ? mAccounts.get(URLDecoder.decode(token.group(1), "UTF-8")) : null;
	}

	// The query's parameters, and a form body's.
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) form.write(buffer, 0, n);
		for (String part : ((query == null ? "" : query) + "&" + form.toString("UTF-8")).split("&")) {
			int equals = part.indexOf('=');
			if (equals > 0) params.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"), URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
		}
		return params;
	}

	private synchronized JSONObject user(String screenName) throws JSONException {
		Long id = mUserIds.get(key(screenName));
		if (id == null) {
			// Ids are given out as 1, 2, 3 in the order names are first seen, and any name gets
			// one. On Twitter, an id is fixed for each account and an unknown screen name is an
			// error.
			id = (long) mUserIds.size() + 1;
			mUserIds.put(key(screenName), id);
		}
		// The name is just the screen name here, whereas Twitter returns the display name the
		// account chose.
		return new JSONObject().put("id", id).put("id_str", id.toString()).put("screen_name", screenName).put("name", screenName);
	}

	private JSONObject relationship(String source, String target) throws JSONException {
		JSONObject sourceJson = user(source).put("following", isFollowing(source, target)).put("followed_by", isFollowing(target, source));
		JSONObject targetJson = user(target).put("following", isFollowing(target, source)).put("followed_by", isFollowing(source, target));
		return new JSONObject().put("relationship", new JSONObject().put("source", sourceJson).put("target", targetJson));
	}

	private synchronized JSONObject postStatus(String screenName, String text) throws JSONException {
		List<String> statuses = mStatuses.get(key(screenName));
		if (statuses == null) {
			statuses = new ArrayList<String>();
			mStatuses.put(key(screenName), statuses);
		}
		// Repeated texts and texts of any length are accepted, unlike Twitter, which refuses a
		// duplicate status or one over its length limit.
		statuses.add(text);
		SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		long id = ++mLastStatusId;
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
				.put("created_at", twitterDate.format(new Date())).put("user", user(screenName));
	}

	private static String error(int code, String message) {
		return "{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}";
	}
}
