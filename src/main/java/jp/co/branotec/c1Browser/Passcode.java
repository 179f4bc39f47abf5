/*
 * Runs a passcode entry screen whose behaviour depends on the mode name in the launching intent.
 * Save asks for a numeric four-character code twice and stores it, while Confirm and Release check
 * input against the stored code. A TextWatcher acts only once the field holds exactly four
 * characters, then either finishes with RESULT_OK or raises a failure counter. The counter and the
 * time of the last failure are read from and written back to the system content provider, so they
 * survive restarts. onCreate loads them before building the screen, and after more than two
 * failures a blocking wait dialog is shown until a lockout derived from the count has passed.
 */
package jp.co.branotec.c1Browser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.base.BaseActivity;
import jp.co.branotec.c1Browser.listener.DisableLongClickListener;
import jp.co.branotec.c1Browser.listener.LimitCopyPasteOnCreateContextMenuListener;

public class Passcode extends BaseActivity {
	private static final String TAG = "Passcode";

	/** 起動時のモードを渡すキー */
	public static final String PARAM_MODE = "mode";

	/** モード種別 */
	enum Mode {
		/** 暗証番号の保存モード */
		Save,
		/** 通常の画面確認モード */
		Confirm,
		/** 暗証番号の解除モード */
		Release
	}

	private View mView = null;
	private EditText mPasscodeEditText = null;
	private TextView mErrorCountTextView = null;

	private String mSavedPasscode = null;
	/**
	 * Holds the first Save-mode entry so the second entry can be compared with it.
	 */
	private String mFirstInputPasscode = null;
	/**
	 * Defaults to Confirm and is overwritten in onCreate from the intent extra; a name that
	 * matches no constant makes Mode.valueOf throw IllegalArgumentException.
	 */
	private Mode mMode = Mode.Confirm;

	/**
	 * Consecutive failures, loaded by getData and persisted by saveErrorInfo on every attempt. A
	 * value of 2 selects the warning dialog and anything above 2 selects the error dialog; the
	 * same value sets the lockout length in isPassed and displayWaitDialog.
	 */
	private int mPasscodeErrorCount;
	/**
	 * Time of the latest failure in the yyyy/MM/dd HH:mm:ss form produced by getNow; isPassed adds
	 * the lockout to this time.
	 */
	private String mPasscodeErrorDatetime;

	/**
	 * Tracks the Save-mode step: 0 while the first entry is awaited and 1 while the confirming
	 * entry is awaited. A mismatch resets it to 0.
	 */
	private int  mCheckCounter = 0;

