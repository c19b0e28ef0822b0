/*
 * Holds the settings of one mail account (incoming server, outgoing SMTP server, folder lists,
 * schedule and OAuth 2.0 state) and moves them to and from a flat JSONObject. saveSettings writes
 * each field under a fixed key, spreading each folder list over a count key plus one key per
 * index, and loadSettings reads the same keys back, so the two must change together. updateValues
 * copies every field from another instance, and the accessors read or replace single fields. A new
 * instance starts with 100 emails to scan and INBOX as its only selected and scheduled folder,
 * while the ignore and cached lists stay null until set or loaded.
 */
package com.priveDex.content.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAccountObject implements Serializable{

    /**
     * Key names shared by saveSettings and loadSettings, so renaming one means values saved under
     * the old name are no longer found on load. The folder keys are prefixes that get the list
     * index appended, so the second scheduled folder is stored under scheduled_folders1.
     */
    private static final String SCHEDULED_FOLDERS_KEY = "scheduled_folders";
    private static final String SCHEDULED_FOLDERS_COUNT_KEY = "scheduled_folders_count";
    private static final String IMAGE_URL_KEY = "imageurlkey";
    private static final String NEED_G_NOT_KEY = "needgnot_key";
    private static final String CACHEDFOLDERS_KEY = "cachedfolders";
    private static final String CACHEDFOLDERS_COUNT_KEY = "cachedfolders_count";
    private static final String OAUTH2_KEY = "OAUTH2_KEY";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    public static final String EXTRA_ACCOUNT = "account";
	/**
	 * Stored in JSON as a boolean rather than by name: true for IMAP and false otherwise.
	 */
	public enum MailProtocol { POP3, IMAP };
	
	private boolean mNeedGNotification;
	private MailProtocol protocol;
	private String email;
	private String login;
	private String password;
	private String host;
	private String scheduleTime;
	private String scheduleDate;	
	private int port;
	private int emailsToScan;
	private long id = 0;
	
	private String smtpHost;
	private String smtpPassword;
	private String smtpLogin;
	private int smtpPort;
	
	/**
	 * Null after construction, and the add and remove helpers below dereference it without a
	 * check, so setIgnoreList, or a loadSettings call that gets past emailsToScan, must run first.
	 */
	private List<String> ignoreList;
	private List<String> selectedFolders;
	private List<String> mScheduledFolders;
	/**
	 * Null after construction; saveSettings writes it only when non-null, and loadSettings fills
	 * it only when the scheduled folder keys are also present.
	 */
	private List<String> mCachedFolders;
	
	private String iconLink;
	
	private boolean useSMTPSSL;
	private boolean useSSL;
	private boolean useSMTPAuth;
	private boolean useSameSmtpPassword;
	private boolean scheduleEnabled = false;
	private int scheduleOption = 0;
	
	private boolean incomingStarTls;
	private boolean outgoingStarTls;
	
	// OAuth 2.0
	private boolean oauth2;
	private String refreshToken; // will be null if not set.
	
	/**
	 * Both folder lists start non-null and holding INBOX, which saveSettings relies on because it
	 * reads their sizes without a null check.
	 */
	public EmailAccountObject(long id)
	{
		emailsToScan = 100;
		this.id = id;
		selectedFolders = new ArrayList<String>();
		selectedFolders.add("INBOX");
        mScheduledFolders = new ArrayList<String>();
		mScheduledFolders.add("INBOX");
	}
	
	
	/**
	 * Builds a new JSONObject from the current fields on every call. With org.json, putting a null
	 * value removes the key, so null strings such as the passwords, icon link or refresh token are
	 * simply absent from the result, and loadSettings reads those with optString or isNull. Any
	 * exception is printed and the object filled so far is returned, so a caller cannot tell a
	 * partial result from a full one.
	 */
	public JSONObject saveSettings()
	{
		JSONObject settings = new JSONObject();
		try {
			
			//incoming server.
			settings.put("host", host);
			settings.put("email", email);
			settings.put("login", login);
			settings.put("password", password);
			settings.put("port", port);
			settings.put("useSSL", useSSL);
			
			//sending server.
			settings.put("smtpAuth", useSMTPAuth);
			settings.put("useSameSmtpPassword", useSameSmtpPassword);
			settings.put("smtpHost", smtpHost);
			settings.put("smtpLogin", smtpLogin);
			settings.put("smtpPassword", smtpPassword);
			settings.put("smtpPort", smtpPort);
			settings.put("smtpSSL", useSMTPSSL);
			
			settings.put("id", id);
			settings.put("inStarTls", incomingStarTls);
			settings.put("outStarTls", outgoingStarTls);
			
			// A null protocol also writes false, so it loads back as POP3.
			if(protocol == MailProtocol.IMAP)
				settings.put("protocol", true);
			else
				settings.put("protocol", false);
			
			settings.put("emailsToScan", emailsToScan);
			
			//folder.
			settings.put("scheduleEnabled", scheduleEnabled);
			settings.put("scheduleOption", scheduleOption);
			settings.put("scheduleDate", scheduleDate);
			settings.put("scheduleTime", scheduleTime);
			
			// Lists are flattened into scalar keys: the list INBOX, Sent becomes
			// selectedFoldersCount 2, selectedFolder0 INBOX and selectedFolder1 Sent. Each loop
			// below resets the shared index i to 0 before reusing it.
			settings.put("selectedFoldersCount", selectedFolders.size());
			int i = 0;
			for(i=0; i < selectedFolders.size(); i++)
				settings.put("selectedFolder"+i, selectedFolders.get(i));
			
			settings.put(SCHEDULED_FOLDERS_COUNT_KEY, mScheduledFolders.size());
            for(i=0; i < mScheduledFolders.size(); i++)
                settings.put(SCHEDULED_FOLDERS_KEY+i, mScheduledFolders.get(i));

			// When null, no count key is written, and loadSettings then leaves the cached list at
			// whatever value it held before.
			if(mCachedFolders != null) {
				settings.put(CACHEDFOLDERS_COUNT_KEY, mCachedFolders.size());
				for(i=0; i < mCachedFolders.size(); ++i) {
					settings.put(CACHEDFOLDERS_KEY+i, mCachedFolders.get(i));
				}
			}

			// When null, no ignoreListCount is written; loadSettings then ends with an empty list
			// rather than null, because it creates the list before reading the count.
			if(ignoreList != null)
			{
				settings.put("ignoreListCount", ignoreList.size());
				for(i=0; i < ignoreList.size(); i++)
					settings.put("ignoreList" + i, ignoreList.get(i));
			}
			
			settings.put(IMAGE_URL_KEY, iconLink);
			settings.put(NEED_G_NOT_KEY, mNeedGNotification);

			// oauth stuff
			settings.put(OAUTH2_KEY, oauth2);
			settings.put(REFRESH_TOKEN_KEY, refreshToken);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return settings;
	}
	
	/**
	 * The keys read outside an inner try are required. The first missing one jumps to the outer
	 * catch, and every field after it keeps its previous value. Optional keys have their own try,
	 * so saves without them still load. The passwords and the SMTP login may have been saved as
	 * null, so they load as null when absent.
	 */
	public void loadSettings(JSONObject settings)
	{
		try {
			//incoming server.
			host = settings.getString("host");
			email = settings.getString("email");
			login = settings.getString("login");
			password = settings.optString("password", null);
			port = settings.getInt("port");
			useSSL = settings.getBoolean("useSSL");
			
			//sending server.
			useSMTPAuth = settings.getBoolean("smtpAuth");
			smtpHost = settings.getString("smtpHost");
			smtpLogin = settings.optString("smtpLogin", null);
			smtpPassword = settings.optString("smtpPassword", null);
			smtpPort = settings.getInt("smtpPort");
			useSMTPSSL = settings.getBoolean("smtpSSL");
			incomingStarTls = settings.getBoolean("inStarTls");
			outgoingStarTls = settings.getBoolean("outStarTls");
			
			try
			{
				useSameSmtpPassword = settings.getBoolean("useSameSmtpPassword");
			}catch(Exception ignore){}
			
			id = settings.getInt("id");
			
			boolean isIMAP = settings.getBoolean("protocol");
			if(isIMAP)
				protocol = MailProtocol.IMAP;
			else
				protocol = MailProtocol.POP3;
			
			emailsToScan = settings.getInt("emailsToScan");

			// A missing count leaves the previous list, such as the constructor's INBOX, because
			// the new list is made only after the count is read. A missing indexed key stops the
			// loop and keeps the folders read before it.
			try{
				int selectedFolderCount = settings.getInt("selectedFoldersCount");
				selectedFolders = new ArrayList<String>();

				for(int i=0; i < selectedFolderCount; i++)
					selectedFolders.add(settings.getString("selectedFolder"+i));
			}catch(Exception ignore){}
			
			// The four schedule values share one try, so a missing one leaves itself and every
			// later schedule value at their previous values, while those before it keep what was
			// just read.
			try{
				//folder schedule settings.
				scheduleEnabled = settings.getBoolean("scheduleEnabled");
				scheduleOption = settings.getInt("scheduleOption");
				scheduleDate = settings.getString("scheduleDate");
				scheduleTime = settings.getString("scheduleTime"); 
          }catch(Exception ignore){}
			
			// Unlike the folder blocks, the list is replaced before the count is read, so a save
			// without ignoreListCount loads as an empty list.
			try{
				ignoreList = new ArrayList<String>();
				int ignoreListCount = settings.getInt("ignoreListCount");
				for(int i=0; i < ignoreListCount; i++)
					ignoreList.add(settings.getString("ignoreList"+i));
			}catch(JSONException e){}

			try {
				// Both values share one try. The icon key is absent when it was saved as null, so
				// it loads as null and the flag is still read.
				iconLink = settings.optString(IMAGE_URL_KEY, null);
				mNeedGNotification = settings.getBoolean(NEED_G_NOT_KEY);
			} catch(JSONException ignore){}

            // The cached folders are read only after every scheduled folder loads. If the
            // scheduled count or any scheduled key is missing, the cached list keeps its previous
            // value.
            try {
                int schedule_count = settings.getInt(SCHEDULED_FOLDERS_COUNT_KEY);
                mScheduledFolders = new ArrayList<String>();

                for(int i=0; i < schedule_count; ++i)
                    mScheduledFolders.add(settings.getString(SCHEDULED_FOLDERS_KEY+i));

				int cached_folders_count = settings.getInt(CACHEDFOLDERS_COUNT_KEY);
				mCachedFolders = new ArrayList<String>();

				for(int i=0; i < cached_folders_count; ++i)
					mCachedFolders.add(settings.getString(CACHEDFOLDERS_KEY+i));
            } catch(JSONException ignore){}

			// Read outside any inner try, so a save without the OAuth flag jumps to the outer
			// catch and the refresh token is not updated. isNull is true both for a missing key
			// and for JSON null, so a token saved as null loads as null instead of throwing.
			oauth2 = settings.getBoolean(OAUTH2_KEY);
			refreshToken = settings.isNull(REFRESH_TOKEN_KEY) ? null : settings.getString(REFRESH_TOKEN_KEY);

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every field from another account, id included. The lists are assigned by reference,
	 * not copied, so after this call both objects share the same folder and ignore lists, and a
	 * change made through either is seen by both.
	 */
	public void updateValues(EmailAccountObject naccount)
	{
		host = naccount.host;
		email = naccount.email;
		login = naccount.login;
		password = naccount.password;
		port = naccount.port;
		useSSL = naccount.useSSL;
		useSMTPAuth = naccount.useSMTPAuth;
		useSameSmtpPassword = naccount.useSameSmtpPassword;
		smtpHost = naccount.smtpHost;
		smtpLogin = naccount.smtpLogin;
		smtpPassword = naccount.smtpPassword;
		smtpPort = naccount.smtpPort;
		useSMTPSSL = naccount.useSMTPSSL;
		protocol = naccount.protocol;
		emailsToScan = naccount.emailsToScan;
		selectedFolders = naccount.selectedFolders;
		scheduleEnabled = naccount.scheduleEnabled;
		scheduleOption = naccount.scheduleOption; 
		scheduleDate = naccount.scheduleDate;	  
		scheduleTime = naccount.scheduleTime;	
		ignoreList = naccount.ignoreList;
		id = naccount.id;
		incomingStarTls =naccount.incomingStarTls;
		outgoingStarTls = naccount.outgoingStarTls;
		iconLink = naccount.iconLink;
        mNeedGNotification = naccount.mNeedGNotification;
        mScheduledFolders = naccount.mScheduledFolders;
		mCachedFolders = naccount.mCachedFolders;
		oauth2 = naccount.oauth2;
		refreshToken = naccount.refreshToken;
	}
	
	public MailProtocol getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(MailProtocol protocol)
	{
		this.protocol = protocol;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public String getEmailDomain()
	{
		String domain = "";
        if(email != null)
        {
            int start = email.lastIndexOf("@");
            if(start > 0){
                domain = email.substring(start, email.length());
            }
        }

		return domain;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getLogin()
	{
		return login;
	}
	
	public void setLogin(String login)
	{
		this.login = login;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public boolean getUseSSL()
	{
		return useSSL;
	}
	
	public void setUseSSL(boolean usessl)
	{
		useSSL = usessl;
	}
	
	public boolean getUseSMTPAuth()
	{
		return useSMTPAuth;
	}
	
	public void setUseSMTPAuth(boolean usesmtp)
	{
		useSMTPAuth = usesmtp;
	}
	
	public String getSMTPHost()
	{
		return smtpHost;
	}
	
	public void setSMTPHost(String host)
	{
		smtpHost = host;
	}
	
	public String getSMTPLogin()
	{
		return smtpLogin;
	}
	
	public void setSMTPLogin(String login)
	{
		smtpLogin = login;
	}
	
	public int getSMTPPort()
	{
		return smtpPort;
	}
	
	public void setSMTPPort(int port)
	{
		smtpPort = port;
	}
	
	public String getSMTPPassword()
	{
		return smtpPassword;
	}
	
	public void setSMTPPassword(String password)
	{
		smtpPassword = password;
	}
	
	public boolean getUseSMTPSSL()
	{
		return useSMTPSSL;
	}
	
	public void setUseSMTPSSL(boolean usessl)
	{
		useSMTPSSL = usessl;
	}

	
	public int getEmailToScan()
	{
		return emailsToScan;
	}
	
	public void setEmailsToScan(int amount)
	{
		emailsToScan = amount;
	}

	public List<String> getSelectedFolders()
	{
		return selectedFolders;
	}
	
	public void setSelectedFolders(List<String> folders)
	{
		selectedFolders = folders;
	}
	
	public boolean getScheduleEnabled()
	{
		return scheduleEnabled;
	}
	
	public void setScheduleEnabled(boolean enabled)
	{
		scheduleEnabled = enabled;
	}
	
	public int getScheduleOption()
	{
		return scheduleOption;
	}
	
	public String getScheduleDate()
	{
		return scheduleDate;
	}
	
	public void setScheduleDate(String date)
	{
		scheduleDate = date;
	}
	
	public void setScheduleOptions(int option)
	{
		scheduleOption = option;
	}
	
	public String getScheduleTime()
	{
		return scheduleTime;
	}
	
	public void setScheduleTime(String time)
	{
		scheduleTime = time;
	}
	
	public List<String> getIgnoreList()
	{
		return ignoreList;
	}
	
	public void setIgnoreList(List<String> list)
	{
		ignoreList = list;
	}
	
	/**
	 * Appends without checking for duplicates, unlike addToIgnoreListSingleItem.
	 */
	public void addToIgnoreList(List<String> items)
	{
		ignoreList.addAll(items);
	}
	
	/**
	 * The check uses equals, so an item already in the list is not added a second time.
	 */
	public void addToIgnoreListSingleItem(String item)
	{
		if(!ignoreList.contains(item))
			ignoreList.add(item);
	}
	
	/**
	 * Removes only the first matching entry.
	 */
	public void removeFromIgnoreList(String item)
	{
		ignoreList.remove(item);
	}
	
	/**
	 * Removes every occurrence of each given item.
	 */
	public void removeIgnoreList(List<String> items)
	{
		ignoreList.removeAll(items);
	}
	
	public boolean getIncomingStarTls()
	{
		return incomingStarTls;
	}
	
	public void setIncomingStarTls(boolean starTls)
	{
		incomingStarTls = starTls;
	}
	
	public boolean getOutgoingStarTls()
	{
		return outgoingStarTls;
	}
	
	public void setOutgoingStarTls(boolean starTls)
	{
		outgoingStarTls = starTls;
	}
	
	public boolean getUseSameSmtpPassword()
	{
		return useSameSmtpPassword;
	}
	
	public void setUseSameSmtpPassword(boolean useSameSmtpPassword)
	{
		this.useSameSmtpPassword = useSameSmtpPassword;
	}
	
	public String getIconLink()
	{
		return iconLink;
	}
	
	public void setIconLink(String link)
	{
		iconLink = link;
	}

    public boolean getNeedGNotification(){ return mNeedGNotification; }
    public void setNeedGNotification(boolean flag){ mNeedGNotification = flag; }

    public List<String> getScheduledFolders(){return mScheduledFolders;}
    public void setScheduledFolders(List<String> folders){mScheduledFolders = folders;}

	public List<String> getCachedFolders(){return mCachedFolders;}
	public void setCachedFolders(List<String> folders){mCachedFolders = folders;}

	public boolean isOauth2() { return oauth2; }
	public void setOauth2(boolean oauth2) { this.oauth2 = oauth2; }
	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
}
