/*
 * Screen with nine kana buttons that collects a fixed number of presses and then finishes. Without
 * a LOGIN_URL extra, it splits the last login password into pieces and stores one piece per
 * pressed key through FlickKeyManager. With that extra, it rebuilds a password from the presses
 * and returns it as RESULT_OK, together with the given USERNAME and LOGIN_URL.
 */
package jp.co.branotec.c1Browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.base.BaseActivity;
import jp.co.branotec.c1Browser.tools.StringUtil;

/**
 * フリックパスワード画面.<br>
 * 登録モード（エクストラなし）：直前のログインのパスワードを分割し、押したキーに順に割り当てて保存する。<br>
 * ログインモード（LOGIN_URL, USERNAME）：押したキーからパスワードを組み立て、USERNAME, PASSWORD, LOGIN_URLを返す。
 */
public class FlickLoginActivity extends BaseActivity implements View.OnClickListener {

	/** キー */
	private static final String[] KEYS = { "あ", "か", "さ", "た", "な", "は", "ま", "や", "ら" };

	/** 登録モードのパスワード断片（ログインモードではnull） */
	private List<String> mParts = null;

	/** 押す回数 */
	private int mCount;

	/** 押したキー */
	private final List<String> mKeys = new ArrayList<String>();

	private TextView mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flick_login);
		TextView message = (TextView) findViewById(R.id.flick_message);
		mProgress = (TextView) findViewById(R.id.flick_progress);

		// The LOGIN_URL extra alone decides the mode.
		if (getIntent().getStringExtra(LOGIN_URL) == null) {
			// 登録モード
			mParts = StringUtil.splitPassword(BizReisen.getPassword(),
					WhiteListManager.getInstance().getFlickPasswordLength());
			if (mParts == null) {
				// 分割するパスワードがない
				finish();
				// finish does not stop onCreate, so the return skips building keys and progress
				// for a screen that is already closing.
				return;
			}
			mCount = mParts.size();
			message.setText(getString(R.string.flick_register_message, mCount));
		} else {
			// ログインモード
			FlickKeyManager.getInstance().loadKeyMapping(this);
			// Login needs exactly as many presses as were registered; with nothing registered the
			// count is 0, and the very first press completes.
			mCount = FlickKeyManager.getInstance().getKeyCount();
			message.setText(R.string.flick_login_message);
		}

		GridLayout keys = (GridLayout) findViewById(R.id.flick_keys);
		for (String key : KEYS) {
			Button button = new Button(this);
			button.setText(key);
			button.setOnClickListener(this);
			keys.addView(button);
		}
		showProgress();
	}

	@Override
	public void onClick(View v) {
		// Every view using this listener is one of the buttons added in onCreate, so the cast
		// holds.
		mKeys.add(((Button) v).getText().toString());
		showProgress();
		if (mKeys.size() < mCount) {
			return;
		}

		FlickKeyManager manager = FlickKeyManager.getInstance();
		if (mParts != null) {
			manager.saveKeyMapping(this, mKeys, mParts);
			Toast.makeText(this, R.string.flick_register_complete, Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			data.putExtra(USERNAME, getIntent().getStringExtra(USERNAME));
			data.putExtra(PASSWORD, manager.getPassword(mKeys));
			data.putExtra(LOGIN_URL, getIntent().getStringExtra(LOGIN_URL));
			setResult(RESULT_OK, data);
		}
		finish();
	}

	// 押した回数を●、残りを○で表示する
	private void showProgress() {
		StringBuilder buf = new StringBuilder();
		// With mCount 4 and two presses, the text is "●●○○".
		for (int i = 0; i < mCount; i++) {
			buf.append(i < mKeys.size() ? "●" : "○");
		}
		mProgress.setText(buf.toString());
	}
}
