/*
 * Shows the outcome of an unsubscribe run as a title and a list of follow-up actions. The list
 * entries are string resource IDs that act as both the label and the action key. The result count
 * arrives as an int extra; a positive count changes the title and adds a tweet entry. A click
 * reads the ID at the tapped position and switches on it, so the adapter's array and mItems must
 * come from the same list in the same order. goHome and Back both restart the account list in a
 * cleared task.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priveDex.R;
import com.priveDex.TwitterTools;
import com.priveDex.UnlistrApp;
import com.priveDex.adapter.SocialScreenAdapter;

import java.util.ArrayList;
import java.util.List;

/*This screen gives social sharing options to the app user
* */
public class SocialScreenActivity extends BaseActivity {

    /**
     * Extra key for the result count; UnsubscribeResultsActivity sets it to its automatic count.
     */
    public static final String RESULT_EXTRA = "resultcount";

    private ListView mList;
    private TextView mTitle;
    private int mResult;
    private LinearLayout mLayoutRoot;

    /**
     * String resource IDs, in display order, used both as labels and as click keys.
     */
    private List<Integer> mItems;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_screen);

        mList = (ListView) findViewById(R.id.socialscreen_list);
        mTitle = (TextView) findViewById(R.id.socialscreen_title);
        // A missing extra defaults to 0, which gives the failure title and no tweet entry.
        mResult = getIntent().getIntExtra(RESULT_EXTRA, 0);

        mLayoutRoot = (LinearLayout) findViewById(R.id.socialscreen_layout);

        if (mResult <= 0) {
            mTitle.setText(getString(R.string.socialscreen_failure));
        } else {
            // The literal "%d" is replaced with the count, so 4 yields text containing "4".
            mTitle.setText(getString(R.string.socialscreen_success).replace("%d", String.valueOf(mResult)));
        }

        generateList();
    }

    void generateList() {
        mItems = new ArrayList<>();

        // With a positive count the tweet entry takes position 0 and moves the other entries down
        // by one, which is why clicks are resolved by ID and not by position.
        if (mResult > 0) {
            mItems.add(R.string.socialscreen_tweetthis);
        }
        mItems.add(R.string.socialscreen_likeunlistr);
        mItems.add(R.string.socialscreen_reportproblem);
        mItems.add(R.string.socialscreen_suggestions);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int stringID = mItems.get(position);

                switch (stringID) {
                    case R.string.socialscreen_tweetthis:
                        TwitterTools tools = TwitterTools.getInstance(SocialScreenActivity.this);
                        tools.sendTweet(getString(R.string.socialscreen_sharetext).replace("%d", String.valueOf(mResult))
                                + " " + getString(R.string.socialscreen_twitteraddon));
                        // start is called only when isAlive reports false; any exception it throws
                        // resets the instance held by TwitterTools.
                        if (!tools.isAlive()) {
                            try {
                                tools.start();
                            } catch (Exception e) {
                                tools.resetInstance();
                            }
                        }
                        break;
                    case R.string.socialscreen_likeunlistr:
                        onLikeClick();
                        break;
                    case R.string.socialscreen_reportproblem:
                        Intent browserIntent = new Intent(SocialScreenActivity.this, WebBrowserActivity.class);
                        browserIntent.putExtra("url", getString(R.string.bugreporturl));
                        startActivity(browserIntent);
                        break;
                    case R.string.socialscreen_suggestions:
                        Intent suggestionsIntent = new Intent(SocialScreenActivity.this, WebBrowserActivity.class);
                        suggestionsIntent.putExtra("url", getString(R.string.suggestionsurl));
                        startActivity(suggestionsIntent);
                        break;
                    default:
                        break;
                }
            }
        });
        // Copies the IDs into an array of the same size for the adapter, preserving the list
        // order.
        Integer[] array = new Integer[mItems.size()];
        array = mItems.toArray(array);
        SocialScreenAdapter adapter = new SocialScreenAdapter(this, R.layout.accountlist_item, array);
        mList.setAdapter(adapter);
    }

    public void goHome(View v) {
        // Clears the app-wide results-screen flag before leaving.
        UnlistrApp.isInResultsScreen = false;
        Intent homeIntent = new Intent(this, AccountListActivity.class);
        // Starts the account list as a new task with the old task cleared, so nothing from this
        // flow stays behind it.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        updateMenu(this, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes home instead of returning to the previous screen.
        goHome(null);
    }

}
