/*
 * Turns touches on an account-list row into either a tap or a sideways swipe, and holds the row
 * model and view holder that this handling reads. The listener finds a row's data through the
 * ViewHolder stored as the touched view's tag, so each row must have its holder set as the tag
 * before it can be touched. A tap is passed to the shared clickListener, which must be set before
 * any row is tapped. isOnclickLocked then blocks further taps until it is cleared.
 */
package com.priveDex;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * The account list's rows: their model, their view holder and the touch listener through which
 * a row is used. A tap opens the account through clickListener, a sideways swipe shows the row's
 * delete button.
 */
public class AccountListTools {

	/** Called for a tapped row. Set by AccountListActivity. */
	public static AdapterView.OnItemClickListener clickListener;

	/** Set by a tap so that only one account opens; AccountListActivity.onResume clears it. */
	public static boolean isOnclickLocked = false;

	/**
	 * A new listener is built on each call because the down position and the moved flag belong to
	 * one gesture, so rows must not share one instance.
	 */
	public static View.OnTouchListener buildTouchListener() {
		return new View.OnTouchListener() {
			private float mDownX, mDownY;
			private boolean mMoved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The slop is the device's own distance in pixels that a finger may drift and
				// still count as a tap.
				int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getX();
					mDownY = event.getY();
					mMoved = false;
					// Returning true on the down event is what makes the view receive the move, up
					// and cancel events that follow.
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = Math.abs(event.getX() - mDownX);
					float dy = Math.abs(event.getY() - mDownY);
					// For example, with a slop of 8, dx 20 and dy 5 mark the gesture as moved and
					// also show delete, while dx 5 and dy 20 mark it as moved but leave delete
					// hidden.
					if (dx > slop || dy > slop)
						mMoved = true;
					if (dx > slop && dx > dy)
						((ViewHolder) v.getTag()).delete.setVisibility(View.VISIBLE);
					return true;
				case MotionEvent.ACTION_UP:
					// A moved or cancelled gesture never clicks, so a swipe that reveals delete
					// does not also open the account.
					if (!mMoved && !isOnclickLocked) {
						isOnclickLocked = true;
						ViewHolder holder = (ViewHolder) v.getTag();
						// When the row's parent is not an AdapterView, the listener gets null, and
						// holder.position is passed as both the position and the id.
						AdapterView<?> parent = v.getParent() instanceof AdapterView ? (AdapterView<?>) v.getParent() : null;
						clickListener.onItemClick(parent, v, holder.position, holder.position);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture is marked as moved, so its up event cannot count as a
					// tap.
					mMoved = true;
					return true;
				}
				return false;
			}
		};
	}

	public static class Model {
		private String name;
		private String iconLink;

		public Model(String name, String iconLink) {
			this.name = name;
			this.iconLink = iconLink;
		}

		public String getName() {
			return name;
		}

		public String getIconLink() {
			return iconLink;
		}
	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView text;
		public Button delete;
		public RelativeLayout rootlayout;
		/**
		 * Row index passed to clickListener on a tap; it must be updated whenever the holder is
		 * bound to another row.
		 */
		public int position;
		public Model model;
		public String imageUrl;

		public ViewHolder(Model model, Activity activity) {
			this.model = model;
			this.imageUrl = model.getIconLink();
		}

		/** Loads imageUrl into icon; the default email icon shows until it loads or if it fails. */
		public void applyIcon() {
			UrlImageViewHelper.setUrlDrawable(icon, imageUrl, R.drawable.def_email_icon);
		}
	}
}
