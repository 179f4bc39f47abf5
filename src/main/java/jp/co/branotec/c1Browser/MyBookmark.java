/*
 * Activity that lists bookmarks from a content provider and lets the user pick, add, edit or
 * delete them. setBookmark queries the provider with the highest b_id first and fills the list
 * adapter. When the LIMIT_BOOKSET extra is true, row 0 is an extra "add" entry and a long press
 * opens an open, edit or delete menu. Picking a bookmark returns its URL as the SELECT_URL result
 * and finishes. The add and edit dialogs share the field views and mEntry, check their input
 * against a host deny list, write to the provider, refresh the list and show a floating text
 * overlay that mRemoveWindow hides after mDelayTime.
 */
package jp.co.branotec.c1Browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.base.BaseListActivity;
import jp.co.branotec.c1Browser.listener.DisableLongClickListener;
import jp.co.branotec.c1Browser.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.branotec.c1Browser.tools.StringUtil;

public class MyBookmark extends BaseListActivity {
	
    /**
     * Every query, insert, update and delete in this class goes through this URI.
     */
    private Uri mUri = Uri.parse(DBContens.BookmarkColumns.CONTENT_URI.toString());
    
    /**
     * Rebuilt each time the add or edit dialog opens; its button handlers always refer to the
     * latest instance.
     */
    private Dialog mBookmarkDialog;
    /**
     * Reassigned with each new dialog, so the OK handler reads the fields of the dialog that is
     * currently showing.
     */
    private EditText mTitleView;
    private EditText mUrlView;
    /**
     * 画面下方向ダイアログの入るビュー
     */
    private TextView mDialogText;
    /**
     * ウィンドウマネージャ
     */    
    private WindowManager mWindowManager;
    /**
     * ウィンドウを削除するためのハンドラ
     */
    Handler mHandler = new Handler();
    /**
     * 現在ダイアログを表示しているかどうか
     */
    private boolean mShowing;
    /**
     * 準備完了状態
     */
    private boolean mReady;
    /**
     * 削除するウィンドウのアクション
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    /**
     * 削除で現れるテロップの時間
     */
    private int mDelayTime = 3 * 1000;
    /**
     * リストビュー
     */
    private ListView mListView;
    /**
     * 選択されているエントリー
     */
    private BookmarkEntry mEntry;
    /**
     * 編集モード
     */
    private boolean m_limit_bookset;

    /**
     * 画面下方向のダイアログ表示のためのインナークラス
     */
    private final class RemoveWindow implements Runnable  {
        /**
         * Posted through mHandler with a delay after a save; it hides the overlay but leaves it
         * attached to the window.
         */
        public void run() {
            removeWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before content is set, so this comes
        // early in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // ブックマーク追加からの場合フラグを確認
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// getBoolean yields false when the key is absent, so the list stays in plain pick mode
        	// unless the caller asks for edit mode.
        	m_limit_bookset = extras.getBoolean("LIMIT_BOOKSET");
        }
        
