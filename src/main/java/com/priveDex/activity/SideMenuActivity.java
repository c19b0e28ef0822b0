/*
 * Base activity for the account screens: it hosts a navigation drawer and a content frame into
 * which each subclass inflates its own layout through setActivityContent. setActivityContent also
 * loads the currently selected account from Settings, and getAccount exposes that object, so
 * subclasses must call it before touching the account. Drawer rows are string resource ids; a
 * click closes the drawer and dispatches on the id to navigation, scanning, account switching or
 * purchase screens. Several actions check Settings.isProUnlocked and lead to the upgrade screen
 * instead. Navigation methods finish the current activity after starting the next one, unless it
 * already is the target screen.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.R;
import com.priveDex.adapter.AccountDetailsAdapter;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

import java.util.ArrayList;
import java.util.List;

public class SideMenuActivity extends BaseActivity
{
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer row keys in display order. Which rows appear depends on whether pro is unlocked.
     */
    private List<Integer> mItems;
    private FrameLayout mScreenContent;
    /**
     * The selected account. It is null until setActivityContent runs, and updateCurrentAccount
     * replaces it.
     */
    private EmailAccountObject mAccount;
    private Settings mSettings;
    /**
     * Folder name that scanAllAccounts sets as the only selected folder for every account.
     */
    protected final String INBOX_NAME="INBOX";
    /**
     * The account dialog is kept so it can be dismissed before the removal question is shown.
     */
    private android.support.v7.app.AlertDialog mAccountDialog = null, mQuestionDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidemenu);

        // Created before anything else here, because setActivityContent and the drawer handlers
        // read accounts through it.
        mSettings = new Settings(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mScreenContent = (FrameLayout)findViewById(R.id.sidemenu_placeholder);
        // Builds the drawer before any subclass content is inflated, so mAccount is not loaded yet
        // at this point.
        createDrawer();
        createViewList();
    }

    public void setActivityContent(int layoutID)
    {
        List<EmailAccountObject> accounts = mSettings.loadAccounts();
        // The stored selection is an index into the loaded list, so it must point at an existing
        // account.
        mAccount = accounts.get(mSettings.getSelectedAccount());
        // Inflates into the placeholder frame, so the drawer layout set in onCreate stays around
        // the subclass content.
        getLayoutInflater().inflate(layoutID, mScreenContent);
    }

    private void createDrawer()
    {
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                android.R.string.ok, android.R.string.cancel) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Resyncs the home icon with the drawer state after each open or close.
                mDrawerToggle.syncState();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerToggle.syncState();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            mDrawerToggle.syncState();
        }
    }

    private void createViewList()
    {
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Records this activity in BaseActivity.topActivity before any action runs.
                BaseActivity.topActivity = SideMenuActivity.this;
                Integer selectedid = mItems.get(position);
                // Ignore the spacer item, otherwise close the drawer
                if (selectedid == R.string.account_space){
                    return;
                }
                else
                {
                    mDrawerLayout.closeDrawers();
                    mDrawerToggle.syncState();
                }
                switch (selectedid)
                {
                    case R.string.account_header:
                        onHeaderClick();
                        break;
                    case R.string.account_scanall:
                        scanAllAccounts();
                        break;
                    case R.string.account_emailstoscan:
                        onSetEmailNumber();
                        break;
                    case R.string.account_keeplist_filled:
                        onOpenKeepList();
                        break;
                    case R.string.account_serversettings:
                        onServerSettings();
                        break;
                    case R.string.account_setschedule:
                        onSetScheduleClick();
                        break;
                    case R.string.account_addaccount:
                        onAddAccountClick();
                        break;
                    case R.string.account_getpro:
                        onGoPro();
                        break;
                    case R.string.account_help:
                        onHelpClick();
                        break;
                    case R.string.account_switchaccount:
                        showAccountPickerDialog();
                        break;
                    case R.string.restore_inapp_purchase:
                    {
                        UpgradeScreenActivity.isCheckOnly = true;
                        UpgradeScreenActivity.isPurchased = false;
                        Intent inappPurchase = new Intent(SideMenuActivity.this, UpgradeScreenActivity.class);
                        startActivity(inappPurchase);
                    }
                        break;
                    default:
                        break;
                }
            }
        });
        mItems = new ArrayList<Integer>();
        mItems.add(R.string.account_header);
        mItems.add(R.string.account_emailstoscan);
        mItems.add(R.string.account_keeplist_filled);
        mItems.add(R.string.account_setschedule);
        mItems.add(R.string.account_serversettings);
        // Switching accounts is listed only with pro and the get-pro row only without it, so the
        // drawer has nine rows either way.
        if (Settings.isProUnlocked)
            mItems.add(R.string.account_switchaccount);
        mItems.add(R.string.account_addaccount);
        mItems.add(R.string.account_scanall);
        if (!Settings.isProUnlocked)
            mItems.add(R.string.account_getpro);
        mItems.add(R.string.account_help);

        // A one-element array is too small for the list, so toArray allocates and returns a new
        // array of the right size.
        Integer[] array = new Integer[1];
        Integer[] itemArray = mItems.toArray(array);
        AccountDetailsAdapter adapter = new AccountDetailsAdapter(this, R.layout.account_listitem, itemArray);
        // The adapter gets mAccount as it is now. When this runs from onCreate that can still be
        // null, and the call from onResume then supplies the loaded account.
        adapter.setAccountData(mAccount);
        mDrawerList.setAdapter(adapter);
    }

    public EmailAccountObject getAccount(){return mAccount;}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the action toggle event
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilding on resume picks up a pro unlock and any change to the account shown in the
        // drawer.
        createViewList();
    }

    void updateCurrentAccount()
    {
        // Matches by email and keeps the first hit. If no stored account has this email, mAccount
        // is left as it was.
        List<EmailAccountObject> accounts = mSettings.loadAccounts();
        for (int i=0;i<accounts.size();i++)
            if (mAccount.getEmail().equals(accounts.get(i).getEmail()))
            {
                mAccount = accounts.get(i);
                break;
            }
    }

    private void showAccountPickerDialog()
    {
        final DialogBuilder builder = new DialogBuilder();
        // selection marks the current account in the dialog. Emails are listed in stored order, so
        // dialog positions equal list indexes.
        final int selection = mSettings.getSelectedAccount();
        final List<EmailAccountObject> accounts = mSettings.loadAccounts();
        String[] emails = new String[accounts.size()];
        for (int i=0;i<accounts.size();i++)
            emails[i] = accounts.get(i).getEmail();

        mAccountDialog = builder.showAccountSelectionDialog(emails, selection, this, "Switch Account", "Select account:", new CallBack() {
            @Override
            public void call(final int id, Object data) {
                final int newSelection = id;
                // Non-null data means removal of the account at position id was requested, rather
                // than a switch to it.
                if (data != null) { // account removal requested
                    if (mAccountDialog != null) {
                        mAccountDialog.dismiss();
                    }

                    // the dialog that ask question is seperate from account selection dialog
                    // if we find a way to combine them we don't need to do all the dismiss dialog thing
                    final String yesText = getString(android.R.string.yes);
                    final String noText = getString(android.R.string.no);
                    final String title = getString(R.string.warning);
                    final String text = getString(R.string.accountlist_removewarning);
                    builder.showQuestionDialog(yesText, noText, SideMenuActivity.this, title,
                            text, new CallBack() {
                                @Override
                                public void call(int idx, Object data) {
                                    // Only answer 1 deletes. Any other answer leaves the accounts
                                    // untouched, with the picker already dismissed.
                                    if (idx == 1)
                                    {
                                        // Reloads the list before deleting and indexes it with the
                                        // dialog position, so this relies on the stored order
                                        // still matching the list that was shown.
                                        List<EmailAccountObject> accounts = mSettings.loadAccounts();
                                        mSettings.deleteAccount(accounts.get(newSelection));
                                        // Selection resets to the first account, since the deleted
                                        // account's index is no longer valid. The app then returns
                                        // to the account list.
                                        mSettings.saveSelectedAccount(0);

                                        Intent homeScreen = new Intent(SideMenuActivity.this, AccountListActivity.class);
                                        startActivity(homeScreen);
                                        finish();
                                    }
                                }
                            });
                } else {
                    // The selection is saved before AccountActivity starts. That activity also
                    // receives the account object from the list loaded when the dialog opened.
                    mSettings.saveSelectedAccount(newSelection);
                    Intent homeScreen = new Intent(SideMenuActivity.this, AccountActivity.class);
                    homeScreen.putExtra("account", accounts.get(newSelection));
                    startActivity(homeScreen);
                    finish();
                }
            }
        });
    }
    public void onHeaderClick()
    {
        // Inside AccountActivity this does nothing. From any other screen it opens the account
        // list and finishes the current activity.
        if (!(this instanceof AccountActivity)) {
            Intent homeScreen = new Intent(this, AccountListActivity.class);
            startActivity(homeScreen);
            finish();
        }
    }

    public void onSetEmailNumber()
    {
        // Without pro, the upgrade screen opens instead of the picker.
        if (Settings.isProUnlocked) {
            DialogBuilder dbuilder = new DialogBuilder();
            dbuilder.showNumberPeeker(mAccount.getEmailToScan(), this, getString(R.string.dialog_numberpicker), null, new CallBack() {
                @Override
                public void call(int id, Object data) {
                    // Saved immediately through a fresh Settings instance.
                    mAccount.setEmailsToScan((Integer) data);
                    Settings s = new Settings(SideMenuActivity.this);
                    s.updateAccount(mAccount);
                }
            });
        }
        else
            showUpgradeScreen();
    }

    public void onOpenKeepList()
    {
        // The instanceof guards in these navigation methods stop a screen from relaunching itself.
        // Otherwise the new screen gets the current account as an extra and this one finishes, so
        // the back stack does not grow.
        if (!(this instanceof IgnoreListActivity)) {
            Intent ignoreListScreen = new Intent(this, IgnoreListActivity.class);
            ignoreListScreen.putExtra("account", mAccount);
            startActivity(ignoreListScreen);
            finish();
        }
    }

    public void onServerSettings()
    {
        if (!(this instanceof com.priveDex.activity.ReviewServerSettingsActivity)) {
            Intent settingsScreen = new Intent(this, ReviewServerSettingsActivity.class);
            settingsScreen.putExtra("account", mAccount);
            startActivity(settingsScreen);
            finish();
        }
    }

    public void onSetScheduleClick()
    {
        if (!(this instanceof com.priveDex.activity.SetScheduleActivity)) {
            // Scheduling is pro-only; without pro, the current screen stays and the upgrade screen
            // opens over it.
            if(Settings.isProUnlocked)
            {
                Intent setScheduleScreen = new Intent(this, com.priveDex.activity.SetScheduleActivity.class);
                setScheduleScreen.putExtra("account", mAccount);
                startActivity(setScheduleScreen);
                finish();
            }
            else
                showUpgradeScreen();
        }
    }

    private void scanAllAccounts()
    {
        // Without pro, this goes to onGoPro instead of scanning.
        if (!Settings.isProUnlocked)
        {
            onGoPro();
            return;
        }

        // Empties the static email list left by an earlier scan. A null list has never been filled
        // and is skipped.
        if (ScanProgressActivity.mEmails != null)
            ScanProgressActivity.mEmails.clear();
        serviceInterruptedProtection();
        List<EmailAccountObject> accounts = mSettings.loadAccounts();
        // Every account's folder selection is replaced by INBOX alone and saved, so a scan of all
        // accounts ignores folders chosen earlier.
        for (int i=0;i<accounts.size();i++)
        {
            List<String> folders = new ArrayList<String>();
            folders.add(INBOX_NAME);
            accounts.get(i).setSelectedFolders(folders);
        }
        mSettings.saveAccounts(accounts);
        Intent scanProgressIntent = new Intent(this, ScanProgressActivity.class);
        // Copied into an ArrayList because putExtra needs a Serializable list, and loadAccounts is
        // only declared to return List.
        ArrayList<EmailAccountObject> list = new ArrayList<EmailAccountObject>(accounts.size());
        list.addAll(accounts);
        scanProgressIntent.putExtra(ScanProgressActivity.ACCOUNTLIST_EXTRA, list);
        startActivity(scanProgressIntent);
    }

    protected void startScanning()
    {
        serviceInterruptedProtection();
        // Scans only the current account, with whatever folders it already has selected, unlike
        // scanAllAccounts.
        ArrayList<EmailAccountObject> accounts = new ArrayList<EmailAccountObject>();
        accounts.add(mAccount);
        Intent scanProgressIntent = new Intent(this, ScanProgressActivity.class);
        scanProgressIntent.putExtra(ScanProgressActivity.ACCOUNTLIST_EXTRA, accounts);
        startActivity(scanProgressIntent);
    }

    private void onAddAccountClick()
    {
        // Adding accounts is pro-only.
        if (!Settings.isProUnlocked) {
            onGoPro();
            return;
        }
        Intent addAccountScreen = new Intent(this, com.priveDex.activity.AddAccountActivity.class);
        startActivity(addAccountScreen);
    }

    void showUpgradeScreen()
    {
        Intent upgradeScreen = new Intent(this, com.priveDex.activity.UpgradeScreenActivity.class);
        startActivity(upgradeScreen);
    }

    void serviceInterruptedProtection()
    {
        // Called before each scan starts, in both scan paths.
        mSettings.serviceInterruptedProtection(true);
    }
}
