/*
 * Renders ClashLogEntry rows with the same row layout and view ids as BookmarkAdapter. The crash
 * time goes in the title slot, the log text in the URL slot, and the icon shows the send status.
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


public class ClashLogAdapter extends ArrayAdapter<ClashLogEntry> {

	private ArrayList<ClashLogEntry> items;
	private LayoutInflater inflater;

	public ClashLogAdapter(Context context, int textViewResourceId,
			ArrayList<ClashLogEntry> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Reuses the bookmark row layout, so the view ids looked up below are the bookmark
			// ones.
			view = this.inflater.inflate(R.layout.bookmark, null);
		}
		ClashLogEntry entry = this.items.get(position);
		if (entry != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.bookmark_Image);
			TextView titleView = (TextView) view.findViewById(R.id.bookmark_Title);
			TextView urlView = (TextView) view.findViewById(R.id.bookmark_Url);
			if (titleView != null) {
				titleView.setText(entry.getClashDatetime());
				titleView.setTextColor(0xffffffff);
				titleView.setTextSize(16);
			}
			if (urlView != null) {
				urlView.setText(entry.getContents());
				int gray = 136;
				// Opaque gray 0xff888888, the same colour as bookmark URLs.
				urlView.setTextColor(Color.argb(255, gray, gray, gray));
			}
			if( imageView != null ){
				// A send value of 0 clears the icon, 1 shows send_ok and 2 shows send_cancel.
				switch(entry.getSend()) {
				case 0:imageView.setImageDrawable(null);break;
				case 1:imageView.setImageResource(R.drawable.send_ok);break;
				case 2:imageView.setImageResource(R.drawable.send_cancel);break;
				}
			}
		}
		return view;
	}
}
