/*
 * Loads per-provider mail server presets from an XML file, downloading it when a network is
 * connected and otherwise reading the bundled asset, and parses them into the static list mInfo
 * that all instances share. run() does this load on the background thread. setupAccount and
 * setupAcountWithDomain match an address or domain against each preset's '|'-separated domain
 * substrings and copy the first matching preset's incoming and outgoing settings and icon URL onto
 * the account. If called before the background load has parsed, they parse the bundled copy
 * synchronously and set mIsTaskAbandoned so run() keeps that result.
 */
package com.priveDex.content.objects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.priveDex.UnlistrApp;
import com.priveDex.content.XMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads email settings XML file from server and parses it's content 
 * Has setupAccount() method to assign the necessary settings for Email accounts.
 *
 */
public class EmailSettings extends Thread {

	private static final String TAG = "EmailSettingsManager";

	/**
	 * Child element names inside each preset element of the XML.
	 */
	private static final String DOMAIN_KEY = "domain";
	private static final String SERVICE_KEY = "service";
	private static final String USERNAME_KEY = "username";
	private static final String ISERVER_KEY = "i-server";
	private static final String IPORT_KEY = "i-port";
	private static final String IENCRYPT_KEY = "i-encrypt";
	private static final String ISTARTLS_KEY = "i-start-tls";
	private static final String SAUTH_KEY = "s-auth";
	private static final String SAUTH_SAME_KEY = "s-auth-same";
	private static final String SSERVER_KEY = "s-server";
	private static final String SPORT_KEY = "s-port";
	private static final String SENCRYPT_KEY = "s-encrypt";
	private static final String SSTARTLS_KEY = "s-start-tls";
	private static final String ICON_KEY = "icon";
	private static final String VERSION_KEY = "Version";

	/**
	 * Compared with equals, so only the exact lowercase text counts as true.
	 */
	private static final String YES_PATTERN = "yes";
	/**
	 * A username value of exactly "full@" means the login is the whole address; any other value
	 * means the part before '@'.
	 */
	private static final String USERNAME_PATTERN = "full@";
	private static final String IMAP_PATTERN = "imap";
	/**
	 * DOM node name of the whitespace text between elements, which parsing skips.
	 */
	private static final String TEXT_PATTERN = "#text";
	private static final String ROOT_KEY = "EmailDictionarySettings";

	/**
	 * Only a preset named exactly this gets notifications and OAuth2 enabled.
	 */
	private static final String GOOGLE_PATTERN = "Google";
	/**
	 * The '*' is replaced with the chosen icon name.
	 */
	private static final String ImageBaseURL = "http://settings-host.example/download/emailicons/*.png";
	private static final String ImageDefault = "http://settings-host.example/download/emailicons/Default@2x.png";
	private static final String ImagePattern = "*";
	private static final String SettingsURL = "https://settings-host.example/download/EmailSettings.xml";
	private static final String FileName = "EmailSettings.xml";
	
	/**
	 * Set by setupEmailAccount when it parses synchronously; once set, run() discards its own
	 * parse, and nothing in this class clears it.
	 */
	private static volatile boolean mIsTaskAbandoned;

	/**
	 * Becomes true once the server copy or the bundled copy has been read. run() skips loading
	 * when it is set, and setupEmailAccount when mInfo has been parsed as well.
	 */
	private static volatile boolean mIsDataLoaded;
	/**
	 * Null until a parse finishes; shared by every instance of this class.
	 */
	public static volatile List<EmailSettingsInfo> mInfo;

	@Override
	public void run() {
		// A thread started after the data is loaded does nothing.
		if (!mIsDataLoaded) {
			String xml = getXML(false);
			// Keeps run() from replacing a list already built by setupEmailAccount.
			if (!mIsTaskAbandoned) {
				mInfo = parseData(xml);
			}
		}
	}

