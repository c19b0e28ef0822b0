/*
 * Posts a tweet or follows the account in twitterName through twitter4j, with OAuth sign-in
 * through signpost. A caller gets the shared instance from getInstance, sets a message with
 * sendTweet (no message means follow) and starts it as a thread; run uses a stored access token if
 * one exists, otherwise requestAuth opens the authorization page and acceptAuth later resumes.
 * OperationHandler does the network work and clears the shared instance, so the next request gets
 * a fresh, startable thread. FollowChecker separately refreshes the stored follow flag. All UI
 * goes through BaseActivity.topActivity on its UI thread.
 */
package com.priveDex;

import android.app.Activity;
import android.content.Intent;

import com.priveDex.activity.BaseActivity;
import com.priveDex.activity.TwitterAuthActivity;
import com.priveDex.activity.WebBrowserActivity;
import com.priveDex.content.Settings;

import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterTools extends Thread  {
  
  DefaultOAuthProvider provider;
  CommonsHttpOAuthConsumer consumer; 
  
  boolean mClientFound = false;
  
  private Twitter mTwitter;
  
  private DialogBuilder mBuilder = new DialogBuilder();
  private String mTweet;
  private AccessToken mToken;
  private CallBack mCallback;
  private HideWaiter hWaiter = new HideWaiter();
  private ErrorDisplayer errorDialog = new ErrorDisplayer();
  
static String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
static String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
static String twitterName = "unlistr";

static String twitterToken;
static String twitterSecret;

boolean mSendTweet;
/**
 * Last known follow state, shared app-wide; set from settings, by FollowChecker and after a
 * successful follow.
 */
public static boolean isFollowing = false;

/**
 * Instance returned by getInstance; cleared by OperationHandler.run and when the network error
 * dialog is dismissed, since a Thread can be started only once.
 */
static TwitterTools instance;

  /**
   * Only the first call since the last reset creates the instance; the activity argument is not
   * kept.
   */
  public static TwitterTools getInstance(Activity act){
	  if (instance != null) return instance;
	  instance = new TwitterTools(act);
	  return instance;
  }
  
  /**
   * Publishes the cached follow flag from settings at once, then starts a FollowChecker to confirm
   * it online; does nothing without a top activity.
   */
  public void performFollowCheck() {
	  if (BaseActivity.topActivity == null) return;
	  Settings s = new Settings(BaseActivity.topActivity);
	  isFollowing = s.getFollowTwitter();
	    FollowChecker checker = new FollowChecker();
	    checker.start();
  }
  
  public void resetInstance(){
	  instance = null;
  }

  TwitterTools(Activity act){
    
    mTwitter = new TwitterFactory().getInstance();
  }
  
  /**
   * Resumes after the browser sign-in: starts an OperationHandler that turns the request token
   * into an access token with the given value, then follows or tweets according to mTweet.
   */
  public void acceptAuth(String url){
    OperationHandler r = new OperationHandler();
    r.setExtraData(url, mTweet);
    r.start();
  }
  
  /**
   * Fetches a request token for the consumer key pair and opens the authorization URL in
   * WebBrowserActivity; provider and consumer are kept for the later access token exchange in
   * OperationHandler. Any failure shows the network error dialog.
   */
  void requestAuth(){
    try {
      provider = new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
  
      consumer= new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
      String authUrl = provider.retrieveRequestToken(consumer, TwitterAuthActivity.CALLBACK_URL);
      
      Intent browserIntent = new Intent(BaseActivity.topActivity, WebBrowserActivity.class);
      browserIntent.putExtra("url", authUrl);
      BaseActivity.topActivity.startActivity(browserIntent);

    } catch (Exception e) {
      displayError();
      e.printStackTrace();
    }
  }
  
  /**
   * Only records the message; the tweet is sent once the thread is started.
   */
  public void sendTweet(String tweet){
    mTweet = tweet;
    mSendTweet = true;
  }
  
  public void followUnlistr(){
    mSendTweet = false;
  }
  
  public class ErrorDisplayer implements Runnable {
    public void run(){
      mBuilder.showMessageDialog(BaseActivity.topActivity, "Error", "An error has occured...", null);
    }
  }
  
  /**
   * Runs when the thread starts: with a stored token the work goes straight to OperationHandler,
   * otherwise the sign-in flow begins.
   */
  @Override
  public void run(){
    Settings s = new Settings(BaseActivity.topActivity);
    
    mToken = s.getAccessToken();
    
    if (mToken != null){
      OperationHandler r = new OperationHandler();
      r.setExtraData(null, mTweet);
      r.start();
    } else {
      requestAuth();
    }
  }
  
  /**
   * Checks online whether the signed-in user follows twitterName, saves the answer and refreshes
   * the top activity's menu on its UI thread; returns at once without a stored token.
   */
  public class FollowChecker extends Thread {
    @Override
    public void run(){
      Settings s = new Settings(BaseActivity.topActivity);
      
      mToken = s.getAccessToken();
      
      if (mToken == null) return;
      
      // Any failure here, such as the IllegalStateException from a consumer set earlier, is
      // ignored.
      try {
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
      } catch (Exception e1) {
      }
      
      mTwitter.setOAuthAccessToken(mToken);
      
      try {
        Relationship relation = mTwitter.showFriendship(mTwitter.getScreenName(),twitterName);
        isFollowing = relation.isSourceFollowingTarget();
        s.saveFollowTwitter(isFollowing);
        if (BaseActivity.topActivity != null){
          BaseActivity.topActivity.runOnUiThread(new Runnable(){
            public void run(){
              BaseActivity.topActivity.updateMenu(BaseActivity.topActivity,null);
            }
          });
        }
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (TwitterException e) {
        e.printStackTrace();
      }
      
    }
  }
  
  /**
   * Shows the network error on the UI thread; dismissing it clears the instance so the next
   * getInstance builds a new one.
   */
  void displayError(){
    final DialogBuilder dBuilder = new DialogBuilder();
    
    BaseActivity.topActivity.runOnUiThread(new Runnable(){
      public void run(){
        dBuilder.showMessageDialog(BaseActivity.topActivity, "Error", BaseActivity.topActivity.getString(R.string.error_network), new CallBack(){
          public void call(int pos, Object o){
            instance = null;
          }
        });
      }
    });
  }
  
  public class HideWaiter implements Runnable{
    public void run(){
      mBuilder.hideWaiter();
    }
  }
  
  public class OperationHandler extends Thread{
    String mUrl;
    String mMessage;
    String mProgress;
    String mResultGood;
    
    /**
     * A null message selects following, with matching progress and success texts; otherwise the
     * message is tweeted.
     */
    public void setExtraData(String url, String message){
      mUrl = url;
      if (message == null) {
        mResultGood = "Your are now following @Unlistr";
        mProgress = "Following @Unlistr....";
      } else  {
        mMessage = message;
        mProgress = "Sending your tweet";
        mResultGood = "Tweet successful! Thanks.";
      }
    }
    
    @Override
    public void run(){
      // Cleared first, so this already started TwitterTools thread is never handed out again.
      instance = null;
      
      Settings s = new Settings(BaseActivity.topActivity);
      
      try {
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
        // Without a stored token the sign-in must have run, with provider and consumer from
        // requestAuth and mUrl from acceptAuth; otherwise the handler quits silently. The new
        // token is saved for later runs.
        if (mToken == null) {
          if (provider == null || mUrl == null) return;
          provider.retrieveAccessToken(consumer, mUrl);
          mToken = new AccessToken(consumer.getToken(), consumer.getTokenSecret());
          s.saveAccessToken(mToken);
        }
        mTwitter.setOAuthAccessToken(mToken);
      } catch (IllegalStateException e){
        // The consumer is set already: FollowChecker set it, with the same stored token.
      } catch (Exception e){
        e.printStackTrace();
        BaseActivity.topActivity.runOnUiThread(errorDialog);
        return;
      }
      
      BaseActivity.topActivity.runOnUiThread(new Runnable(){
        public void run(){
          mBuilder.showWaiter(BaseActivity.topActivity, mProgress);
        }
      });
      
      try {  
        if (mMessage == null){
          mTwitter.createFriendship(twitterName);
          isFollowing = true;
          s.saveFollowTwitter(isFollowing);
          if (BaseActivity.topActivity != null) {
            BaseActivity.topActivity.runOnUiThread(new Runnable(){
              public void run(){
                BaseActivity.topActivity.updateMenu(BaseActivity.topActivity,null);
              }
            });
          }
        } else {
          mTwitter.updateStatus(mMessage);
        }
      } catch (Exception e) {
        e.printStackTrace();
        BaseActivity.topActivity.runOnUiThread(errorDialog);
        return;
      } finally {
        // Runs on success and on error, so the waiter always closes; on error it is posted after
        // the error dialog.
        BaseActivity.topActivity.runOnUiThread(hWaiter);
      }
      
      // Reached only when the follow or tweet call did not throw.
      BaseActivity.topActivity.runOnUiThread(new Runnable(){
        public void run(){
          mBuilder.showMessageDialog("Back", BaseActivity.topActivity, "Succeeded", mResultGood, null);
        }
      });
    }
  }

}
