package com.telvizo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that shows each TextSelected as a TextSelectedView. The list is kept by reference,
 * and each view is built afresh from its TextSelected, so a view always shows the current state.
 */
public class TextSelectedListAdapter extends BaseAdapter {
	private final Context mContext;
	private List<TextSelected> mItems = new ArrayList<TextSelected>();

	public TextSelectedListAdapter(Context context) {
		mContext = context;
	}

	public void setListItems(List<TextSelected> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new TextSelectedView(mContext, mItems.get(position));
	}
}
