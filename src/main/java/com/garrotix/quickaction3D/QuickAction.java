/*
 * Actions added with addActionItem go into two parallel lists, ids and titles. Each show call
 * builds a new ListView and PopupWindow, 240 dp wide, below the anchor. A click first passes the
 * position and the id stored at that position to the item listener, then closes the window; the
 * window's dismiss listener forwards to OnDismissListener, so the dismissal is reported after
 * every click and also when the popup closes without one.
 */
package com.garrotix.quickaction3D;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of actions shown at an anchor view. A click reports the action's position and id,
 * then the popup closes and reports the dismissal.
 */
public class QuickAction {

	private final Context mContext;
	/**
	 * Index i holds the id for title i; addActionItem appends to both so they stay aligned.
	 */
	private final List<Integer> mActionIds = new ArrayList<Integer>();
	private final List<String> mTitles = new ArrayList<String>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context) {
		mContext = context;
	}

	public void addActionItem(int actionId, String title) {
		mActionIds.add(actionId);
		mTitles.add(title);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		ListView list = new ListView(mContext);
		list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mTitles));

		// Converts 240 dp to pixels: density 2.0 gives 480 px.
		int width = (int) (240 * mContext.getResources().getDisplayMetrics().density);
		// Focusable, so the popup takes key input and the back key closes it.
		final PopupWindow window = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (mItemClickListener != null) {
					// The listener is read at click time, so one set after show still gets the
					// click.
					mItemClickListener.onItemClick(QuickAction.this, pos, mActionIds.get(pos));
				}
				// Dismissing after the callback keeps the click report ahead of the dismissal
				// report.
				window.dismiss();
			}
		});
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
		window.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
