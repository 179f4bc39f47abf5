/*
 * Common base for the app's plain Activities. Each instance hides the title bar and is registered
 * with ActivityMapManager from onCreate until onDestroy. It also gets the OriginalApplication and
 * a Handler for subclasses. The other lifecycle callbacks only log and delegate, and
 * finishOnClickListener lets a dialog button end the app through the application object.
 */
package jp.co.branotec.c1Browser.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.Settings;
import jp.co.branotec.c1Browser.app.ActivityMapManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;

public abstract class BaseActivity extends Activity implements Constants,
        Settings {

    /**
     * アプリケーション
     */
    protected OriginalApplication mApp;

    /**
     * ハンドラ
     */
    protected Handler mHandler;

    /**
     * アプリケーション終了用リスナ
     */
    protected final DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // mApp is assigned in onCreate, so this listener must only fire after that.
            mApp.kill();
        }
    };

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BizReisen", "onCreate");
        // Window features have to be requested before content is set, so this runs ahead of
        // super.onCreate and any setContentView in subclasses.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        mApp = (OriginalApplication) getApplication();

        ActivityMapManager.getInstance().addActivity(this);

        // Created on the thread running onCreate, so posted work runs on the main thread.
        mHandler = new Handler();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Log.d("BizReisen", "onDestroy");
        super.onDestroy();
        ActivityMapManager.getInstance().removeActivity(this);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Log.d("BizReisen", "onPause");
        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Log.d("BizReisen", "onResume");
        super.onResume();
    }

}