        // 画面下部にダイアログを表示するための設定
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes its own window instead of part of the
        // activity layout.
        mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Runs after onCreate returns; mReady records that the overlay was added, so onDestroy
        // removes it only in that case.
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                // The not-focusable and not-touchable flags let keys and touches pass through the
                // overlay to the list beneath it.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.TYPE_APPLICATION,
                        LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });

        mListView = (ListView) getListView();
        if (mListView != null)
        {
        	mListView.setBackgroundColor(0xFF000000);
    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                	// In edit mode the add row sits at position 0, so list positions still line up
                	// directly with adapter items.
                	if (m_limit_bookset) {
    	    			if (position == 0) {
    	    				// ブックマーク追加
    	    				displayAddDialog();
    	    			} else {
    	    				// 選択されたブックマークを返して終了
    	    	            Intent intent = new Intent();
    	    	            // Only the URL is returned; the caller receives no title or id.
    	    	            intent.putExtra("SELECT_URL", ((BookmarkEntry)parent.getAdapter().getItem(position)).getUrl());
    	    	            setResult(RESULT_OK, intent);
    	    	            finish();
    	    			}
                	} else {
    		            // 選択されたブックマークを返して終了
    		            Intent intent = new Intent();
    		            intent.putExtra("SELECT_URL", ((BookmarkEntry)parent.getAdapter().getItem(position)).getUrl());
    		            setResult(RESULT_OK, intent);
    		            finish();    	            
                	}
                }
            });
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent,
                        View view, int position, long id) {
        			// Position 0 is ignored in both modes: returning false leaves the long press
        			// unconsumed.
        			if (position == 0) {
        				// ブックマーク追加
        				return false;
        			}
        			// Outside edit mode the press is consumed with no action. In edit mode the
        			// selected entry is stored in mEntry, which the edit and delete dialogs read
        			// later instead of taking a parameter.
        			if (m_limit_bookset) {
        	            //コンテキストメニュー表示(処理)
                        mEntry = (BookmarkEntry)(parent.getAdapter().getItem(position));
                        // ダイアログで表示
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyBookmark.this);
                        builder.setTitle(mEntry.getTitle() + Constants.LINE_SEPARATOR + mEntry.getUrl());
                        builder.setIcon(android.R.drawable.ic_menu_mylocation);
                        builder.setItems(R.array.select_dialog_items,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen item is matched by its label rather than its index,
                                // and any label other than open or edit falls through to delete.
                                String[] items = getResources().getStringArray(R.array.select_dialog_items);
                                if (items[which].equals(getString(R.string.select_dialog_open))) {
                                    // 選択されたブックマークを返して終了
        				            Intent intent = new Intent();
        				            intent.putExtra("SELECT_URL", mEntry.getUrl());
        				            setResult(RESULT_OK, intent);
        				            finish();
                                } else if (items[which].equals(getString(R.string.select_dialog_edit))) {
                                	// 選択されたブックマークを編集
                                	displayEditDialog();
                                } else {
                                    // Asks for confirmation before anything is removed from the
                                    // provider.
                                    displayDeleteDialog();
                                }
                            }
                        });
                        builder.create().show();
        			}
        	        return true;
                }
            });    		
        }        
        // Runs after the listeners are set up, so the first fill of the list already responds to
        // taps.
        setBookmark();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 画面下部にダイアログを表示する機能の後始末
        if (mReady) {
            // Removing a view that was never added would fail, hence the mReady check.
            mWindowManager.removeView(mDialogText);
        }
        mReady = false;        
    }
    
    /**
     * Installs a fresh adapter over a new list on every call, so each refresh after an add, edit
     * or delete rebuilds the whole list.
     */
    private void setBookmark(){
        Cursor c = null;
        try {
        	ArrayList<BookmarkEntry> arrayList = new ArrayList<BookmarkEntry>();
			setListAdapter(new BookmarkAdapter(this, R.layout.my_bookmark, arrayList));
			// ブックマーク追加があるのとないの
			if (m_limit_bookset) {
	        	// The add row has no id; it only carries the add label for position 0.
	        	BookmarkEntry entry = new BookmarkEntry();
	        	String strAdd = getString(R.string.bookmark_add);
	            Bundle extras = getIntent().getExtras();
	            String cur_url = "";
	            if (extras != null) {
	            	// The add row's URL field takes the CURRENT_TITLE extra; it stays empty only
	            	// when there are no extras.
	            	cur_url = extras.getString("CURRENT_TITLE");
	            }        	
	        	entry.setTitle(strAdd);
	        	entry.setUrl(cur_url);
	        	arrayList.add(entry);
			}
            // Sorting on b_id descending puts the highest id at the top.
            c = this.getContentResolver().query(mUri, new String[] { "b_id", "name", "url"}, null,null,"b_id DESC");
            // A null cursor or a missing column throws here, and the catch below swallows it, so
            // the list keeps only the add row, if there is one.
            if (c.moveToFirst()) {
                do {
                    //各カラムの列Indexを取得
                    int idIndex = c.getColumnIndexOrThrow("b_id");
                    // getColumnIndexOrThrow raises an error if a column is missing, which ends the
                    // fill early through the same catch.
                    int nameIndex = c.getColumnIndexOrThrow("name");
                    int urlIndex = c.getColumnIndexOrThrow("url");
                    BookmarkEntry entry = new BookmarkEntry();
                    entry.setId(c.getString(idIndex));
                    entry.setTitle(c.getString(nameIndex));
                    entry.setUrl(c.getString(urlIndex));
                    arrayList.add(entry);
                }while (c.moveToNext());
            }
            // This counts cursor rows, not list rows, so in edit mode the empty message still
            // appears beside the add row.
            if (c.getCount() == 0) {
            	Toast toast = Toast.makeText(this, R.string.no_bookmark, Toast.LENGTH_LONG);
            	toast.setGravity(Gravity.CENTER, 0, 0);
            	toast.show();
            }
              
        } catch (Exception e) {
            //データベースからデータを取得できなかった場合処理なしで終了する
        } finally {
            // Closes the cursor on success and after a caught failure alike.
            if (c != null) {
                //カーソルを閉じる
                c.close();
            }
        }		
	}

   /**
    * Opens the add dialog prefilled with the caller's CURRENT_TITLE and CURRENT_URL extras.
    */
   private void displayAddDialog() {
		mBookmarkDialog = new Dialog(this);
		mBookmarkDialog.setContentView(R.layout.dialog_bookmark);
		mBookmarkDialog.setTitle(R.string.bookmark_dialog_title);
		
		mTitleView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_title);
		mUrlView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_url);
		
		// Both fields get the limited context menu and lose long-click handling, the same as in
		// the edit dialog.
		mTitleView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		mUrlView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		mTitleView.setOnLongClickListener(new DisableLongClickListener());
		mUrlView.setOnLongClickListener(new DisableLongClickListener());		
		// mEntry is replaced with an entry that has no id; the OK handler saves what is in the
		// fields, not mEntry.
		mEntry = new BookmarkEntry();
		// インテントからタイトル、URLを取得
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mTitleView.setText(extras.getString("CURRENT_TITLE"));
        	mUrlView.setText(extras.getString("CURRENT_URL"));
        	mEntry.setTitle(extras.getString("CURRENT_TITLE"));
        	mEntry.setUrl(extras.getString("CURRENT_URL"));
        }
		
		// On OK the steps run in order: validate, deny check, remove an identical row, add the
		// prefix, insert, refresh and show the overlay.
		Button okButton = (Button) mBookmarkDialog.findViewById(R.id.bookmark_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String title = mTitleView.getText().toString();
                String url = mUrlView.getText().toString();
                // タイトルを入力されたかどうかの確認
                if (title.trim().length() == 0) {
                    // The title is checked before the URL, and each failure returns with the
                    // dialog still open.
                    mTitleView.setError(getString(R.string.bookmark_name_error));
                    return;
                }
                mTitleView.setError(null);

                // URLを入力されたかどうかの確認
                if (url.trim().length() == 0) {
                    mUrlView.setError(getString(R.string.bookmark_url_error));
                    return;
                }
                mUrlView.setError(null);

                // ブックマート追加禁止チェック
                List<String> deny_bookmark = WhiteListManager.getInstance().getDenyBookmarkList();
                // A null or empty deny list skips the check entirely.
                if (deny_bookmark != null) {
                	if (deny_bookmark.size() > 0) {
                		// ブックマークに追加しようとしているurlのホスト名を取得
                		String hostname = StringUtil.getHostName(url);
                		// ブックマート追加禁止チェック
                		boolean deny_ok = false;
                		for (String deny : deny_bookmark) {
                			// When no host can be taken from the URL, no entry matches and the
                			// save goes ahead.
                			if (hostname != null) {
                				if (hostname.endsWith(deny)) {
                					deny_ok = true;
                					break;
                				}
                			}
                		}
                		if (deny_ok) {
    	            		// 警告メッセージを表示
    	            		showDenyBookmarkMessage();                		
    	            		// Returning here leaves the bookmark dialog open so the URL can be
    	            		// changed.
    	            		return;
                		}
                	}
                }

                // 既に登録済みのURLにタイトルが違っても同じURLは再登録しない
                ContentResolver contentResolver = getContentResolver();
                // The lookup matches only a row whose url and name both equal the input, so
                // re-adding an identical pair replaces the old row instead of duplicating it.
                String where = "url = ? AND name = ?";
                String[] whereArgs = {url, title};
                
                Cursor cursor = contentResolver.query(
                        mUri,
                        new String[]{"b_id", "name", "url"},
                        where,
                        whereArgs,
                        null);
                // 登録済みのデータが存在したら削除
                if (cursor.moveToFirst()) {
                    // Only the first matching row is deleted, by its b_id.
                    int id = cursor.getColumnIndexOrThrow("b_id");
                    String bId = cursor.getString(id);
                    String whereCause = "b_id = ?";
                    String[] selectionArgs = {bId};
                    contentResolver.delete(mUri, whereCause, selectionArgs);
                }
                
                // 文字列先頭が「http」で開始しているか確認：
                // 開始していなかったらプレフィックスを追加
                String prefix = getString(R.string.bookmark_prefix);
                if (!url.startsWith("http")) {
                    url = prefix + url;
                }
                
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("name", title);
                // データ登録
                contentResolver.insert(mUri, values);
                
                // データベースに登録された情報を表示
                setBookmark();
                
                // The duplicate-lookup cursor is closed only after the insert and refresh have
                // run.
                if (cursor != null) {
                	cursor.close();
                }
                // The overlay shows the save message; clearing any pending hide first means
                // repeated saves restart the full delay instead of hiding early.
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
                mDialogText.setText(R.string.bookmark_save_message);
                mHandler.removeCallbacks(mRemoveWindow);
                mHandler.postDelayed(mRemoveWindow, mDelayTime);
                // The dialog closes only after a successful save; every early return above keeps
                // it open.
                mBookmarkDialog.dismiss();
            }
        });
		
		Button cancelButton = (Button) mBookmarkDialog.findViewById(R.id.bookmark_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBookmarkDialog.cancel();
            }
        });
		
		mBookmarkDialog.show();
	}
   /**
    * Needs mEntry to have been set by the long-press menu, because the fields are filled from it
    * and the update is keyed on its id.
    */
   private void displayEditDialog() {

		mBookmarkDialog = new Dialog(this);
		mBookmarkDialog.setContentView(R.layout.dialog_bookmark);
		mBookmarkDialog.setTitle(R.string.bookmark_dialog_title);

		mTitleView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_title);
		mUrlView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_url);
		
		// 選択したブックマーク登録内容を編集ダイアログに表示：
		// この項目は追加ダイアログとは排他的に呼び出される
		// mEntryは設定済み		
		mTitleView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		mUrlView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
			
		mTitleView.setOnLongClickListener(new DisableLongClickListener());
		mUrlView.setOnLongClickListener(new DisableLongClickListener());
		// Shows the stored URL, including any prefix added when it was saved.
		mTitleView.setText(mEntry.getTitle());
		mUrlView.setText(mEntry.getUrl());

		// Uses the same validation and deny check as the add dialog, but finishes with an update
		// instead of a delete and insert.
		Button okButton = (Button) mBookmarkDialog.findViewById(R.id.bookmark_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String title = mTitleView.getText().toString();
				String url = mUrlView.getText().toString();
				//タイトルを入力されたかどうかの確認
				if(title.trim().length() == 0){
					mTitleView.setError(getString(R.string.bookmark_name_error));
					return;
				}
				mTitleView.setError(null);
				//URLを入力されたかどうかの確認
				if(url.trim().length() == 0){
					mUrlView.setError(getString(R.string.bookmark_url_error));
					return;
				}
				mUrlView.setError(null);
				
	            // ブックマート追加禁止チェック
	            List<String> deny_bookmark = WhiteListManager.getInstance().getDenyBookmarkList();
	            if (deny_bookmark != null) {
	            	if (deny_bookmark.size() > 0) {
	            		// ブックマークに追加しようとしているurlのホスト名を取得
	            		String hostname = StringUtil.getHostName(url);
	            		// ブックマート追加禁止チェック
	            		boolean deny_ok = false;
	            		for (String deny : deny_bookmark) {
	            			if (hostname != null) {
	            				if (hostname.endsWith(deny)) {
	            					deny_ok = true;
	            					break;
	            				}
	            			}
	            		}
	            		if (deny_ok) {
		            		// 警告メッセージを表示
		            		showDenyBookmarkMessage();                		
		            		return;
	            		}
	            	}
	            }
				
				// 編集時は、DBのエントリーは削除しないで書き込むだけ
                String whereCause = "b_id = ?";
                // Only the row with the selected entry's id is rewritten; no duplicate lookup is
                // done.
                String[] selectionArgs = {mEntry.getId()};
                // 文字列先頭が「http」で開始しているか確認：
                // 開始していなかったらプレフィックスを追加
                String prefix = getString(R.string.bookmark_prefix);
                // The same prefix rule as in the add dialog, so an edited URL without "http" at
                // the start gains the prefix.
                if (!url.startsWith("http")) {
                    url = prefix + url;
                }
                
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("name", title);
                // データ更新
                getContentResolver().update(mUri, values, whereCause, selectionArgs);

                // データベースに登録された情報を表示
               setBookmark();
               mShowing = true;
               mDialogText.setVisibility(View.VISIBLE);
               mDialogText.setText(R.string.bookmark_save_message);
               // The same overlay and timer handling as after an add.
               mHandler.removeCallbacks(mRemoveWindow);
               mHandler.postDelayed(mRemoveWindow, mDelayTime);
               mBookmarkDialog.dismiss();
			}
		});

		Button cancelButton = (Button) mBookmarkDialog.findViewById(R.id.bookmark_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBookmarkDialog.cancel();
			}
		});

		mBookmarkDialog.show();

	}

   private void displayDeleteDialog() {
       // The confirmation message is built by formatting the selected entry's title into a string
       // resource.
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       // ブックマーク削除の際のコンファメーション表示
       String msg = String.format(getText(R.string.bookmark_msg_delete).toString(), mEntry.getTitle());
       // Nothing is deleted until the positive button is pressed.
       builder.setTitle(R.string.bookmark_title_delete);
       builder.setMessage(msg);
       builder.setIcon(android.R.drawable.ic_dialog_alert);
       // OK ボタン エントリー削除
       builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
           @Override
           public void onClick(DialogInterface dialog, int which) {
               // Deletes by the b_id taken from mEntry, then refreshes the list.
               String whereClause = "b_id = ?";
               String[] selectionArgs = {mEntry.getId()};
               getContentResolver().delete(mUri, whereClause, selectionArgs);
               setBookmark();
           }
           
       });
       // キャンセル ボタン キャンセル処理
       builder.setNeutralButton(R.string.dialog_cancel, null);
       // The neutral button has no listener, so pressing it only closes the dialog.
       builder.show();
	}

    
    /**
     * Only hides the overlay when one is showing; the overlay stays attached until onDestroy.
     */
    private void removeWindow(){
        if (mShowing){
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * ブックマーク追加禁止メッセージを表示
     */
    private void showDenyBookmarkMessage() {
        // The dialog has a single OK button with no listener, so OK just closes the warning and
        // the bookmark dialog beneath it stays open.
        new AlertDialog.Builder(MyBookmark.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.confirm)
            .setMessage(R.string.deny_bookmark)
            .setPositiveButton(
                    R.string.dialog_ok,
                null)
            .create().show();
    }
}