	/**
	 * In Confirm mode, and only when mApp.isDebuggable() is true, this input finishes with the
	 * Debug settings mode instead of being checked against the stored code.
	 */
	private String DEBUG_MODE = "*00#";

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event){
		Log.d(TAG, "onKeyDown");
		// Back reports RESULT_CANCELED with the launching intent, then super handles the key as
		// usual.
		if(keycode == KeyEvent.KEYCODE_BACK){
			setResult(RESULT_CANCELED, getIntent());
		}
		return super.onKeyDown(keycode, event);
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);		// タイトルバー非表示
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	mView = LayoutInflater.from(this).inflate(R.layout.passcode, null);
        setContentView(mView);

    	String mode = getIntent().getStringExtra(PARAM_MODE);
    	if (mode == null) {
    		mMode = Mode.Confirm;
    	} else {
    		mMode = Mode.valueOf(mode);
    	}

    	// Must run before the warning label is set up and before the lockout check at the end of
    	// onCreate, because both read the loaded count.
    	getData();

    	mSavedPasscode = getPasscode();
    	mCheckCounter = 0;

    	mPasscodeEditText = (EditText) mView.findViewById(R.id.passcode_field);
    	mErrorCountTextView = (TextView) mView.findViewById(R.id.passcode_warning);
    	// With no earlier failures the label stays hidden; otherwise it shows the count carried
    	// over from earlier attempts.
    	if(mPasscodeErrorCount == 0) {
    		mErrorCountTextView.setVisibility(View.GONE);
    	} else {
    		String warning = getString(R.string.passcode_warning, mPasscodeErrorCount);
    		mErrorCountTextView.setText(warning);
    		mErrorCountTextView.setVisibility(View.VISIBLE);
    	}
    	if (Mode.Save == mMode) {
    		mPasscodeEditText.setHint(R.string.passcode_hint1);
    	}

    	mPasscodeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nop
			}

			@Override
			public void afterTextChanged(Editable s) {
				// nop
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Any length other than four returns at once, so typing the first three characters
		    	// does nothing. Clearing the field later re-enters this listener with an empty
		    	// string, which this check also ignores.
		    	String pass = mPasscodeEditText.getText().toString();
		    	if(pass == null || 4 != pass.length()){
		    		return;
		    	}

		    	if (Mode.Save == mMode) {
			    	if(mCheckCounter == 0){
			    		try{
			    			// The parsed value is discarded; the call only rejects input that
			    			// Integer.parseInt cannot read.
			    			Integer.parseInt(pass);
			    		}catch(NumberFormatException e){
							mPasscodeEditText.setText("");
							Toast t = Toast.makeText(Passcode.this, R.string.passcode_hint_num, Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
			    			return;
			    		}
			    		mFirstInputPasscode = pass;
				    	mCheckCounter++;
				    	mPasscodeEditText.setText("");
				    	mPasscodeEditText.setHint(R.string.passcode_hint2);
			    	} else {

				    	if(pass.equals(mFirstInputPasscode)){
			    			// Storing a new code also resets the failure count and date, so the
			    			// new code starts with no lockout.
			    			savePasscode(pass);
			    			saveErrorInfo(0);
				    		Intent subIntent = new Intent();
				    		// The result carries the Mode enum itself, while the Confirm branches
				    		// put a SettingsActivity.Mode name string.
				    		subIntent.putExtra(Passcode.PARAM_MODE, mMode);
				    		setResult(RESULT_OK, subIntent);
				    		finish();
				    	} else {
					    	// On a mismatch the two-step entry restarts from the first prompt.
					    	mCheckCounter = 0;
					    	mPasscodeEditText.setText("");
					    	mPasscodeEditText.setHint(R.string.passcode_hint1);
				    	}
			    	}
		    	} else if (Mode.Release == mMode) {
	    			// 解除モード
			    	if(pass.equals(mSavedPasscode)){
			    		mPasscodeErrorCount = 0;
			    		saveErrorInfo(mPasscodeErrorCount);
			    		setResult(RESULT_OK);
			    		finish();
			    	} else {
			    		// Each failure is saved at once with the current time, so closing the
			    		// screen does not clear the count.
			    		mPasscodeErrorCount++;
			    		saveErrorInfo(mPasscodeErrorCount);
				    	String warning = getString(R.string.passcode_warning, mPasscodeErrorCount);
						mErrorCountTextView.setText(warning);
						mErrorCountTextView.setVisibility(View.VISIBLE);
			    		// Example: count 1 only clears the field; count 2 also shows the
			    		// dismissible warning; count 3 shows the error dialog, whose OK finishes
			    		// the activity, and the typed text is left in place.
			    		if (mPasscodeErrorCount < 2 ) {
							mPasscodeEditText.setText("");
			    		}
			    		if (mPasscodeErrorCount == 2 ) {
			    			// 注意１
			    			displayWarningDialog();
							mPasscodeEditText.setText("");
			    		} else if (mPasscodeErrorCount > 2 ) {
			    			// 注意２と作業終了警告
			    			displayErrorDialog();
			    		}
			    	}
	    		} else if (Mode.Confirm == mMode) {

	    			// The debug input is checked before the stored code, so it wins if both match.
	    			if (pass.equals(DEBUG_MODE) && mApp.isDebuggable()) {
	    				Intent subIntent = new Intent();
	    				subIntent.putExtra(Passcode.PARAM_MODE, SettingsActivity.Mode.Debug.toString());
	    				setResult(RESULT_OK, subIntent);
	    				finish();
	    			} else if(pass.equals(mSavedPasscode)){
			    		mPasscodeErrorCount = 0;
			    		saveErrorInfo(mPasscodeErrorCount);
			    		Intent subIntent = new Intent();
	    				subIntent.putExtra(Passcode.PARAM_MODE, SettingsActivity.Mode.Normal.toString());
			    		setResult(RESULT_OK, subIntent);
			    		finish();
			    	} else {
			    		// Failure handling here is the same as in Release mode.
			    		mPasscodeErrorCount++;
			    		saveErrorInfo(mPasscodeErrorCount);
				    	String warning = getString(R.string.passcode_warning, mPasscodeErrorCount);
						mErrorCountTextView.setText(warning);
						mErrorCountTextView.setVisibility(View.VISIBLE);
			    		if (mPasscodeErrorCount < 2 ) {
							mPasscodeEditText.setText("");
			    		}
			    		if (mPasscodeErrorCount == 2 ) {
			    			// 注意１
			    			displayWarningDialog();
							mPasscodeEditText.setText("");
			    		} else if (mPasscodeErrorCount > 2 ) {
			    			// 注意２と作業終了警告
			    			displayErrorDialog();
			    		}
			    	}
	    		}
			}
    	});

    	// ペーストとかコピーとか選択とかの機能を殺す
    	mPasscodeEditText.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());

    	mPasscodeEditText.setOnLongClickListener(new DisableLongClickListener());

    	// A count of 3 or more blocks entry at open until isPassed reports that the lockout has
    	// elapsed. After that, input is accepted again, but one more failure raises the count and
    	// the lockout.
    	if (mPasscodeErrorCount > 2 ) {
	    	// 待機ダイアログの表示（該当日時を超えるまで表示）

        	if (!isPassed(mPasscodeErrorDatetime)) {
        		// 待機ダイアログの表示
            	displayWaitDialog();
			}
    	}
    }


    /**
     * Reads the first row's failure count and date. If the query returns null or no rows, the
     * fields keep their defaults of 0 and null, which means no warning and no lockout.
     */
    private void getData() {

    	Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
    	Cursor cursor = getContentResolver().query(
    			uri,
    			new String[] { "pass_err_cnt", "pass_err_date" },
    			null,
    			null,
    			null
    			);
        if (cursor == null) {
        	return;
        }

		if (cursor.getCount() != 0){
			cursor.moveToFirst();
			mPasscodeErrorCount = cursor.getInt(0);
			mPasscodeErrorDatetime = cursor.getString(1);		// yyyy/MM/dd HH:mm:ss 形式で保存されている
		}
		cursor.close();
    }

    /**
     * 暗証番号エラー情報の保存
     *
     */
    private void saveErrorInfo(int errorCount) {

    	Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
    	ContentValues cv = new ContentValues();
    	// A count of 0 clears the date; any other count stamps the current time, so the date
    	// always marks the latest failure.
    	cv.put("pass_err_date", errorCount == 0 ? "" : getNow());
    	cv.put("pass_err_cnt", errorCount);
       	// The null selection applies the update to every row the provider matches for this URI.
       	getContentResolver().update(uri, cv, null, null);
    }



    /**
     * Writes the new code to the "passed" column of the same system row used for the failure data.
     */
    private void savePasscode(String passcode) {
    	Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
    	ContentValues cv = new ContentValues();
    	cv.put("passed", passcode);
       	getContentResolver().update(uri, cv, null, null);
    }

    /**
     * 保存済みの暗証番号を取得する（未設定の場合は既定の暗証番号）
     */
    private String getPasscode() {

    	// Any exception in the query, including a null cursor, leaves pass empty, which then falls
    	// back to the default code below.
    	String pass = "";
    	Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
    	Cursor cursor = null;
        try {
	    	cursor = getContentResolver().query(
	    			uri,
	    			new String[] { "passed" },
	    			null,
	    			null,
	    			null
	    			);
	
			if (cursor.getCount() != 0){
				cursor.moveToFirst();
				pass = cursor.getString(0);
			}
        } catch (Exception e) {
        	; // 何もしない
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }

		if (pass == null || "".equals(pass) ) {
			pass = OriginalApplication.DEFAULT_PASSCODE;
		}

		return pass;
    }

