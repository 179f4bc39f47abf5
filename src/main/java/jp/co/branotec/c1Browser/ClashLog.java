/*
 * Lists every stored crash report from the local SQLite table on a black list, shows a toast when
 * there are none, and opens ClashReportActivity for the tapped row. onCreate builds the UI and
 * then calls setClashLog, which fills the adapter's list from the database. A floating TextView is
 * added to the window only after onCreate returns. The mReady flag lets onDestroy remove that view
 * only if the addition actually ran.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.branotec.c1Browser.base.BaseListActivity;

public class ClashLog extends BaseListActivity {

	/**
	 * Overlay text inflated from list_position, kept invisible.
	 */
	private TextView mDialogText;
	/**
	 * Set once the posted runnable has added mDialogText to the window manager.
	 */
	private boolean mReady;
	private WindowManager mWindowManager;
	Handler mHandler = new Handler();
	private ListView mListView;

	private void setClashLog() {
		SQLiteDatabase db = null;
		Cursor cs = null;
		try {
			// The adapter's getView reads this same list, so the rows appended below are what the
			// list shows when it is first drawn.
			ArrayList<ClashLogEntry> items = new ArrayList<ClashLogEntry>();
			this.setListAdapter(new ClashLogAdapter(this, R.layout.clash_log, items));
			ClashLogDataBaseHelper helper = new ClashLogDataBaseHelper(this);
			// On first use this creates the table through ClashLogDataBaseHelper.onCreate.
			db = helper.getWritableDatabase();
			// No selection, grouping or ordering is given, so every row comes back in whatever
			// order SQLite returns.
			cs = db.query(
					"tbl_clash_report",
					new String[] {
						"id",
						"username",
						"password",
						"datetime",
						"sendtime",
						"log",
						"send",
					},
					null, null,
					null, null,
					null, null);
			if (cs.moveToFirst()) {
				do {
					int col1 = cs.getColumnIndexOrThrow("id");
					int col2 = cs.getColumnIndexOrThrow("username");
					int col3 = cs.getColumnIndexOrThrow("password");
					int col4 = cs.getColumnIndexOrThrow("datetime");
					int col5 = cs.getColumnIndexOrThrow("sendtime");
					int col6 = cs.getColumnIndexOrThrow("log");
					int col7 = cs.getColumnIndexOrThrow("send");
					ClashLogEntry entry = new ClashLogEntry();
					entry.setId(cs.getString(col1));
					entry.setUsername(cs.getString(col2));
					entry.setPassword(cs.getString(col3));
					entry.setClashDatetime(cs.getString(col4));
					entry.setSendDatetime(cs.getString(col5));
					entry.setContents(cs.getString(col6));
					// send stays an int, and ClashLogAdapter maps it to the status icon.
					entry.setSend(cs.getInt(col7));
					items.add(entry);
				} while (cs.moveToNext());
			}
			// Reached only if the query succeeded; an exception skips the toast and leaves the
			// list empty.
			if (cs.getCount() == 0) {
				Toast toast = Toast.makeText(this, R.string.no_clash_log, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (db != null)
				db.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		// Posting the runnable defers addView to a later pass of the main loop, after onCreate has
		// returned.
		mHandler.post(new Runnable() {
			public void run() {
				mReady = true;
				WindowManager.LayoutParams lp0 = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				mWindowManager.addView(mDialogText, lp0);
			}
		});
		mListView = getListView();
		if (mListView != null) {
			mListView.setBackgroundColor(0xff000000);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView parent, View v, int pos, long id) {
					Intent intent = new Intent(
							ClashLog.this,
							ClashReportActivity.class
					);
					ClashLogEntry entry = (ClashLogEntry)parent.getAdapter().getItem(pos);
					// ClashReportActivity receives the row's primary key as a string extra named
					// ID.
					intent.putExtra("ID", entry.getId());
					startActivity(intent);
				}
			});
		}
		setClashLog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeView is called only when the posted runnable has already added the view.
		if (mReady) {
			mWindowManager.removeView(mDialogText);
		}
		mReady = false;
	}
}
