/*
 * Screen for one email account that lists its folders and starts a scan of the chosen ones. The
 * list is first filled from the account's cached folders. Meanwhile a background thread fetches
 * the live list (IMAP from the server, POP3 only INBOX). When the cache no longer matches, it
 * saves the new list to the account and redraws on the UI thread. Tapping a folder stores it, or
 * its subfolders, as the selection and goes through prepareScan, which shows a one-time warning
 * before startScanning.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.R;
import com.priveDex.adapter.FolderPickerAdapter;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.tools.ImapFoldersTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountActivity extends SideMenuActivity{

	/**
	 * Any serializable value under this key makes onCreate start a scan at once.
	 */
	public static final String START_SCAN = "sartscan";
	
	private ListView mList;
	private ImageView mIcon;
	private TextView mHeader;
	private TextView mPopWarning;
	private LinearLayout mLoader;
	
	private Settings mSettings;
	
	private SharedPreferences sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContent(R.layout.activity_account);
		
		mHeader = (TextView)findViewById(R.id.account_header);
		mLoader = (LinearLayout)findViewById(R.id.account_folderloader);
		mList = (ListView)findViewById(R.id.account_viewlist);
		UrlImageViewHelper.setUrlDrawable((ImageView)findViewById(R.id.account_icon), getAccount().getIconLink(), R.drawable.def_email_icon);
		mPopWarning = (TextView)findViewById(R.id.account_popwarning);
		
		mHeader.setText(getAccount().getEmail());
		mSettings = new Settings(this);
		if(getIntent().getSerializableExtra(START_SCAN) != null){
			prepareScan(null);			
		}
		
		// The loader stays visible until setupFolderList runs, either from the cache right below
		// or later from the fetch thread.
		mLoader.setVisibility(View.VISIBLE);
		if(getAccount().getCachedFolders() != null){
			List<String> foldersListSorted = new ArrayList<String>(getAccount().getCachedFolders());
			setupFolderList(foldersListSorted);
		}
			
		loadFolderList();
	}
	
	private void loadFolderList(){
		
		Thread folderFetch = new Thread(new Runnable(){

			@Override
			public void run() {
				String[] folders;
				// Only IMAP has its folders fetched; for POP3 the list is just INBOX.
				if(getAccount().getProtocol() == EmailAccountObject.MailProtocol.IMAP){
					folders = EmailTools.getFolderList(getAccount());
				}
				else{
					folders = new String[]{"INBOX"};
				}
						// A null list, as from a failed fetch, and a list matching the cache both
						// leave the screen as it is.
						if(folders != null){
							final List<String> foldersList = new ArrayList<String>(Arrays.asList(folders));
							if(!ImapFoldersTools.isFoldersCacheValid(getAccount(), foldersList)){
								
								// Views and the saved account are changed on the UI thread, since
								// Android allows view changes only there.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										
										mLoader.setVisibility(View.GONE);
										if(getAccount().getProtocol() == EmailAccountObject.MailProtocol.POP3){
											// For POP3 the list height is set to wrap its content.
											LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									        mList.setLayoutParams(params);
									        mList.requestLayout();
										}
										
										getAccount().setCachedFolders(foldersList);
										mSettings.updateAccount(getAccount());
										List<String> foldersListSorted = new ArrayList<String>(foldersList);
										setupFolderList(foldersListSorted);
									}
									
								});
								
								
							}
						}
			}
		});
		
		folderFetch.start();
	
	}
	
	private void setupFolderList(final List<String> foldersList){
		
		if(foldersList != null){
			mLoader.setVisibility(View.GONE);
			
			if(getAccount().getProtocol() == EmailAccountObject.MailProtocol.POP3){
				mPopWarning.setVisibility(View.VISIBLE);
			}else{
				mPopWarning.setVisibility(View.GONE);
			}
			
			// The click handler indexes foldersList by adapter position, which matches because the
			// adapter array is built from this same list after the sort call.
			ImapFoldersTools.sortFolders(foldersList);
			String[] fFolders = new String[foldersList.size()];
			FolderPickerAdapter folderAdapter = new FolderPickerAdapter(this, 
					R.layout.folder_item, foldersList.toArray(fFolders), 
					null);
			
			folderAdapter.addItems(new ArrayList<>());
			mList.setAdapter(folderAdapter);
			
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					
					if(isFolderAllowed(foldersList.get(i))){
					
						List<String> resultingFolders = new ArrayList<String>();
						
						boolean isFolderHasChildren = false;
						
						// Any folder whose path starts with the tapped name plus a slash counts as
						// a child. Tapping INBOX with INBOX/Work and INBOX/Old present selects
						// those two and not INBOX itself, while a folder with no children selects
						// only itself.
						for(int j=0;j<foldersList.size();j++){
							if(foldersList.get(j).startsWith(foldersList.get(i)+"/")){
								resultingFolders.add(foldersList.get(j));
								isFolderHasChildren = true;
							}
						}
						
						if(!isFolderHasChildren){
							resultingFolders.add(foldersList.get(i));
						}
						
						// The selection is saved on the account through Settings before the scan
						// is prepared.
						getAccount().setSelectedFolders(resultingFolders);
						Settings s = new Settings(AccountActivity.this);
						s.updateAccount(getAccount());
						
						prepareScan(null);
					}else{
						onGoPro();
					}
				}
	        });
			
			
		}
	}
	
	/**
	 * INBOX is always allowed; any other folder needs Settings.isProUnlocked, otherwise the tap
	 * goes to onGoPro.
	 */
	private boolean isFolderAllowed(String name){
		return name.equals("INBOX") || Settings.isProUnlocked ;
	}
	
	void showOneTimeTipScanLocated(){
		DialogBuilder builder = new DialogBuilder();
		builder.showMessageDialog(
				this, 
				getString(R.string.gmail_first_login_dialog_label),
				getString(R.string.gmail_first_login_dialog_tip),
				null);
	}
	
		
	
	
	public void prepareScan(View v){
		
		// Clears emails left from a previous scan before a new one starts.
		if(ScanProgressActivity.mEmails != null)
			ScanProgressActivity.mEmails.clear();
		
		
		// The warning is shown until the user accepts it once; choosing the other button opens the
		// explanation page in WebBrowserActivity and does not scan.
		if(!mSettings.isScanWaningShown()){
			
			String yesText = getString(R.string.ok);
			String noText = getString(R.string.why);
			String questuionText = getString(R.string.scanwarning);
			
			DialogBuilder dBuilder = new DialogBuilder();
			dBuilder.showQuestionDialog(
					yesText, 
					noText, 
					this, 
					"Warning", 
					questuionText, 
					new CallBack(){

						@Override
						public void call(int id, Object data) {
							
							if(id == 1){ // user choosen yes
								// save no question again
								mSettings.saveWarningShown();
								startScanning();
							}else{ // user choosen no
								// show web page with explanation
								String link = getString(R.string.scanwarning_link);
								Intent browser = new Intent(
										AccountActivity.this, 
										WebBrowserActivity.class);
								browser.putExtra("url", link);
								startActivity(browser);
							}
						}
					});
		}else{
			startScanning();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateCurrentAccount();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account, menu);
		updateMenu(this, menu);
		return true;

	}

}
