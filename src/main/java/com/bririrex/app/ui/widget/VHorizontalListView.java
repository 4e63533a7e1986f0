/*
 * Turns a vertical ListView into a horizontal strip by rotating it -90 degrees inside a centred
 * LinearLayout. Each item is rotated back 90 degrees by the nested Adapter's final getView.
 * onLayout gives the list the container's size swapped, and the nested list accepts only that
 * Adapter type.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class VHorizontalListView extends LinearLayout {

	public ListView listView;

	private LinearLayout.LayoutParams params;

	public VHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		removeAllViews();
		listView = new mListView(context);
		addView(listView);
		listView.setRotation(-90);
		listView.setVisibility(VISIBLE);
		setGravity(Gravity.CENTER);

		params = (LayoutParams) listView.getLayoutParams();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The list rotates about its centre, so a 300 x 100 container holds a 100 x 300 list that
		// appears as 300 x 100. The check stops the params being reset once they match.
		if (getHeight() != params.width || getWidth() != params.height) {
			params.width = getHeight();
			params.height = getWidth();
			listView.setLayoutParams(params);
		}
	}

	public void setAdapter(Adapter adapter) {
		listView.setAdapter(adapter);
	}

	public static abstract class Adapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = getView(position, convertView);
			view.setRotation(90);
			return view;
		}

		public abstract View getView(int position, View convertView);
	}

	static class mListView extends ListView {
		public mListView(Context context) {
			super(context);
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			if (!(adapter instanceof Adapter)) {
				throw new IllegalArgumentException("adapter must be instance of VHorizontalListView.Adapter");
			}
			super.setAdapter(adapter);
		}
	}

}