// ==========================================================================
//  暗証番号の待機対応
// ==========================================================================

    /**
     * 待機時間が経過しているか判定する
     * @param str 暗証番号エラー日時
     * @return 待機時間を経過していれば true
     */
    private boolean isPassed(String str) {
    	// 通過済と判定する条件
    	// 暗証番号エラー時点から
    	// 連続エラーが３回↓の場合 ==> 待機要求なし
    	// ４回連続 ==> ２分待機
    	// ５回連続 ==> ４分待機
    	// ６回連続 ==> １５分待機
    	// ７回連続 ==> ２時間待機
    	// ８回連続 ==> １５時間待機
    	// ９回連続 ==> １日待機
    	// 10回連続 ==> １週間待機
    	// 11回連続 ==> １か月待機
    	// それ以上  ==> 1か月待機

    	if (str == null) {
    		// nullの場合には待機要求なし
    		return true;
    	}

    	// The current time is captured first because the same Calendar is then cleared and reused
    	// to rebuild the failure time.
    	Calendar now = Calendar.getInstance();
    	long nowMs = now.getTimeInMillis();
    	// With leniency off, an out-of-range field makes getTimeInMillis throw instead of rolling
    	// over.
    	now.setLenient(false);	// 厳しめにチェックする設定
    	now.clear();

    	// These fixed substring positions match getNow's format: year 0-4, month 5-7, day 8-10,
    	// hour 11-13, minute 14-16, second 17-19.
    	int year = Integer.parseInt(str.substring(0, 4));
    	int month = Integer.parseInt(str.substring(5, 7));
    	int day = Integer.parseInt(str.substring(8, 10));
    	int hour = Integer.parseInt(str.substring(11, 13));
    	int min = Integer.parseInt(str.substring(14, 16));
    	int sec = Integer.parseInt(str.substring(17, 19));

    	// Calendar months are zero-based, hence month - 1.
    	now.set(year, month - 1, day);
    	now.set(Calendar.HOUR_OF_DAY, hour);
    	now.set(Calendar.MINUTE, min);
    	now.set(Calendar.SECOND, sec);

    	// Example: a failure at 10:00:00 with count 4 unlocks at 10:04:00, so a check at 10:03:59
    	// returns false. Counts below 3 add nothing, so the stored time is already past and the
    	// method returns true.
    	switch (mPasscodeErrorCount) {
    	case 3:
    		// ４回連続 ==> ２分待機
    		now.add(Calendar.MINUTE, 2);
    		break;
    	case 4:
    		// ５回連続 ==> ４分待機
    		now.add(Calendar.MINUTE, 4);
    		break;
    	case 5:
    		// ６回連続 ==> １５分待機
    		now.add(Calendar.MINUTE, 15);
    		break;
    	// ７回連続 ==> ２時間待機
    	case 6:
    		now.add(Calendar.HOUR_OF_DAY, 2);
    		break;
    	// ８回連続 ==> １５時間待機
    	case 7:
    		now.add(Calendar.HOUR_OF_DAY, 15);
    		break;
    	// ９回連続 ==> １日待機
    	case 8:
    		now.add(Calendar.DATE, 1);
    		break;
    	// 10回連続 ==> １週間待機
    	case 9:
    		now.add(Calendar.WEEK_OF_MONTH, 1);
    		break;
    	// 11回連続 ==> １か月待機
    	case 10:
    		now.add(Calendar.MONTH, 1);
    		break;
    	}
    	// Counts above 10 all get one month; count 10 is handled by the switch, so it is not added
    	// twice.
    	if (mPasscodeErrorCount > 10 ) {
			// それ以上  ==> 1か月待機
			now.add(Calendar.MONTH, 1);
    	}

		long passMs = now.getTimeInMillis();

    	if (nowMs >= passMs) {
    		// 待機不要
    		return true;
    	}

    	// 待機中
    	return false;
    }

    /**
     * 現在の日付・時刻を取得する
     *
     * @return yyyy/MM/dd HH:mm:ss 形式の文字列
     */
    private String getNow() {
    	// Uses the default time zone, matching the Calendar.getInstance() used by isPassed to
    	// rebuild the time.
    	Calendar cal = Calendar.getInstance();
    	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	return format.format(cal.getTime());
    }

