/*
 * Builds and shows the app's modal dialogs: text entry, a 10-step number slider, radio-option and
 * account pickers, message and yes/no prompts, a cancellable waiter, and a folder picker. Every
 * dialog is built on BaseActivity.topActivity. Results go back through a CallBack whose id and
 * data carry the choice. Most show methods store their callback in one shared field, which button
 * handlers read when clicked. The folder picker fetches the account's folder list on a background
 * thread under a waiter, then builds the picker on the UI thread, where checking or clearing a
 * folder also changes related folders.
 */
package com.priveDex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.priveDex.activity.BaseActivity;
import com.priveDex.adapter.AccountListDialogAdapter;
import com.priveDex.adapter.FolderPickerAdapter;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.tools.ImapFoldersTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogBuilder {
	/**
	 * Set by most show methods. Handlers read it at click time, so they call whichever callback
	 * was stored last, not the one in place when their dialog opened.
	 */
	private CallBack mCallBack;
	/**
	 * Adapter of the open folder picker. manageCrossSelection and the Save handler both work
	 * through it.
	 */
	private FolderPickerAdapter mFolderAdapter;
	/**
	 * The one waiter dialog on screen, or null. showWaiter replaces it and hideWaiter clears it.
	 */
	private AlertDialog mWaiterDialog;
	
	/**
	 * One-shot input flags: the setters turn them on and showTextInput applies them and then
	 * resets both. Set them before every call that needs them.
	 */
	private boolean mIntegerKeyboard = false;
	private boolean mPasswordInput = false;

	/**
	 * Constructs a dialog body with specified title and message
	 */
	AlertDialog.Builder constructDialogBase(String title, String message) {
		Builder dialog = new Builder(BaseActivity.topActivity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setNegativeButton("Cancel", new OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return dialog;
	}

	public void showTextInput(String value, BaseActivity activity, String title, String message, CallBack cback) {
		mCallBack = cback;
		Builder dialog = constructDialogBase(title, message);
		final EditText input = new EditText(BaseActivity.topActivity);
		input.setSingleLine();
		input.setText(value);
		// Password is applied first and number second, so if both flags are set the numeric type
		// overwrites the password type.
		if (mPasswordInput) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (mIntegerKeyboard) input.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setView(input);
		dialog.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reports the entered text with id 0.
				mCallBack.call(0, input.getText().toString());
			}
		});
		// The watcher is attached only after show() because getButton needs the built dialog. It
		// fires only on edits, so a dialog opened with an empty value keeps OK enabled until the
		// text changes.
		final AlertDialog aDialog = dialog.show();
		input.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() <= 0) {
					aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				else {
					aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		// Resets the flags so the next text dialog reverts to plain text input.
		mIntegerKeyboard = false;
		mPasswordInput = false;
	}
	
	public void showNumberPeeker(int selectedValue, BaseActivity activity, String title, String message, CallBack cback) {
	    mCallBack = cback;
	    LayoutInflater inflater = (LayoutInflater) BaseActivity.topActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_pick_number, null, false);
        final SeekBar bar = (SeekBar) v.findViewById(R.id.dialogpicker_seekbar);
        Builder dialog = new Builder(BaseActivity.topActivity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Default reports 100 with id 0, whatever the slider position.
        dialog.setNegativeButton("Default", new OnClickListener() {    
            public void onClick(DialogInterface dialog, int whichButton) {
                mCallBack.call(0, 100);
            }
        });
        final TextView value = (TextView) v.findViewById(R.id.dialogpicker_selectedvalue);
        // Progress runs 0 to 1000 and is shown and saved rounded down to a multiple of 10, with 10
        // as the floor. For example 347 becomes 340, while 5 and 10 both become 10.
        bar.setMax(1000);
        bar.setProgress(selectedValue);
        // The initial label uses the same rule: selectedValue 15 rounds to 10, which is not above
        // 10, so the label shows 10.
        value.setText("You selected: " + (selectedValue / 10 * 10 > 10 ? selectedValue / 10 * 10 : 10));
        bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int selection = 10; 
                if (bar.getProgress() > 10) {
                    selection = bar.getProgress() / 10 * 10;
                }
                value.setText("You selected: " + selection);
            }
        });
        dialog.setView(v);
        dialog.setPositiveButton("Save", new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int selection = 10; 
                if (bar.getProgress() > 10) {
                    selection = bar.getProgress() / 10 * 10;
                }
                // The saved value goes out with id 0 and is always a multiple of 10 between 10 and
                // 1000.
                mCallBack.call(0, selection);
            }
        });
        dialog.show();
	}

	public void startShowFolderPicker(List<String> selectedFolders, EmailAccountObject account, Activity activity, String title, String message, CallBack cback) {
		mCallBack = cback;
		// The fetcher gets the same callback so it can pass it on to showFolderPicker once folders
		// arrive.
		final BackgroundFolderFetcher fetcher = new BackgroundFolderFetcher();
		fetcher.setParameters(selectedFolders, account, BaseActivity.topActivity, title, message, cback);
		// Cancel on the waiter only raises the fetcher's flag. The fetch itself keeps running, and
		// its result is dropped afterwards.
		showWaiter(BaseActivity.topActivity, BaseActivity.topActivity.getString(R.string.dialog_folderpicker_fetching), new CallBack() {
			public void call(int id, Object data) {
				fetcher.cancelTask();
			}
		});
		fetcher.start();

	}

	/**
	 * Runs on the UI thread after a fetch. With a null folder array it does nothing at all.
	 */
	void showFolderPicker(String[] folders, List<String> selectedFolders, Activity activity, String title, String message, CallBack cback) {
		if (folders != null) {
			Builder dialog = constructDialogBase(title, message);   
			LayoutInflater inflater = (LayoutInflater) BaseActivity.topActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.dialog_folderpicker, null, false);
			final ListView list = (ListView) v.findViewById(R.id.folderpicker_listview);
			// The adapter reports toggles: id 1 means a folder was checked, any other id means it
			// was cleared.
			mFolderAdapter = new FolderPickerAdapter(activity, R.layout.folder_item, folders, new CallBack() {
				public void call(int id, Object data) {
					if (id == 1) {
						manageCrossSelection(list, (String) data, true);
					} 
					else {
						manageCrossSelection(list, (String) data, false);
					}
				}
			});
			FolderPickerAdapter finalAdapter = mFolderAdapter;
			// Marks the previously selected folders before the list is shown.
			finalAdapter.addItems(selectedFolders);
			list.setAdapter(finalAdapter);
			dialog.setView(v);
			dialog.setPositiveButton(activity.getString(R.string.save), new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Save returns id 1 with the adapter's current selection list.
					mCallBack.call(1, mFolderAdapter.getselectedFolders());
				}
			});
			// The waiter is dismissed only now, just before the picker appears.
			hideWaiter();
			dialog.show();
		}
	}

	/**
	 * Checking a folder also selects all of its descendants. Clearing one deselects it, its
	 * descendants and its ancestors, so no parent stays selected while a child is cleared.
	 */
	void manageCrossSelection(ListView list, String currentItem, boolean newstate) {
		findChildFolders(list, currentItem);
		findParents(list, currentItem);
		if (newstate) {
			mFolderAdapter.addItems(findChildFolders(list, currentItem));
			mFolderAdapter.notifyDataSetChanged();
		}
		else {
			mFolderAdapter.removeItems(findChildFolders(list, currentItem));
			mFolderAdapter.removeItems(findParents(list, currentItem));
			mFolderAdapter.notifyDataSetChanged();
		}
	}

	public AlertDialog showAccountSelectionDialog(String[] accounts, int selection, Activity activity, String title, String message, final CallBack cback) {
		Builder dialog = constructDialogBase(title, message);   
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_accountpicker, null, false);
		final ListView list = (ListView) v.findViewById(R.id.accountpicker_listview);
		// Row events are passed on with their id and data true. OK instead passes the adapter's
		// selected index as id with null data. This method uses its own final callback rather than
		// the shared field.
		final AccountListDialogAdapter adapter = new AccountListDialogAdapter(activity, R.layout.dialog_folderpicker, accounts, new CallBack() {
			public void call(int id, Object data) {
				cback.call(id, true);
			}
		});
		adapter.setSelection(selection);
		list.setAdapter(adapter);
		dialog.setView(v);
		dialog.setPositiveButton(activity.getString(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cback.call(adapter.getSelection(), null);
			}
		});
		return dialog.show();
	}

	/**
	 * Matches on whole '/'-separated segments. For "A/B", "A/B/C" matches but "A/BX/C" does not,
	 * giving ["A/B/C", "A/B"]. The current item is always appended last, so the list is never
	 * empty.
	 */
	List<String> findChildFolders(ListView list, String currentItem) {
		List<String> matches  = new ArrayList<String>();
		String[] currentItemSegments = currentItem.split("/");
		folderSearch : for (int i = 0; i < list.getCount(); i++) {
			boolean foldermatch = false;
			String[] itemSegments = ((String)list.getItemAtPosition(i)).split("/");
			// Only entries with more segments than the current item are considered. Equal-length
			// items, including the item itself, are skipped.
			if (itemSegments.length > currentItemSegments.length) {
				segmentSearch : for (int j = 0; j < currentItemSegments.length; j++) {
					if (!currentItemSegments[j].equals(itemSegments[j])) break segmentSearch;
					if (j == currentItemSegments.length - 1) foldermatch = true;
				}
				if (foldermatch && !((String)list.getItemAtPosition(i)).equals(currentItem)) matches.add((String)list.getItemAtPosition(i));
			}
		}
		matches.add(currentItem);
		return matches;
	}

	/**
	 * Returns the ancestors found in the list plus the item itself. For "A/B/C" with "A" and "A/B"
	 * in the list, that is ["A", "A/B", "A/B/C"]. A top-level name returns only itself.
	 */
	List<String> findParents(ListView list, String currentItem) {
		List<String> matches  = new ArrayList<String>();
		String[] currentItemSegments = currentItem.split("/");
		if (currentItemSegments.length < 2) {
			matches.add(currentItem);            
		}
		else {
			folderSearch : for (int i = 0; i < list.getCount(); i++) {            
				boolean foldermatch = false;
				String[] itemSegments = ((String)list.getItemAtPosition(i)).split("/");
				if (itemSegments.length < currentItemSegments.length) {
					segmentSearch : for (int j = 0; j < itemSegments.length; j++) {
						if (!currentItemSegments[j].equals(itemSegments[j])) break segmentSearch;
						if (j == itemSegments.length - 1) foldermatch = true;
					}
					if (foldermatch && !((String)list.getItemAtPosition(i)).equals(currentItem)) matches.add((String)list.getItemAtPosition(i));
				}
			}
			matches.add(currentItem);
		}
		return matches;
	}

	public void showOptionsPicker(List<String> options, int selectedIndex, Activity activity, String title, String message, CallBack cback) {
		// Mutable holder, because the anonymous listeners can capture only final locals but still
		// need to record the selection.
		final SimpleInteger userSelection = new SimpleInteger();
		RadioButton[] buttons = new RadioButton[options.size()];
		mCallBack = cback;
		Builder dialog = constructDialogBase(title, message);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);        
		View v = inflater.inflate(R.layout.dialog_options_picker, null, false);
		RadioGroup group = (RadioGroup) v.findViewById(R.id.optionspicker_radiogroup);
		for (int i = 0; i < options.size(); i++) {
			RadioButton button = new RadioButton(BaseActivity.topActivity);
			button.setText(options.get(i));
			// The index is stored as a tag so a shared listener body can tell which option was
			// checked.
			button.setTag(R.id.radiobutton_id, i);
			button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Integer id = (Integer) buttonView.getTag(R.id.radiobutton_id);
					if (id != null && isChecked) userSelection.setInt(id);
				}
			});
			group.addView(button);
			buttons[i] = button;
		}
		// selectedIndex must lie between 0 and options.size()-1, or this throws. Because the
		// listener is already attached, this call also seeds userSelection with that index.
		buttons[selectedIndex].setChecked(true);
		dialog.setView(v);
		dialog.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The chosen index is passed as the id and the data is null.
				mCallBack.call(userSelection.getInt(), null);
			}
		});       
		dialog.show();
	}

	public void showMessageDialog(Activity activity, String title, String message, CallBack cback) {
		
		showMessageDialog("OK", BaseActivity.topActivity, title, message, cback);
	}
	
	public void showMessageDialog(String okButton, Activity activity, String title, String message, CallBack cback) {
		
		mCallBack = cback;
		Builder dialog = new Builder(BaseActivity.topActivity);
		dialog.setTitle(title);
		// Not cancelable, so back cannot dismiss it. The OK button is the only way out and calls
		// back with id 1. A null callback is allowed.
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setPositiveButton(okButton, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mCallBack != null) mCallBack.call(1, null);
			}
		});
		dialog.show();
	}

	/**
	 * Yes reports id 1 and No reports id 0. Dismissing with back calls neither. If show() throws,
	 * the exception is swallowed and null is returned.
	 */
	public AlertDialog showQuestionDialog(String yesText, String noText, Activity activity, String title, String message, CallBack cback) {
		mCallBack = cback;
		Builder dialog = new Builder(BaseActivity.topActivity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(yesText, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mCallBack != null) mCallBack.call(1, null);
			}
		});

		dialog.setNegativeButton(noText, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mCallBack != null) mCallBack.call(0, null);
			}
		});
		AlertDialog dialog1 = null;
		try {
		    dialog1 = dialog.show();
		}
		catch (Exception e) {
		}
		return dialog1;
	}
	
	public void setIntegerKeyboard() {
		mIntegerKeyboard = true;
	}

	public void setPasswordInput() {
		mPasswordInput = true;
	}

	public void showWaiter(Activity activity, String message) {
		showWaiter(BaseActivity.topActivity, message, null);
	}

	/**
	 * The optional cancel callback runs with id 0 when the waiter's Cancel button is pressed.
	 */
	public void showWaiter(Activity activity, String message, CallBack cancel) {
		// Only one waiter is kept. A previous one is dismissed before the new one replaces it.
		if (mWaiterDialog != null) {
			mWaiterDialog.dismiss();
			mWaiterDialog = null;
		}
		final CallBack finalCancel = cancel;
		Builder dialog = new Builder(BaseActivity.topActivity);
		dialog.setTitle(BaseActivity.topActivity.getString(R.string.dialog_waiter_title));
		LayoutInflater inflater = (LayoutInflater) BaseActivity.topActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);        
		View v = inflater.inflate(R.layout.dialog_waiter, null, false);
		TextView maintext = (TextView) v.findViewById(R.id.dialog_waiter_message);
		maintext.setText(message);
		dialog.setView(v);
		dialog.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (finalCancel != null) finalCancel.call(0, null);
			}
		});
		mWaiterDialog = dialog.show(); 
	}

	/**
	 * Any Throwable raised while dismissing is only printed, and the field is then left as it was.
	 */
	public void hideWaiter() {
		try {
			if (mWaiterDialog != null) {
				mWaiterDialog.dismiss();
			}
			mWaiterDialog = null;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * One-shot worker: setParameters must be called before start(). Cancellation is a flag that is
	 * checked only after the network call returns.
	 */
	private class BackgroundFolderFetcher extends Thread {
		private EmailAccountObject mAccount;
		private Activity mActivity;
		private String mTitle;
		private String mMessage;
		private CallBack mCallBack;
		private boolean mIsInterrupting = false;
		private Thread mCurrentThread;
		private List<String> mSelectedFolders;

		public void setParameters(List<String> selectedFolders, EmailAccountObject account, Activity activity, String title, String message, CallBack cback) {
			mAccount = account;
			mActivity = activity;
			mTitle = title;
			mMessage = message;
			mCallBack = cback;
			mSelectedFolders = selectedFolders;
		}

		public void cancelTask() {
			mIsInterrupting = true;
		}

		@Override
		public void run() {
			doJob();
		}

		void doJob() {
        	// Runs on the background thread. A null result is treated as a network failure.
        	String[] folders = EmailTools.getFolderList(mAccount);
        	if (folders != null) {
    			List<String> foldersList = new ArrayList<String>(Arrays.asList(folders));
    			ImapFoldersTools.sortFolders(foldersList);
    			// The list holds as many items as the array, so toArray writes the sorted names
    			// back into the same array.
    			folders = foldersList.toArray(folders);
        	}
        	final String[] fFolders = folders;
			// A cancelled fetch only dismisses the waiter and discards the folders.
			if (mIsInterrupting) {
				hideWaiter();
			}
			else {
				if (folders == null) {
					hideWaiter();
					// The error message has no callback. The picker itself is built on the UI
					// thread through runOnUiThread.
					mActivity.runOnUiThread(new Runnable() {
			            public void run() {
			            	showMessageDialog(mActivity, "Error", mActivity.getString(R.string.error_network), null);		
			            }
					});
				} 
				else {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							showFolderPicker(fFolders, mSelectedFolders, mActivity, mTitle, mMessage, mCallBack);
						}
					});
				}
			}
		}
	}

	private class SimpleInteger {
		private int mValue;

		public int getInt() {
			return mValue;
		}

		public void setInt(int value) {
			mValue = value;
		}
	}
}
