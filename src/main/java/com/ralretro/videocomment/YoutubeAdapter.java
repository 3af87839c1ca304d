/*
 * Adapts a list of YoutubeVideoInfo items to a list view, inflating the given layout for each row.
 * Subclasses bind an item's data to its row view in onDraw.
 */
package com.ralretro.videocomment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

abstract class YoutubeAdapter extends BaseAdapter {
	private int mLayoutId;
	private Context mContext;
	private ArrayList<YoutubeVideoInfo> mVideoList;
	
	public YoutubeAdapter(Context context, int layoutId, ArrayList<YoutubeVideoInfo> inputs) {
		super();
		mContext    = context;
		mVideoList = inputs;
		mLayoutId = layoutId;
		
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row view is reused as it is, so onDraw must overwrite every field it sets.
		if (view == null) { 
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayoutId, null);
		}
		
        this.onDraw(mVideoList.get(position), view);
		
		return view;
	}

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it stays stable only while the list is unchanged.
		return position;
	}
	
	public abstract void onDraw(YoutubeVideoInfo itemYoutubeVideo, View view);
}
