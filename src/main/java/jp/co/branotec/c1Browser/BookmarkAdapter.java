/*
 * Turns each BookmarkEntry into a row of the bookmark layout, with the title in white, the URL in
 * gray and an icon chosen by whether the entry has an id. The ListView recycles rows, so every
 * call rewrites the title, the URL and the icon.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;


public class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {

	/**
	 * This is the same list handed to the superclass, and getView reads rows from it by position.
	 */
	private ArrayList<BookmarkEntry> items;
	private LayoutInflater inflater;

	public BookmarkAdapter(Context context, int textViewResourceId,
			ArrayList<BookmarkEntry> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated with a null parent, so the layout's root layout parameters are not applied
			// to the row.
			view = this.inflater.inflate(R.layout.bookmark, null);
		}
		BookmarkEntry entry = this.items.get(position);
		if (entry != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.bookmark_Image);
			TextView titleView = (TextView) view.findViewById(R.id.bookmark_Title);
			TextView urlView = (TextView) view.findViewById(R.id.bookmark_Url);
			if (titleView != null) {
				titleView.setText(entry.getTitle());
				// Opaque white text at 16 scaled pixels.
				titleView.setTextColor(0xffffffff);
				titleView.setTextSize(16);
			}
			if (urlView != null) {
				urlView.setText(entry.getUrl());
				int gray = 136;
				// 136 in each colour channel gives opaque mid-gray, 0xff888888.
				urlView.setTextColor(Color.argb(255, gray, gray, gray));
			}
			if( imageView != null ){
				// An entry without an id gets the add icon, and any other entry gets the location
				// icon.
				if (entry.getId() == null) {
					imageView.setImageResource(android.R.drawable.ic_menu_add);
				} else {
					imageView.setImageResource(android.R.drawable.ic_menu_mylocation);
				}
			}
		}
		return view;
	}
}
