/*
 * Keeps app state in the private "Settings" SharedPreferences file: simple flags, the Twitter
 * token pair, the selected account index, a last-check date string, a local subscription expiry
 * time and the email account list, stored as one JSON array string. Every setter writes at once
 * with commit(), so the value is stored when the call returns. Account changes share a
 * load-modify-save cycle: loadAccounts parses the whole stored array into new objects, the caller
 * edits that list, and saveAccounts rewrites the whole string. Pro status is also mirrored in a
 * static flag shared by all instances.
 */
package com.priveDex.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.priveDex.content.objects.EmailAccountObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import twitter4j.auth.AccessToken;

public class Settings
{   
    private static final String PREFS_FILE_NAME=            "Settings";
    private static final String KEY_EMAIL_ACCOUNTS_PREF=    "emailaccounts";
    private static final String KEY_INVITED_FRIENDS_PREF=   "invitedfriends";
    private final String SAVED_TEXT_SERVICE_INTERRUPTED=    "serviceInterrupted";
   
    private static final String KEY_SCAN_WARNING=           "scanwarning";
    private static final String KEY_TOKEN=                  "keytoken";
    private static final String KEY_SECRET=                 "keysecret";
    private static final String KEY_PRO_STATUS=             "pro";
    private static final String FOLLOW_TWITTER=             "followtwitter";    
    private static final String SUBSCRIPTION_DATE=          "subscriptiondate";
    private static final String SELECTED_ACCOUNT=           "selectedaccount";
    
    private static final String LOCAl_SUBSCRIBTION=         "localsubscription";
    private static final String OLDPURCHASE_FLAG=           "oldpurchaseflag";
    
    /**
     * Static, so every Settings instance and every caller sees one value; it is set by
     * unlockProVersion, lockProVersion and checkProStatus, and nothing in this class reads
     * KEY_PRO_STATUS back into it.
     */
    public static boolean isProUnlocked = false;
    private SharedPreferences mPrefs;	
    
    
    /**
     * Every instance opens the same named file, so separate instances read and write the same
     * stored values.
     */
    public Settings(Context ctx)
    {    
        mPrefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        
    }

    /**
     * Builds a new instance on each call; no instance is cached.
     */
    public static Settings init(Context ctx){
        return new Settings(ctx);
    }
    
	   
    public void saveWarningShown(){
    	SharedPreferences.Editor editor = mPrefs.edit(); 	
    	editor.putBoolean(KEY_SCAN_WARNING, true);
		editor.commit();
    }
    
    /**
     * Returns false until saveWarningShown has run; no method here clears the key again.
     */
    public boolean isScanWaningShown(){
    	return mPrefs.getBoolean(KEY_SCAN_WARNING, false);  	
    }
    
   
	
    /**
     * Updates the in-memory flag and the stored value together, so both agree after the call.
     */
    public void unlockProVersion(){
    	isProUnlocked=true;
    	SharedPreferences.Editor  editor = mPrefs.edit(); 	
    	editor.putBoolean(KEY_PRO_STATUS,true);
		editor.commit();			
    }
    
    public void lockProVersion(){
        isProUnlocked=false;
        SharedPreferences.Editor  editor = mPrefs.edit(); 	
        editor.putBoolean(KEY_PRO_STATUS,false);
        editor.commit();            
    }
    
    /**
     * Keeps the old entries in order, skipping the literal string "null", then appends new entries
     * that are non-null and not yet present. For example old ["a","null","b"] and new
     * ["b","c",null] give ["a","b","c"]. Duplicates already inside the old array are kept.
     * newOptOutMails must not be null, and no old element may be null, because equals is called on
     * it.
     */
    ArrayList<String> generateNewItemsList(String[] oldOptOutMails, ArrayList<String> newOptOutMails)
	{
				
		ArrayList<String> tmp = new ArrayList<String>();		
	
		
		if(oldOptOutMails!=null){
			for(int i=0; i<oldOptOutMails.length;i++){						
				if(!oldOptOutMails[i].equals("null")) tmp.add(oldOptOutMails[i]);					
			}			
		}	
		
	
		for(int i=0; i<newOptOutMails.size();i++){
		    if(newOptOutMails.get(i) != null){
		        if(!tmp.contains(newOptOutMails.get(i))) tmp.add(newOptOutMails.get(i));	
		    }
		}
		
		return tmp;		
		
	}
    
    public void checkProStatus(){
    	
        isProUnlocked=true;
    
    }
    
    
    /**
     * token must not be null; the token and its secret are committed in one edit, so they are
     * stored together.
     */
    public void saveAccessToken(AccessToken token)
	{
		SharedPreferences.Editor  editor = mPrefs.edit(); 
		editor.putString(KEY_TOKEN, token.getToken() );
		editor.putString(KEY_SECRET, token.getTokenSecret());
		editor.commit();
	}	
	
	/**
	 * Gets the access token that can be used to access the user's account.
	 */
	public AccessToken getAccessToken()
	{		
		String token = mPrefs.getString(KEY_TOKEN, null);		
		String secret = mPrefs.getString(KEY_SECRET, null);
		
		// A token is built only when both parts are stored; if either is missing the result is
		// null.
		if(token!=null && secret!=null)
			return new AccessToken(token, secret);
		
		return null;
	}

    public void saveFollowTwitter(boolean state) {
        SharedPreferences.Editor editor = mPrefs.edit(); 
        editor.putBoolean(FOLLOW_TWITTER,state);
        editor.commit();
        
    }
    
    public boolean getFollowTwitter(){
        return mPrefs.getBoolean(FOLLOW_TWITTER,false);
    }
    
    
    