	/**
	 * Try to load XML from server. If not possible, load local
	 */
	private String getXML(boolean forceLocalLoader) {
		// Returns null only when both the download and the asset read fail.
		String xml = null;
		ConnectivityManager cm = (ConnectivityManager) UnlistrApp.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (!forceLocalLoader) {
			if (netInfo != null && netInfo.isConnected()) {
				// Connected to the Internet
				XMLParser parser = new XMLParser();
				try {
					xml = parser.getXmlFromUrl(SettingsURL);
					mIsDataLoaded = true;
					Log.i(TAG, "email settings loaded");
				} catch (Exception e) {
					// Any download failure falls through to the bundled asset.
					xml = null;
				}
			}
		}
		if (xml == null) {
			try (InputStream is = UnlistrApp.getContext().getAssets()
						.open(FileName)) {
				// The buffer is sized by available() and filled by one read; the bytes are decoded
				// with the platform default charset.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				xml = new String(buffer);
				mIsDataLoaded = true;
			} catch (Exception e) {
				// xml stays null here, so parseData returns an empty list.
				e.printStackTrace();
			}
		}
		return xml;
	}

	/**
	 * Parse loaded file content
	 */
	private List<EmailSettingsInfo> parseData(String xml) {
		List<EmailSettingsInfo> info = new ArrayList<EmailSettingsInfo>();
		if(xml != null) {
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xml); // getting DOM element
	
			// Only the first root element is used; each of its element children becomes one preset
			// named after its tag.
			NodeList nl = doc.getElementsByTagName(ROOT_KEY).item(0)
					.getChildNodes(); // TODO NPE
	
			for (int i = 0; i < nl.getLength(); i++) {
				Node currentItem = nl.item(i);
				String currentName = nl.item(i).getNodeName();
				// The Version element and whitespace text nodes are not presets.
				if (currentName.equals(VERSION_KEY)
						|| currentName.equals(TEXT_PATTERN)) {
					continue;
				}
				EmailSettingsInfo emailInfo = new EmailSettingsInfo();
				emailInfo.presetName = currentName;
	
				NodeList list = currentItem.getChildNodes();
				// Unknown tags are ignored, and a repeated tag overwrites the earlier value.
				for (int j = 0; j < list.getLength(); j++) {
					Node item = list.item(j);
					String name = list.item(j).getNodeName();
	
					if (name.equals(DOMAIN_KEY)) {
						// Only the domain is trimmed; other values are compared or parsed as they
						// stand, so surrounding whitespace makes the yes checks false.
						emailInfo.domainRegExp = item.getTextContent().trim();
					}
					if (name.equals(SERVICE_KEY)) {
						// Exactly "imap" selects IMAP; anything else leads to POP3 in initAccount.
						emailInfo.isImap = item.getTextContent().equals(
								IMAP_PATTERN);
					}
					if (name.equals(USERNAME_KEY)) {
						emailInfo.isFullUsername = item.getTextContent().equals(
								USERNAME_PATTERN);
					}
					if (name.equals(ISERVER_KEY)) {
						emailInfo.iServer = item.getTextContent();
					}
					if (name.equals(IPORT_KEY)) {
						// A non-numeric port makes parseInt throw NumberFormatException, which
						// parseData does not catch.
						emailInfo.iPort = Integer.parseInt(item
								.getTextContent());
					}
					if (name.equals(IENCRYPT_KEY)) {
						emailInfo.iEncrypt = item.getTextContent().equals(
								YES_PATTERN);
					}
					if (name.equals(ISTARTLS_KEY)) {
						emailInfo.iStarTls = item.getTextContent().equals(
								YES_PATTERN);
					}
					if (name.equals(SAUTH_KEY)) {
						emailInfo.sAuth = item.getTextContent().equals(
								YES_PATTERN);
					}
					if (name.equals(SAUTH_SAME_KEY)) {
						emailInfo.sAuthSame = item.getTextContent().equals(
								YES_PATTERN);
					}
					if (name.equals(SSERVER_KEY)) {
						emailInfo.sServer = item.getTextContent();
					}
					if (name.equals(SPORT_KEY)) {
						emailInfo.sPort = Integer.parseInt(item.getTextContent());
					}
					if (name.equals(SENCRYPT_KEY)) {
						emailInfo.sEncrypt = item.getTextContent().equals(
								YES_PATTERN);
					}
					if (name.equals(SSTARTLS_KEY)) {
						emailInfo.sStarTls = item.getTextContent().equals(
								YES_PATTERN);
					}
					if (name.equals(ICON_KEY)) {
						// Appends the @2x suffix to each alternative, so "a|b" becomes
						// "a@2x|b@2x"; the alternatives line up by index with the domain
						// alternatives.
						emailInfo.iconName = item.getTextContent().replace("|", "@2x|") + "@2x";
					}
				}
				// Presets stay in file order, and the first match wins in setupEmailAccount.
				info.add(emailInfo);
			}
		}
		return info;
	}

	/**
	 * Setups Email account using own parsing settings
	 */
	public void setupAcountWithDomain(EmailAccountObject account, String domain) {
		// The domain is matched instead of the account's address; the login is still derived from
		// the account's email in initAccount.
		setupEmailAccount(account, domain);
	}
	
	/**
	 * Setups account with loaded parsing settings form EmailSettings.xml file(s)
	 * Returns true on success
	 */
	public boolean setupAccount(EmailAccountObject account) {
		// On false the account still gets the default icon link.
		return setupEmailAccount(account, account.getEmail());
	}

	private boolean setupEmailAccount(EmailAccountObject account, String sEmail) {
		boolean isFound = false;

		// The background load has not finished (or has read the file but not yet parsed it), so
		// the bundled copy is parsed here. The task is marked abandoned so run() keeps this result.
		if (!mIsDataLoaded || mInfo == null) {
			Log.i(TAG, "no settings data, forcing local fecthing");
			mIsTaskAbandoned = true;
			String xml = getXML(true);
			mInfo = parseData(xml);
		}

		// The first preset with any alternative contained in sEmail wins.
		for (int i = 0; i < mInfo.size(); i++) {
			String pattern = mInfo.get(i).domainRegExp;
			// idx says which alternative matched and picks the matching icon.
			int idx = indexOfMatch(sEmail, pattern);
			if (idx > -1) {
				EmailSettingsInfo emailInfo = mInfo.get(i);
				boolean isGoogle = emailInfo.presetName
						.equals(GOOGLE_PATTERN);
				account.setNeedGNotification(isGoogle);
				account.setOauth2(isGoogle);
				initAccount(account, emailInfo);
				account.setIconLink(getIconURL(emailInfo.iconName, idx));
				isFound = true;
				break;
			}
		}
		if (!isFound) {
			account.setIconLink(ImageDefault);
		}
		return isFound;
	}

	private void initAccount(EmailAccountObject account, EmailSettingsInfo emailInfo) {

		if (emailInfo.isImap)
			account.setProtocol(EmailAccountObject.MailProtocol.IMAP);
		else
			account.setProtocol(EmailAccountObject.MailProtocol.POP3);

		if (emailInfo.isFullUsername) {
			account.setSMTPLogin(account.getEmail());
			account.setLogin(account.getEmail());
		} else {
			int idx = account.getEmail().indexOf("@");
			String login = account.getEmail().substring(0, idx);
			account.setSMTPLogin(login);
			account.setLogin(login);
		}
		// The outgoing password is always copied from the account password.
		account.setSMTPPassword(account.getPassword());

		account.setSMTPHost(emailInfo.sServer);
		account.setSMTPPort(emailInfo.sPort);
		account.setUseSMTPSSL(emailInfo.sEncrypt);
		account.setOutgoingStarTls(emailInfo.sStarTls);
		account.setUseSameSmtpPassword(emailInfo.sAuthSame);

		account.setHost(emailInfo.iServer);
		account.setPort(emailInfo.iPort);
		account.setUseSSL(emailInfo.iEncrypt);
		account.setIncomingStarTls(emailInfo.iStarTls);
	}

	private String getIconURL(String icon, int idx) {
		String iconName;
		// For example, icon "a@2x|b@2x" with idx 1 picks "b@2x" and yields the base URL with
		// "b@2x" in place of '*'; with fewer icons than alternatives the first icon is used.
		String[] icons = icon.split("\\|");
		if (idx >= icons.length) {
			iconName = icons[0];
		} else {
			iconName = icons[idx];
		}
		return ImageBaseURL.replace(ImagePattern, iconName);
	}

	private int indexOfMatch(String string, String pattern) {
		String[] subs = pattern.split("\\|");
		// A pattern made only of separators, such as "||", splits to length 0 because trailing
		// empty strings are dropped.
		if (subs.length != 0) {
			for (int i = 0; i < subs.length; i++) {
				if (string.contains(subs[i])) {
					return i;
				}
			}
		} else {
			Log.w(TAG, "invalid pattern detected: " + pattern);
		}
		return -1;
	}
}