// ==========================================================================
//  暗証番号の３回以上連続失敗時の対応
// ==========================================================================
    private void displayErrorDialog() {

		// Cannot be cancelled: the only way out is OK, which reports RESULT_CANCELED and finishes
		// the activity.
		View dview = LayoutInflater.from(this).inflate(R.layout.dialog_passcode_error, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.passcode_warning_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				setResult(RESULT_CANCELED, Passcode.this.getIntent());
				Passcode.this.finish();
			}
		});
		builder.setView(dview);
		builder.setCancelable(false);
		builder.show();
    }

// ==========================================================================
//  暗証番号の２回連続失敗時の対応
// ==========================================================================
    private void displayWarningDialog() {

		View dview = LayoutInflater.from(this).inflate(R.layout.dialog_passcode_warning, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.passcode_warning_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// A null listener just dismisses the dialog, leaving the activity open for another
		// attempt.
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.setView(dview);
		builder.show();
    }
// ==========================================================================
//  暗証番号の待機対応
// ==========================================================================
    /**
     * 待機ダイアログの表示
     */
    private void displayWaitDialog() {

		View dview = LayoutInflater.from(this).inflate(R.layout.dialog_passcode_wait, null);
		TextView message = (TextView) dview.findViewById(R.id.passcode_wait_message2);

		// The message uses the same count thresholds as isPassed, so the two switches must change
		// together.
		switch (mPasscodeErrorCount) {
    	case 3:
    		// ４回連続 ==> ２分待機
    		message.setText(getString(R.string.passcode_wait_message_minutes, 2));
    		break;
    	case 4:
    		// ５回連続 ==> ４分待機
    		message.setText(getString(R.string.passcode_wait_message_minutes, 4));
    		break;
    	case 5:
    		// ６回連続 ==> １５分待機
    		message.setText(getString(R.string.passcode_wait_message_minutes, 15));
    		break;
    	// ７回連続 ==> ２時間待機
    	case 6:
    		message.setText(getString(R.string.passcode_wait_message_hours, 2));
    		break;
    	// ８回連続 ==> １５時間待機
    	case 7:
    		message.setText(getString(R.string.passcode_wait_message_hours, 15));
    		break;
    	// ９回連続 ==> １日待機
    	case 8:
    		message.setText(getString(R.string.passcode_wait_message_days, 1));
    		break;
    	// 10回連続 ==> １週間待機
    	case 9:
    		message.setText(getString(R.string.passcode_wait_message_weeks, 1));
    		break;
    	case 10:
    		// 11回連続 ==> １か月待機
    		message.setText(getString(R.string.passcode_wait_message_monthes, 1));
    		break;
    	}
    	if (mPasscodeErrorCount > 10 ) {
			// それ以上  ==> 1か月待機
    		message.setText(getString(R.string.passcode_wait_message_monthes, 1));
    	}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// パスワード入力しないで処理終了する
				setResult(RESULT_CANCELED, Passcode.this.getIntent());
				Passcode.this.finish();
			}
		});
		builder.setView(dview);
		// Not cancellable, so back cannot close the dialog and reach the entry field during the
		// lockout.
		builder.setCancelable(false);
		builder.show();

    }
}