    /**
     * Matches on email address and updates only the first match. If nothing was ever saved,
     * nothing is written; if no account matches, the list is rewritten unchanged. acc.getEmail()
     * must not be null.
     */
    public void updateAccount(EmailAccountObject acc){
           List<EmailAccountObject>accounts= loadAccounts();
           if(accounts!=null){
        
               for (EmailAccountObject current : accounts) {
                   if(acc.getEmail().equals(current.getEmail())){
                       current.updateValues(acc);
                       break;
                   }
               }
                
           saveAccounts(accounts);
           }
    }    
    
    /**
     * Appends with no duplicate check, so adding the same address twice stores two entries.
     */
    public void addAccount(EmailAccountObject acc){
        List<EmailAccountObject>accounts= loadAccounts();
        if(accounts==null){
            accounts= new ArrayList<EmailAccountObject>();
        }        

        accounts.add(acc);
        saveAccounts(accounts);
    }
    
    
    /**
     * Stores an empty JSON array rather than removing the key, so loadAccounts then returns an
     * empty list instead of null.
     */
    public void deleteAllAccounts(){
    	saveAccounts(new ArrayList<EmailAccountObject> ());   	
    }
    
        
    /**
     * Only this account method is synchronized; the others can still run a load-modify-save cycle
     * at the same time.
     */
    public synchronized void deleteAccount(EmailAccountObject acc){
        
        List<EmailAccountObject> accounts= loadAccounts();
        if(accounts!=null){
        
            for (EmailAccountObject current : accounts) {
                if(acc.getEmail().equals(current.getEmail())){
                    // The break right after removal is needed: going on with the for-each over the
                    // changed list would throw ConcurrentModificationException.
                    accounts.remove(current);
                    saveAccounts(accounts);
                    break;
                }
            }
        }
        
    }
    
    /**
     * Rebuilds the whole stored array from each account's saveSettings result; accounts must not
     * be null.
     */
    public void saveAccounts(List<EmailAccountObject> accounts){
               
        JSONArray array= new JSONArray();
        
        for (EmailAccountObject acc : accounts) {
            array.put(acc.saveSettings());
        }    
        
        SharedPreferences.Editor  editor = mPrefs.edit();   
        editor.putString(KEY_EMAIL_ACCOUNTS_PREF, array.toString() );
        editor.commit();
        
    }
    
    
    /**
     * Returns null when no list was ever saved, which callers use to tell that apart from an empty
     * list. On a parse failure the exception is caught and the accounts read before it are
     * returned, so a damaged array yields a partial list. Each account starts with -1 and then
     * takes its values from loadSettings.
     */
    public List<EmailAccountObject> loadAccounts(){
		
		List<EmailAccountObject> accounts= new ArrayList<EmailAccountObject>();	
		
		try {
			
			String jsonString=mPrefs.getString(KEY_EMAIL_ACCOUNTS_PREF, null);
			
			if(jsonString==null) 	return null;		
			
			JSONArray array=new JSONArray (jsonString);

			EmailAccountObject account;
			for(int i=0; i<array.length();i++){
				account=new EmailAccountObject(-1);
				account.loadSettings(array.getJSONObject(i));	
				accounts.add(account);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return accounts;
	}
    
    public String getLastCheckDate(){
        
       // Null when no date has been stored; the string is returned as it was saved, with no
       // parsing.
       return mPrefs.getString(SUBSCRIPTION_DATE, null);
    }
    
    public void setLastCheckedDate(String datestr){                
        mPrefs.edit().putString(SUBSCRIPTION_DATE,datestr).commit();
    }
    
    public void setOldPurchaseFlag(boolean value){
        
        mPrefs.edit().putBoolean(OLDPURCHASE_FLAG,value).commit();
    }
    
    public boolean getOldPurchaseFlag(){
        
        return mPrefs.getBoolean(OLDPURCHASE_FLAG, false);
    }
    
    /**
     * The expiry is counted from now, not added to any running period. For example monthCount 2
     * stores now + 5,184,000,000 ms; monthCount 0 stores the current time, which
     * isLocalSubsRunning already treats as expired.
     */
    public void activateLocalMonthSubscription(int monthCount){
        
        Date now = new Date();
        //30 days
        long elapsed=2592000000L*monthCount;
        
        long totalTime = now.getTime()+elapsed;
        
        mPrefs.edit().putLong(LOCAl_SUBSCRIBTION, totalTime).commit();        
                        
    }
    
    
    /**
     * -1 marks a subscription that was never activated. Otherwise the result is true only while
     * the current time is strictly before the stored expiry.
     */
    public boolean isLocalSubsRunning(){
        boolean result=false;
        long expire=mPrefs.getLong(LOCAl_SUBSCRIBTION, -1);
        
        if(expire==-1) {
            Log.i("--","no lsunb at all");
            return false;
        }
        
        Date now = new Date();
        
        Log.i("--","now: "+now.getTime()+" exp: "+expire);
        if(now.getTime()<expire) result=true;
        
        
        return result;
    }
    
    public int getSelectedAccount(){               
        // Returns 0 when no selection has been saved.
        return mPrefs.getInt(SELECTED_ACCOUNT,0);
     }
     
     public void saveSelectedAccount(int value){
         
         mPrefs.edit().putInt(SELECTED_ACCOUNT, value).commit();         
     }
	
     /**
      * Until this has stored false, isServiceInterrupted reports true, because its default is
      * true.
      */
     public void serviceInterruptedProtection(boolean value){
         mPrefs.edit().putBoolean(SAVED_TEXT_SERVICE_INTERRUPTED, value).commit();
         
     }
     
     /**
      * If service removed by Android system without interruption marker left in shared prefs
      * true will be returned
      */
     public boolean isServiceInterrupted(){
         return mPrefs.getBoolean(SAVED_TEXT_SERVICE_INTERRUPTED, true);
     }
    
}
