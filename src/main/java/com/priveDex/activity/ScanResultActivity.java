/*
 * Shows the results of a mail scan as one row per sender, lets the user select rows, and then
 * either adds those senders to their accounts' ignore lists or hands the matching emails to the
 * unsubscribe screen. onCreate takes the scanned emails from ScanProgressActivity's static list,
 * narrowed to one account when the intent names it. buildUI then runs generateList (filter and
 * group), sortList and a ScanResultAdapter whose checkbox callback keeps selectedEmails in step.
 * The selection is keyed by sender name and drives the two buttons and the select menu title.
 * UnlistrApp.isInResultsScreen is set while the screen is up and is cleared when the user leaves
 * by back.
 */
package com.priveDex.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.Logger;
import com.priveDex.R;
import com.priveDex.UnlistrApp;
import com.priveDex.adapter.ScanResultAdapter;
import com.priveDex.content.MailFetcher;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.priveDex.content.objects.MailAnalysisResultObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ScanResultActivity extends BaseActivity
{
	/**
	 * Sender names (fromName) of the checked rows; add and remove come only from the adapter
	 * callback, and an ignore action clears it.
	 */
	private List<String>selectedEmails=new ArrayList<String>();
	public static final String ACCOUNT_ID_EXTRA="account_id_extra",ACCOUNT_EMAIL_ID_EXTRA="account_email_id_extra";
	private String mAccountEmail="";
	private ListView mList;
	private List<ResultSummary> mItems;
	/**
	 * Same list object as ScanProgressActivity.mEmails, so ignore-list updates to its elements are
	 * seen there too.
	 */
	private volatile ArrayList<EmailObject> mEmails;
	private ScanResultAdapter mAdapter;
	private TextView mTitleBad,mTextBad,mTitle,mFreeHint;
	/**
	 * Hand-off to UnsubscribeProgressActivity, filled by generateUnsunscribeEmailsList just before
	 * that activity is started.
	 */
	public static ArrayList<EmailObject> unsubscribeEmails;
	private Pattern mHostPattern;
	private Button mIgnore,mUnsubscribe;
	private MenuItem mSelectItem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate so the check below sees the activity that was on top before
		// this one, even if the base class records a new top.
		BaseActivity lastAc=BaseActivity.topActivity;
		super.onCreate(savedInstanceState);
		// No results screen while a scan is still running.
		if(UnlistrApp.isScanning)
		{
			finish();
			return;
		}
		// Keeps a second results screen from opening over this one or over the unsubscribe screens
		// that follow it.
		if(this.isInBlockScreen(lastAc))
		{
			finish();
			return;
		}
		UnlistrApp.isInResultsScreen=true;
		Settings s=new Settings(this);
		s.checkProStatus();
		
		String extra=null;
		try
		{
			// A missing extras bundle throws here and is swallowed, leaving mAccountEmail empty,
			// which means every account is shown.
			extra=this.getIntent().getExtras().getString(ACCOUNT_EMAIL_ID_EXTRA);;
		} catch(Exception ex)
		{
		}
		if(extra!=null) this.mAccountEmail=extra;
		
		this.setContentView(R.layout.activity_scan_result);
		this.mList=(ListView)this.findViewById(R.id.scanresult_list);
		this.mEmails=ScanProgressActivity.mEmails;
		// Without scan data there is nothing to show; an empty list is dropped only when one
		// account was asked for, while an empty list for all accounts goes on to show the
		// no-results texts.
		if(this.mEmails==null)
		{
			this.cancelActivityCreation();
			return;
		}
		
		else if(this.mEmails!=null&&this.mEmails.size()==0&&this.mAccountEmail.length()!=0 )
		{
			this.cancelActivityCreation();
			return;
		}
		this.mFreeHint=(TextView)this.findViewById(R.id.scanresult_freehint);
		this.mTitle=(TextView)this.findViewById(R.id.scanresult_title);
		this.mTitleBad=(TextView)this.findViewById(R.id.scanresult_titlebad);
		this.mTextBad=(TextView)this.findViewById(R.id.scanresult_textbad);
		this.mIgnore=(Button)this.findViewById(R.id.scanresult_ignorebutton);
		this.mUnsubscribe=(Button)this.findViewById(R.id.scanresult_unsubscribebutton);
		// Both actions start disabled until the adapter callback reports a checked row.
		this.mIgnore.setEnabled(false);
		this.mUnsubscribe.setEnabled(false);

		this.mHostPattern=Pattern.compile("http(s?)://([\\w]+\\.){1}([\\w]+\\.?)+",Pattern.CASE_INSENSITIVE);

		cancelNotification();

		this.buildUI( );
		showBadConnectionWarning();
	}
	/**
	 * Warns after the list is built when MailFetcher flagged the fetch as bad, so the results may
	 * be incomplete.
	 */
	void showBadConnectionWarning()
	{
		if(MailFetcher.badFlag==true)
		{
			String title=this.getString(R.string.warning);
			String text=this.getString(R.string.scanresult_badresultwarning);
			DialogBuilder dBuilder=new DialogBuilder();
			dBuilder.showMessageDialog(BaseActivity.topActivity,title,text,null);
		}
	}
	/**
	 * True only for the four results and unsubscribe screens; null or any other activity gives
	 * false.
	 */
	boolean isInBlockScreen(Activity current)
	{
		boolean ret=false;
		if(current!=null)
		{
			if(current instanceof ScanResultActivity)
			{
				ret=true;
			}
			else if(current instanceof UnsubscribeProgressActivity)
			{
				ret=true;
			}
			else if(current instanceof UnsubscribeResultsActivity)
			{
				ret=true;
			}
			else if(current instanceof ManualUnsubscribeToolActivity)
			{
				ret=true;
			}
		}
		return ret;
	}
	void cancelActivityCreation()
	{
		// With cancelALL true the id is ignored and every notification of the app is removed.
		this.cancelNotification(-1,true);
		this.finish();
	}
	public static void cancelNotification()
	{
		ScanResultActivity.cancelNotification(1,false);
		ScanResultActivity.cancelNotification(1,false);

	}
	public static void cancelNotification(int id,boolean cancelALL)
	{
			String ns = Context.NOTIFICATION_SERVICE;
			if(ns==null)
			{
				return;
			}
			// Uses the current top activity as the Context, so it needs BaseActivity.topActivity
			// to be set.
			NotificationManager nMgr = (NotificationManager) BaseActivity.topActivity.getSystemService(ns);
			if(cancelALL)
			{
				nMgr.cancelAll();
			}
			else
			{
				nMgr.cancel(id);
			}

	}
    /**
     * Exchange sort over every ordered pair (i, y), swapping whenever item i should come before
     * item y. It ends with higher email counts first, and ties in ascending String order of
     * fromName; for example counts [1,3,2] become [3,2,1]. The list is changed in place.
     */
    void sortList(List<ResultSummary> list){
        //Sort list
        int size=list.size();
        for(int i=0;i<size;i++)
        {
            for(int y=0;y<size;y++){
                if(i==y)continue;

                ResultSummary item1=list.get(i);
                ResultSummary item2=list.get(y);
                // Swapping when i has more emails moves larger counts toward the front.
                if(item1.numberofEmails>item2.numberofEmails)
                {
                    ResultSummary temp=item1;
                    item1=item2;
                    item2=temp;
                    list.set(i,item1);
                    list.set(y,item2);
                }
                else if(item1.numberofEmails==item2.numberofEmails
                        &&item1.email.fromName.compareTo(item2.email.fromName)<0)
                {
                    list.set(i,item2);
                    list.set(y,item1);
                }
            }
        }
    }
	void buildUI()
	{
		this.mItems=this.generateList();
        sortList(mItems);
		// The array is built from the sorted mItems, so an adapter position equals the index into
		// mItems used by the callback below.
		ResultSummary[] array=new ResultSummary[this.mItems.size()];
		array=this.mItems.toArray(array);
        // After a rebuild the buttons reflect whatever selection is still held.
        if(selectedEmails.size()>0) {
            mIgnore.setEnabled(true);
            mUnsubscribe.setEnabled(true);
        }
        else {
            mIgnore.setEnabled(false);
            mUnsubscribe.setEnabled(false);
        }

		this.mAdapter=new ScanResultAdapter(ScanResultActivity.this,R.layout.scanresult_item,array,
				new CallBack()
				{

					@Override
					public void call(int id,Object data)
					{

                        // data is the new checked state of row id; remove drops only the first
                        // equal name.
                        if((boolean)data){
                            selectedEmails.add(mItems.get(id).email.fromName);
                        }
                        else{
                            selectedEmails.remove(mItems.get(id).email.fromName);
                        }
                        if(selectedEmails.size()>0) {
                            mIgnore.setEnabled(true);
                            mUnsubscribe.setEnabled(true);

                        }
                        else {
                            mIgnore.setEnabled(false);
                            mUnsubscribe.setEnabled(false);

                        }
                        updateSelectButton();
					}
				});

		this.mList.setAdapter(this.mAdapter);

		// The free hint shows only while Settings.isProUnlocked is false, after checkProStatus in
		// onCreate.
		if(Settings.isProUnlocked==false)
		{
			this.mFreeHint.setVisibility(View.VISIBLE);
		}
		else
		{
			this.mFreeHint.setVisibility(View.GONE);
		}
		// With no rows the no-results texts replace the normal title.
		if(mItems.size()==0)
		{
			this.mTitleBad.setVisibility(View.VISIBLE);
			this.mTextBad.setVisibility(View.VISIBLE);
			this.mTitle.setVisibility(View.GONE);
		}
		else
		{
			this.mTitleBad.setVisibility(View.GONE);
			this.mTextBad.setVisibility(View.GONE);
			this.mTitle.setVisibility(View.VISIBLE);
		}
	}
    /**
     * The menu item exists only after onCreateOptionsMenu, so every call before that does nothing;
     * the title offers select none once the adapter reports all rows selected.
     */
    void updateSelectButton()
    {
        if(mItems!=null)
        {
            if( mItems.size()==0&&this.mSelectItem!=null )
            {
                this.mSelectItem.setEnabled(false);
            }
            if(this.mList!=null&&this.mSelectItem!=null)
            {
                if(this.mAdapter.isAllItemsSelected())		this.mSelectItem.setTitle(this.getString(R.string.selectnone));
                else 										this.mSelectItem.setTitle(this.getString(R.string.selectall));
            }
        }
    }
	/**
	 * Returns the index of the first row in the same sender group as item, or -1. The key is the
	 * row's fromName when it is non-empty, otherwise its fromAddress, and it is compared ignoring
	 * case with the same field of item. So "News" and "news" share a row.
	 */
	int containsValue(List<ResultSummary> list, EmailObject item)
	{
		for(int i=0;i<list.size();i++)
		{
			EmailObject temp=list.get(i).email;
			if(temp.fromName!=null&& !TextUtils.isEmpty(temp.fromName))
			{
				if(temp.fromName.equalsIgnoreCase(item.fromName))
				{
					return i;
				}

			}
			else
			{
				if(temp.fromAddress.equalsIgnoreCase(item.fromAddress))
				{
					return i;
				}
			}
		}
		return -1;
	}
        /**
         * Case-insensitive match of a sender name against an account's ignore list; a null list
         * ignores nothing.
         */
        static boolean isInIgnoreList(String email,List<String> ignoreList) {
            if(ignoreList!=null) {
                for(int i=0;i<ignoreList.size();i++) {
                    if(ignoreList.get(i).equalsIgnoreCase(email)) {
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Counts emails that would appear in the list: not ignored by their account, not
         * blacklisted, no unsubscribe response yet, and holding an unsubscribe address or URL.
         * Given a single email it returns 1 or 0, which generateUnsunscribeEmailsList uses as a
         * test.
         */
        public static int getResultsAmount(List<EmailObject> emails)
    {
        int amount_of_results=0;
            for(int i=0;i<emails.size();i++)
            {
                EmailObject currentEmail=emails.get(i);

                if(isInIgnoreList(currentEmail.fromName,emails.get(i).account.getIgnoreList())) {
                    continue;
                }
                MailAnalysisResultObject currentResult=currentEmail.result;
                if(currentResult.isBlackListed|| currentResult.containsUnsubscribeResponse)
                {
                    continue;
                }
                if(currentResult.autoUnsubscribeEmail==null && currentResult.autoUnsubscribeUrl==null)
                {
                    continue;
                }
                amount_of_results++;
            }
            return  amount_of_results;
    }
	/**
	 * Filters mEmails the same way getResultsAmount does and groups the survivors into rows by
	 * containsValue. Each new row records the first email of its group, its position in mEmails
	 * and a favicon link; later matches only raise numberofEmails.
	 */
	List<ResultSummary> generateList()
	{
		List<ResultSummary> ret=new ArrayList<ResultSummary>();
		for(int i=0;i<this.mEmails.size();i++)
		{
			EmailObject currentEmail=this.mEmails.get(i);
			if(this.mAccountEmail.length()!=0)
			{
				if(!this.mAccountEmail.equals(currentEmail.account.getEmail()))
				{
					continue;
				}
			}
			// Clears the scan notification posted under this account's id, even for emails that
			// are filtered out below.
			cancelNotification((int)currentEmail.account.getId(),false);

            if(isInIgnoreList(currentEmail.fromName,mEmails.get(i).account.getIgnoreList())) {
                continue;
            }
			MailAnalysisResultObject currentResult=currentEmail.result;
			if(currentResult.isBlackListed|| currentResult.containsUnsubscribeResponse)
			{
				continue;
			}
			if(currentResult.autoUnsubscribeEmail==null && currentResult.autoUnsubscribeUrl==null)
			{
				continue;
			}
			int index=this.containsValue(ret, currentEmail);
			if(index<0)
			{
				ResultSummary additem=new ResultSummary();
				additem.email= currentEmail;
				additem.numberofEmails=1;
				// Position in mEmails of the first email in this group.
				additem.indexInParent=i;
				additem.faviconLink="http://getfavicon.appspot.com/";
				if(currentEmail.fromAddress.trim().length()>0)
				{

					String host=currentEmail.fromAddress.substring(currentEmail.fromAddress.lastIndexOf("@")+1,currentEmail.fromAddress.length());
					additem.faviconLink+="http://"+host;
				}
				else
				{

					// A blank sender address falls back to the unsubscribe address host, else the
					// unsubscribe URL.
					if(currentResult.autoUnsubscribeEmail!=null&& currentResult.autoUnsubscribeEmail.length()!=0)
					{

						String host=currentResult.autoUnsubscribeEmail.substring(currentResult.autoUnsubscribeEmail.lastIndexOf("@")+1,currentResult.autoUnsubscribeEmail.length());
						additem.faviconLink+="http://"+host;
					}
					else if(currentResult.autoUnsubscribeUrl!=null&&currentResult.autoUnsubscribeUrl.length()!=0)
					{
						// The URL already carries its scheme, so it is appended as it stands.
						additem.faviconLink+=currentResult.autoUnsubscribeUrl;
					}
				}
				ret.add(additem);
			}
			else
			{
				ResultSummary updateitem=ret.get(index);
				updateitem.numberofEmails+=1;
				// Same object as in the list; the set changes nothing and keeps the update
				// explicit.
				ret.set(index, updateitem);
			}
		}
		return ret;
	}
	/**
	 * First email of the shown account whose fromName matches ignoring case, or null if none.
	 */
	EmailObject getSender(String FromName)
	{
		for(int i=0;i<this.mEmails.size();i++)
		{
			if(FromName.equalsIgnoreCase(this.mEmails.get(i).fromName)
					&&(this.mAccountEmail.length()==0||this.mAccountEmail.equals(this.mEmails.get(i).account.getEmail())))
			{
				return this.mEmails.get(i);
			}
		}
		return null;
	}
		/**
		 * Reloads the stored accounts and returns the one with exactly the same email, or null
		 * when it is not stored.
		 */
		EmailAccountObject getAccount(EmailAccountObject acount) {
			Settings s=new Settings(this);
			List<EmailAccountObject> accounts=s.loadAccounts();
            for(int i=0;i<accounts.size();i++) {
                if(accounts.get(i).getEmail().equals(acount.getEmail())) {
                    return accounts.get(i);
                }
            }
        return null;
        }
		public void addToIgnoreList(View v) {
            Settings s=new Settings(this);
            DialogBuilder dbuilder=new DialogBuilder();
            // A callback id of 1 is handled as confirmation; any other id leaves everything as it
            // was.
            dbuilder.showQuestionDialog("Yes", "No",this,"Confirmation", this.getString(R.string.ignore_confirmation), new CallBack() {

                @Override
                public void call(int id, Object data)
                {
                    if(id==1)
                    {
                        for(int i=0;i<selectedEmails.size();i++) {
                            // Resolves the name to the first matching email of the shown accounts,
                            // whose account gets the entry.
                            EmailObject email=getSender(selectedEmails.get(i));
                            if(email!=null) {
                                EmailAccountObject account=email.account;

                                if(account.getIgnoreList()==null) {
                                    List<String> newIgnoreList=new ArrayList<String>();
                                    newIgnoreList.add(email.fromName);
                                    account.setIgnoreList(newIgnoreList);
                                }
                                else {
                                    account.addToIgnoreListSingleItem(email.fromName);
                                }
                                // Persists the account right away, one save per selected sender.
                                s.updateAccount(account);

                                // Swaps every email's account for the freshly stored copy so the
                                // isInIgnoreList check in generateList sees the new entry; emails
                                // whose account is not stored keep their old object.
                                for(int index=0;index<mEmails.size();index++) {
                                    EmailObject currentEmail=mEmails.get(index);
                                    EmailAccountObject updatedAccount=getAccount(currentEmail.account);
                                    if(updatedAccount!=null) {
                                        currentEmail.account=updatedAccount;
                                        mEmails.set(index,currentEmail);
                                    }
                                }
                            }
                        }
                        // The selection is cleared before the rebuild so buttons and menu title
                        // reset to the empty state.
                        selectedEmails.clear();
                        buildUI();
                        updateSelectButton();
                    }
                }
            });
		}
        /**
         * Takes every email that generateList grouped into a selected row: the shown account's,
         * past the same filters or blacklisted (the manual tool deletes those), matched as
         * containsValue matches. It publishes them through the
         * static field for UnsubscribeProgressActivity.
         */
        void generateUnsunscribeEmailsList()
        {
            unsubscribeEmails=new ArrayList<EmailObject>();
            // Rows whose first email's fromName is selected; containsValue then matches each email
            // against these rows.
            List<ResultSummary> selectedRows=new ArrayList<ResultSummary>();
            for(ResultSummary row:mItems) {
                if(selectedEmails.contains(row.email.fromName)) selectedRows.add(row);
            }
            for(int i=0;i<mEmails.size();i++) {
                EmailObject currentEmail=mEmails.get(i);
                if((mAccountEmail.length()==0||mAccountEmail.equals(currentEmail.account.getEmail()))
                        &&(currentEmail.result.isBlackListed||getResultsAmount(Collections.singletonList(currentEmail))==1)
                        &&containsValue(selectedRows,currentEmail)>=0) {

                    unsubscribeEmails.add(mEmails.get(i));
                    Log.i("i","generateUnsunscribeEmailsList Added: "+mEmails.get(i).result.autoUnsubscribeUrl);
                }
            }
        }
        public void addToUnsubscribeList(View v) {
            DialogBuilder dbuilder=new DialogBuilder();
            dbuilder.showQuestionDialog("Continue","Back",this,"Confirmation", this.getString(R.string.unsubscribe_confirmation), new CallBack() {

                @Override
                public void call(int id, Object data)
                {
                    if(id==1)
                    {

                        // All notifications are removed before moving on to the unsubscribe flow.
                        cancelNotification(-1,true);
                        // Must run before startActivity, since the next screen reads the static
                        // unsubscribeEmails.
                        generateUnsunscribeEmailsList();
                        Intent unsubscribeScreen=new Intent(ScanResultActivity.this,UnsubscribeProgressActivity.class);

                        startActivity(unsubscribeScreen);

                    }
                }
            });}

	@Override
	public void onBackPressed()
	{
		// With no rows the screen closes at once; otherwise the user must confirm leaving the
		// results.
		if(this.mItems.size()==0)
		{
			UnlistrApp.isInResultsScreen=false;
			this.finish();
			return;
		}
		DialogBuilder dbuilder=new DialogBuilder();
		if(this.mItems.size()>0)
		{
			dbuilder.showQuestionDialog("Yes", "No",this,"Confirmation", this.getString(R.string.cancel_confirmation), new CallBack() {
				
				@Override
				public void call(int id, Object data)
				{
					if(id==1)
					{
						UnlistrApp.isInResultsScreen=false;
						finish();
					}
				}
			});		
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.v();
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.scan_result, menu);
		this.updateMenu(this, menu);
		// Stored so updateSelectButton can change its title and enabled state later.
		this.mSelectItem=menu.findItem(R.id.scanresults_select);
		
		this.updateSelectButton();//Set right menu title
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.scanresults_select:
				this.onSelectAction();
				break;
		}
		// Reports every item as handled, including ones other than the select item.
		return true;
	}
	void onSelectAction()
	{
		// The adapter applies the select action to its rows, and the menu title is then refreshed
		// from its new state.
		this.mAdapter.executeSelectionAction();
		this.updateSelectButton();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Set again on resume, since only back clears it.
		UnlistrApp.isInResultsScreen=true;
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving the screen by any path removes all notifications of the app.
		this.cancelNotification(-1, true);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	/**
	 * One list row: the first email of a sender group, how many emails fell into it, where that
	 * email sits in mEmails, and its favicon link; favicon is not set in this class.
	 */
	public class ResultSummary 
	{
		public EmailObject email;
		public Bitmap favicon;
		public String faviconLink;
		public int numberofEmails=0;
		public int indexInParent=0;
	}
}
