/*
 * Builds and runs the browser's settings screen: a preference layout loaded from XML, plus
 * categories added in code for restrictions, debug tools, version, security policy and device ID.
 * onCreate records the current homepage, whitelist and activation code. On API 23 and later it
 * asks for any missing runtime permissions, and init runs only once every one is granted; a denial
 * kills the application. The homepage entry switches the screen between a masked company-code
 * mode, which shows the activation entry, and a URL mode, which shows the whitelist entry;
 * whitelist values are checked over the network on a worker thread before being saved. Pressing
 * back validates the homepage, checks a company code asynchronously, then compares the settings
 * with the recorded values and sets change flags on the application object.
 */
package jp.co.branotec.c1Browser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.branotec.c1Browser.app.ActivityMapManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.base.BasePreferenceActivity;
import jp.co.branotec.c1Browser.http.client.C1HttpClient;
import jp.co.branotec.c1Browser.listener.DisableLongClickListener;
import jp.co.branotec.c1Browser.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.branotec.c1Browser.listener.SaveSettingListener;
import jp.co.branotec.c1Browser.log.SDLog;
import jp.co.branotec.c1Browser.tools.DeviceManager;
import jp.co.branotec.c1Browser.tools.DialogUtil;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import jp.co.branotec.c1Browser.tools.StringUtil;

/**
 * Registers itself in onResume as the listener for shared-preference changes, so
 * onSharedPreferenceChanged sees every stored edit while the screen is in the foreground.
 */
public class SettingsActivity extends BasePreferenceActivity
{
    public static final String TAG = "SettingsActivity";

    /**
     * Intent extra naming the screen mode; the value must be the exact name of a Mode constant,
     * because Mode.valueOf throws for any other string. The same key carries the Save or Release
     * mode to the Passcode screen.
     */
    public final static String PARAM_MODE = "mode";
    /**
     * Intent extra key; only the exact string "true" sets firstStartup, and any other value or a
     * missing extra leaves it false.
     */
    public final static String FIRST_STARTUP = "first_startup";

    /**
     * Request code for the runtime permission request in onCreate; onRequestPermissionsResult
     * handles only this code and passes any other to the superclass.
     */
    private final static int REQUEST_CODE_PERMISSION = 100;

    /**
     * Startup has no case in initPreferenceScreen, so it gets only the common, version, security
     * policy and device ID sections; Normal adds the restriction category, and Debug adds that
     * plus the debug category.
     */
    enum Mode { Startup, Normal, Debug };

    /**
     * The restriction checkboxes are created only by initNormalPreferenceScreen, so they stay null
     * in Startup mode.
     */
    private CheckBoxPreference cb_limit_bookmarkdisp;
    private CheckBoxPreference cb_limit_bookmarkadd;
    private CheckBoxPreference cb_restriction;

    /**
     * et_activation is null exactly when the activation entry is not on screen;
     * addActivationPreference and removeActivationPreference keep that rule.
     */
    private EditTextPreference et_homepage;
    private EditTextPreference et_whitelist;
    private EditTextPreference et_activation;
    private PreferenceCategory pc_limit_function;
    private PreferenceScreen ps_root;

    private CheckBoxPreference cb_limit_url;
    /**
     * Holds the one progress dialog in use; startProgress dismisses any earlier one before
     * replacing it.
     */
    private ProgressDialog progressDialog;

    /**
     * Values recorded in onCreate before any edit; the back-key handler compares the current
     * stored values with these to decide which change flags to raise.
     */
    private String beforeHomepage;
    private String beforeWhitelist;
    private String beforeActivationCode;

    /**
     * Static, so it is shared by every instance of this screen: set when the mail chooser is
     * launched and cleared by its result or by setMailerStartFalse.
     */
    private static boolean mailerStart;

    private boolean firstStartup = false;

    /** 戻るキーで確かめた企業コードの有効性（確かめる前はnull） */
    private Boolean companyCodeValid = null;

    /**
     * One listener shared by the invalid-URL dialog and the connection-error dialogs;
     * CheckConnectionThread gives it the key and value that failed before the error dialog
     * appears.
     */
    private SaveSettingListener yesListener = new SaveSettingListener(this);

    /**
     * Compares the stored activation code, read with an empty-string default, with the value
     * recorded in onCreate.
     */
    private boolean activationCodeChanged()
    {
        return !getActivationCode().equals(beforeActivationCode);
    }

    /**
     * Does nothing if the entry already exists, so repeated calls do not add a second one. The
     * entry is placed in the first category found by its key and is stored under the activation
     * key, so its text is persisted like any other preference.
     */
    private void addActivationPreference()
    {
        if (et_activation == null)
        {
            et_activation = new EditTextPreference(this);
            et_activation.setTitle(R.string.pref_title_activation_code);
            et_activation.setDialogTitle(R.string.pref_title_activation_code);
            et_activation.setKey(getString(R.string.pref_key_activation));
            et_activation.getEditText().setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
            // アクティベーションコードにペーストのみを許可する
            et_activation.getEditText().setOnLongClickListener(new DisableLongClickListener());

            PreferenceCategory root = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
            root.addPreference(et_activation);
        }
    }

    /**
     * Re-adds the same whitelist object that initCommonPreferenceScreen looked up, so that method
     * must have run first.
     */
    private void addWhitelistPreference()
    {
        PreferenceCategory root = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
        root.addPreference(et_whitelist);
    }

    /**
     * Blocking network check, so it is called only from the worker thread started by the back-key
     * handler. A homepage that is not a company code passes without any request; otherwise the
     * translated code is built into a JSON endpoint and the result of the connection check is
     * returned.
     */
    private boolean checkCompanyCode()
    {
        // 企業コードの有効性チェック
        if (!StringUtil.isProxyCode(mApp.getHomepageOrg()))
        {
            return true;
        }

        String api = "https://mdmbrowser.vendor.example/amache/" + StringUtil.translateProxyCode(mApp.getHomepageOrg()) + ".json";
        return (new C1HttpClient(this)).checkConnection(api);
    }

    /**
     * True when the stored homepage differs from the one recorded in onCreate.
     */
    private boolean homepageChanged()
    {
        return !mApp.getHomepageOrg().equals(beforeHomepage);
    }

    /**
     * Called from onCreate when no permission is missing, or from onRequestPermissionsResult once
     * all are granted, so the screen is filled only after permissions are settled.
     */
    private void init()
    {
        // Get argument
        Intent intent = getIntent();
        String mode = intent.getStringExtra(PARAM_MODE);
        Log.d(TAG, "mode=" + mode);
        // A missing mode extra means Normal; an unknown name makes valueOf throw.
        Mode prefMode = (mode == null)? Mode.Normal : Mode.valueOf(mode);
        String startup = intent.getStringExtra(FIRST_STARTUP);
        if (startup != null)
        {
            if (startup.equals("true"))
            {
                firstStartup = true;
            }
        }
        // Initialize view
        initPreferenceScreen(prefMode);
    }

    private void initCommonPreferenceScreen()
    {
        final String homepageOrg = mApp.getHomepageOrg();
        final String whitelistTmp = getWhitelist();

        // スタートアップURL
        et_homepage = (EditTextPreference) findPreference(getString(R.string.pref_key_homepage));
        et_homepage.setText(homepageOrg);
        // Company codes are shown as asterisks of the same length, for example "12345" as "*****";
        // URLs are shown as typed.
        et_homepage.setSummary(mask(homepageOrg));
        // Returning true lets the framework store the new value, and returning false drops it and
        // keeps the previous homepage.
        et_homepage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String newValueStr = newValue.toString();

                // 入力値が企業コードかどうかで表示切替
                if (StringUtil.isProxyCode(newValueStr))
                {
                   // A company code made only of digits is accepted. Any other company-code form
                   // is rejected below with an alert.
                   if (StringUtil.isDigit(newValueStr))
                   {
                       // 企業コード
                       removeWhitelistPreference();
                       // The password input type masks the code the next time the editor is
                       // opened.
                       et_homepage.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                       addActivationPreference();
                       // Prompts for the activation code straight away, so a company code is not
                       // left without one.
                       showActivationCodeDialog();
                       return true;
                   }
                    else
                    {
                        String message = getString(R.string.invalid_startup_url);

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle(android.R.string.dialog_alert_title)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(message);
                        builder.setPositiveButton(R.string.button_yes, yesListener);
                        builder.show();
                        // Rejects the value, so the stored homepage stays as it was.
                        return false;
                   }
                }
                else
                {
                    // URL
                    // パスワードのマスクを解除
                    et_homepage.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT);
                    // removeActivationPreference clears the homepage text, but returning true
                    // makes the framework write the new value afterwards, so the typed URL is what
                    // ends up stored.
                    removeActivationPreference();
                    addWhitelistPreference();
                    return true;
                }
            }
        });
        et_homepage.getEditText().setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        et_homepage.getEditText().setOnLongClickListener(new DisableLongClickListener());
        // Returning true skips the framework's own handling of the click, and returning false lets
        // it continue. On first startup, or when a URL is stored, the editor opens. When a company
        // code is stored, the editor is hidden and the user is instead offered a full reset and
        // restart.
        et_homepage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                String oldHomePage = mApp.getHomepageOrg();
                if (firstStartup)
                {
                    ((EditTextPreference)preference).getDialog().show();
                    return false;
                }
                else
                {
                    // 起動URLまたは企業コードが入っている
                    if (StringUtil.isProxyCode(oldHomePage))
                    {
                        // 企業コードから変更しようとするとき
                        ((EditTextPreference)preference).getDialog().hide();

                        String mes = getString(R.string.reset_startupurl_and_restart);
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle(android.R.string.dialog_alert_title)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(mes);
                        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The reset runs before the restart, so the restarted root
                                // activity starts from cleared settings.
                                ActivityMapManager.getInstance().getRootActivity().allReset();
                                ActivityMapManager.getInstance().getRootActivity().restart();
                            }
                        });
                        builder.show();
                        return true;
                    }
                    else
                    {
                        // URLから変更しようとするとき
                        ((EditTextPreference)preference).getDialog().show();
                        return false;
                    }
                }
            }
        });

        // ホワイトリスト
        et_whitelist = (EditTextPreference) findPreference(getString(R.string.pref_key_white_list));
        et_whitelist.setSummary(whitelistTmp);
        et_whitelist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String key = getString(R.string.pref_key_white_list);
                String value = newValue.toString();
                // An empty whitelist is accepted at once without any connection check.
                if ("".equals(value))
                {
                    return true;
                }
                else
                {
                    // コネクションチェック
                    startProgress();
                    CheckConnectionThread thread = new CheckConnectionThread(key, value, DIALOG_CONNECT_WHITELIST_ERROR_ALTERNATIVE);
                    thread.start();
                    return false;
                }
            }
        });
        et_whitelist.getEditText().setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        et_whitelist.getEditText().setOnLongClickListener(new DisableLongClickListener());


        // Sets the starting layout from the stored homepage: a company code masks the field, hides
        // the whitelist and shows the activation entry filled with the stored code.
        if (StringUtil.isProxyCode(homepageOrg))
        {
            et_homepage.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            removeWhitelistPreference();
            addActivationPreference();
            setDefaultActivationCode();
        }
        else
        {
            et_whitelist.setEnabled(true);
        }
    }

    /**
     * Builds the normal restriction category first, then appends a debug category with an SD-card
     * log switch and a list of the app's internal files.
     */
    private void initDebugPreferenceScreen()
    {
        initNormalPreferenceScreen();

        // Category
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle("デバッグ");
        // Log
        CheckBoxPreference log = new CheckBoxPreference(this);
        log.setTitle("SDカードログ出力");
        log.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                synchronized (SDLog.enable)
                {
                    // Copies the checkbox state into the static SDLog.enable flag and shows a
                    // toast for start or stop.
                    SDLog.enable = ((CheckBoxPreference)preference).isChecked();
                    if (SDLog.enable)
                    {
                        Toast.makeText(SettingsActivity.this, "出力開始", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(SettingsActivity.this, "出力終了", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }

        });
        // 内部FileList
        Preference files = new Preference(this);
        files.setTitle("内部ファイル一覧");
        files.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                StringBuilder sb = new StringBuilder();
                // File.list can return null; that case is reported like an empty directory.
                String fileList[] = getFilesDir().list();
                if (fileList == null || fileList.length == 0)
                {
                    sb.append("ファイルはありません。");
                }
                else
                {
                    for (String file : fileList)
                    {
                        sb.append(file + "\n");
                    }
                }
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(sb.toString()).create().show();
                return false;
            }
        });
        
        // The category is attached to the screen before its children are added, as in the other
        // init methods, so the children join a hierarchy that already has a preference manager.
        ps_root.addPreference(category);
        category.addPreference(log);
        category.addPreference(files);
    }

    /**
     * Adds a category holding a MyPreference with the device-ID layout; binding that view fills in
     * the ID and connects its button to kickMailer.
     */
    private void initDeviceId()
    {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_title_device_id);

        Preference preference = new MyPreference(this);
        preference.setLayoutResource(R.layout.device_id_button);
        preference.setKey(getString(R.string.pref_key_device_id));
        preference.setTitle(R.string.pref_title_device_id);

        ps_root.addPreference(category);
        category.addPreference(preference);
    }

    /**
     * The URL and bookmark-display checkboxes depend on the restriction checkbox, and bookmark-add
     * depends on bookmark-display, so each is disabled while its parent is off. Each box starts
     * from its stored value, falling back to the OriginalApplication default.
     */
    private void initNormalPreferenceScreen()
    {
        pc_limit_function = new PreferenceCategory(this);
        pc_limit_function.setTitle(R.string.pref_category_title2);
        ps_root.addPreference(pc_limit_function);

        // CheckBox
        cb_restriction  = new CheckBoxPreference(this);
        cb_limit_url = new CheckBoxPreference(this);
        cb_limit_bookmarkdisp = new CheckBoxPreference(this);
        cb_limit_bookmarkadd = new CheckBoxPreference(this);

        pc_limit_function.addPreference(cb_restriction);
        pc_limit_function.addPreference(cb_limit_url);
        pc_limit_function.addPreference(cb_limit_bookmarkdisp);
        pc_limit_function.addPreference(cb_limit_bookmarkadd);

        // Settings
        String key = getString(R.string.pref_key_restriction);
        cb_restriction.setKey(key);
        cb_restriction.setTitle(R.string.pref_title_restriction);
        cb_restriction.setDefaultValue(OriginalApplication.DEFAULT_RESTRICTION);
        cb_restriction.setSummaryOn(R.string.pref_summery_restriction_on);
        cb_restriction.setSummaryOff(R.string.pref_summery_restriction_off);
        cb_restriction.setChecked(PreferenceUtil.getBooleanValue(this, key, OriginalApplication.DEFAULT_RESTRICTION));

        key = getString(R.string.pref_key_limit_url);
        cb_limit_url.setKey(key);
        cb_limit_url.setTitle(R.string.pref_title_limit_url);
        cb_limit_url.setDependency(getString(R.string.pref_key_restriction));
        cb_limit_url.setSummaryOn(R.string.pref_summery_limit_url_on);
        cb_limit_url.setSummaryOff(R.string.pref_summery_limit_url_off);
        cb_limit_url.setChecked(PreferenceUtil.getBooleanValue(this, key, OriginalApplication.DEFAULT_LIMIT_URL));

        key = getString(R.string.pref_key_limit_bookmarkdisp);
        cb_limit_bookmarkdisp.setKey(key);
        cb_limit_bookmarkdisp.setTitle(R.string.pref_title_limit_bookmarkdisp);
        cb_limit_bookmarkdisp.setDependency(getString(R.string.pref_key_restriction));
        cb_limit_bookmarkdisp.setSummaryOn(R.string.pref_summery_limit_bookmarkdisp_on);
        cb_limit_bookmarkdisp.setSummaryOff(R.string.pref_summery_limit_bookmarkdisp_off);
        cb_limit_bookmarkdisp.setChecked(PreferenceUtil.getBooleanValue(this, key, OriginalApplication.DEFAULT_LIMIT_BOOKDISP));

        key = getString(R.string.pref_key_limit_bookmarkadd);
        cb_limit_bookmarkadd.setKey(key);
        cb_limit_bookmarkadd.setTitle(R.string.pref_title_limit_bookmarkadd);
        cb_limit_bookmarkadd.setDependency(getString(R.string.pref_key_limit_bookmarkdisp));
        cb_limit_bookmarkadd.setDefaultValue(OriginalApplication.DEFAULT_LIMIT_BOOKADD);
        cb_limit_bookmarkadd.setSummaryOn(R.string.pref_summery_limit_bookmarkadd_on);
        cb_limit_bookmarkadd.setSummaryOff(R.string.pref_summery_limit_bookmarkadd_off);
        cb_limit_bookmarkadd.setChecked(PreferenceUtil.getBooleanValue(this, key, OriginalApplication.DEFAULT_LIMIT_BOOKADD));
    }

    /**
     * Categories appear in call order: the XML-defined common section, the mode-specific one, then
     * version, security policy and device ID.
     */
    private void initPreferenceScreen(Mode mode)
    {
        ps_root = getPreferenceScreen();
        // Common
        initCommonPreferenceScreen();
        // Specific
        switch (mode)
        {
            case Normal:
                initNormalPreferenceScreen();
                break;

            case Debug:
                initDebugPreferenceScreen();
                break;
        }
        // Version
        initVersion();
        // Security Policy
        initSecurityPolicy();
        // Device ID
        initDeviceId();
    }

    /**
     * The entry's title is the policy URL itself; a click opens it with an ACTION_VIEW intent.
     */
    private void initSecurityPolicy()
    {
        // Add Category
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_category_title_security_policy);
        ps_root.addPreference(category);
        // Add Url
        Preference url = new Preference(this);
        url.setKey(getString(R.string.pref_key_securitypolicy));
        final String securityPolicyUrl = getString(R.string.security_policy_url);
        url.setTitle(securityPolicyUrl);
        url.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Uri uri = Uri.parse(securityPolicyUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });
        category.addPreference(url);
    }

    /**
     * Shows the installed versionName as the summary; if the package lookup fails the summary
     * stays empty and only a stack trace is printed.
     */
    private void initVersion()
    {
        // Add Category
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_category_title3);
        ps_root.addPreference(category);

        // Add Version
        Preference version = new Preference(this);
        version.setKey(getString(R.string.pref_key_version));
        version.setTitle(R.string.pref_title_version);
        category.addPreference(version);

        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try
        {
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version.setSummary(pi.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lets other code see whether the device-ID mail chooser is still open.
     */
    public static boolean isMailerStart()
    {
        return mailerStart;
    }

    /**
     * Replaces every character of a company code with an asterisk, keeping the length; any other
     * string is returned as is.
     */
    private static String mask(String src)
    {
        if (StringUtil.isProxyCode(src))
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < src.length(); i++)
            {
                sb.append("*");
            }
            return sb.toString();
        }
        else
        {
            return src;
        }
    }

    /**
     * Does nothing when the entry is absent. Otherwise it removes the entry, clears the homepage
     * text and nulls the field so addActivationPreference can recreate it later.
     */
    private void removeActivationPreference()
    {
        if (et_activation != null)
        {
            PreferenceCategory root = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
            root.removePreference(et_activation);
            et_homepage.setText("");
            et_activation = null;
        }
    }

    private void removeWhitelistPreference()
    {
        PreferenceCategory root = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
        root.removePreference(et_whitelist);
        // setText on an EditTextPreference persists its value, so the stored whitelist is emptied
        // whenever the screen switches to company-code mode.
        et_whitelist.setText("");
    }

    /**
     * Copies the stored activation code into the entry and its summary; nothing happens when the
     * entry is absent.
     */
    private void setDefaultActivationCode()
    {
        String code = getActivationCode();
        if (et_activation != null)
        {
            et_activation.setText(code);
            et_activation.setSummary(code);
        }
    }

    public static void setMailerStartFalse()
    {
        mailerStart = false;
    }

    /**
     * Uses its own dialog rather than the preference's editor. OK writes the text through setText,
     * which stores it and updates the summary; Cancel changes nothing. Returns at once when the
     * activation entry is absent.
     */
    private void showActivationCodeDialog()
    {
        if (et_activation == null)
        {
            return;
        }

        final EditText editView = new EditText(this);
        AlertDialog activationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pref_title_activation_code)
                .setView(editView)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String value = editView.getText().toString();
                        // アクティベーションコードをセットする
                        et_activation.setSummary(value);
                        et_activation.setText(value);
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
        // Opens the soft keyboard together with the dialog, so the code can be entered straight
        // away.
        activationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        activationDialog.show();
    }

    private void startProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        progressDialog = new CheckConnectionProgressDialog(this);
        progressDialog.show();
    }

    /**
     * The field is not cleared, so a later call dismisses the same dialog again.
     */
    private void stopProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * A null or empty stored homepage is invalid.
     */
    private boolean validateHomepage()
    {
        String homepage = mApp.getHomepageOrg();
         return !(homepage == null || "".equals(homepage));
    }

    private boolean whitelistChanged()
    {
        return !getWhitelist().equals(beforeWhitelist);
    }

    /**
     * First back press with a company code: companyCodeValid is null, so a worker checks the code
     * and the press is consumed. The result is posted to the main thread, stored, and a synthetic
     * back press is sent. On that pass a false result shows an error and consumes the key, while a
     * true result falls through to the change flags and the default back handling. URLs skip the
     * check.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (!validateHomepage())
            {
                DialogUtil.createErrorDialog(this, this.getString(R.string.empty_homepage), null).show();
                return true;
            }
			// 企業コードが設定されていれば有効性をチェックする（通信はスレッドで行い、結果が出たら戻るキーを送り直す）
            else if (companyCodeValid == null && StringUtil.isProxyCode(mApp.getHomepageOrg()))
            {
                startProgress();
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        final boolean valid = checkCompanyCode();
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopProgress();
                                companyCodeValid = valid;
                                // A full down and up pair is sent so the default back handling,
                                // which reacts to the release, runs on this second pass.
                                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                                // Reset after the synchronous re-dispatch, so the next real back
                                // press checks the company code again.
                                companyCodeValid = null;
                            }
                        });
                    }
                }.start();
                return true;
            }
            else if (Boolean.FALSE.equals(companyCodeValid))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.company_code_error);
                builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.show();
                return true;
            }
            else
            {
                // ホームページ変更を判定
                if (homepageChanged())
                {
                    // A changed homepage or whitelist marks the white list manager Ready, so it is
                    // evaluated again.
                    mApp.setHomepageChanged(true);
                    WhiteListManager.getInstance().setStatus(WhiteListManager.Status.Ready);
                }
                else
                {
                    mApp.setHomepageChanged(false);
                }
                // ホワイトリスト変更を判定
                if (whitelistChanged())
                {
                    mApp.setWhitelistChanged(true);
                    WhiteListManager.getInstance().setStatus(WhiteListManager.Status.Ready);
                }
                else
                {
                    mApp.setWhitelistChanged(false);
                }

                // アクティベーションコード変更を判定
                if (activationCodeChanged())
                {
                    mApp.setActivationCodeChanged(true);
                }
                else
                {
                    mApp.setActivationCodeChanged(false);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stored activation code, with an empty string as the default.
     */
    public String getActivationCode()
    {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_activation, "");
    }

    /**
     * Stored whitelist, with an empty string as the default, as used for the change comparison.
     */
    public String getWhitelist()
    {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_white_list, "");
    }

    public void kickMailer()
    {
        // Set before the chooser starts, so isMailerStart reports true while the mail app is open.
        mailerStart = true;
        
        String deviceId = DeviceManager.getDeviceId(getApplicationContext());
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MDM Browser 端末ID");
        emailIntent.putExtra(Intent.EXTRA_TEXT, deviceId);
        // The device ID is the mail body; the result comes back under REQUESTCODE_MAILER, which
        // clears the flag.
        startActivityForResult(Intent.createChooser(emailIntent, "select"), REQUESTCODE_MAILER);
    }

    /**
     * Runs before onResume, while the preference listener is still unregistered, so these
     * setChecked calls do not launch Passcode again. An accepted passcode turns on all three
     * sub-restrictions, and a cancelled one flips the restriction box back to the opposite of its
     * current state, undoing the change that started Passcode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Read before the switch, so the undo below flips the value as it stood when the result
        // arrived.
        boolean checked = cb_restriction != null && cb_restriction.isChecked();
        switch (requestCode)
        {
            case REQUESTCODE_PASSCODE:
                switch (resultCode)
                {
                    case RESULT_OK:// 認証済み
                        cb_limit_bookmarkadd.setChecked(true);
                        cb_limit_bookmarkdisp.setChecked(true);
                        cb_limit_url.setChecked(true);
                        break;

                    case RESULT_CANCELED: // 認証失敗
                        cb_restriction.setChecked(!checked);
                        break;
                }
                break;

            case REQUESTCODE_MAILER:
                mailerStart = false;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // 以前のホームページ
        beforeHomepage = mApp.getHomepageOrg();
        // 以前のホワイトリスト
        beforeWhitelist = getWhitelist();
        // 以前のアクティベーションコード
        beforeActivationCode = getActivationCode();

        boolean checkPermission = false;
        // Permission check
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            List<String> list = new ArrayList<String>();

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                list.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // When any permission is missing, init is deferred to onRequestPermissionsResult
            // instead of running here.
            if (list.size() != 0)
            {
                String[] permissions = new String[list.size()];
                list.toArray(permissions);
                requestPermissions(permissions, REQUEST_CODE_PERMISSION);
                checkPermission = true;
            }
        }

        if (!checkPermission)
        {
            init();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so preference changes made while another
        // screen is in front are not handled here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
            // An empty result array, which happens when the request is interrupted, is handled
            // like a denial and kills the app. A single denied permission also kills it; init runs
            // only when all are granted.
            if (grantResults.length != 0)
            {
                for (int i : grantResults)
                {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        ((OriginalApplication) getApplication()).kill();
                        return;
                    }
                }
                init();
            }
            else
            {
                ((OriginalApplication) getApplication()).kill();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keeps the summaries and editor texts in step with stored values, masking company codes.
     * Toggling restriction opens Passcode in Save mode when turned on and Release mode when turned
     * off. Turning bookmark display off also clears bookmark add.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (getString(R.string.pref_key_homepage).equals(key))
        {
            String homepage = sharedPreferences.getString(key, "");
            et_homepage.setSummary(mask(homepage));
            et_homepage.setText(homepage);
        }
        else if (getString(R.string.pref_key_white_list).equals(key))
        {
            String whitelist = sharedPreferences.getString(key, "");
            et_whitelist.setSummary(whitelist);
            et_whitelist.setText(whitelist);
        }
        else if (getString(R.string.pref_key_restriction).equals(key))
        {
            boolean value = sharedPreferences.getBoolean(key, false);
            Intent intent = new Intent(this, Passcode.class);
            intent.putExtra(PARAM_MODE, (value)? Passcode.Mode.Save.toString() : Passcode.Mode.Release.toString());
            startActivityForResult(intent, REQUESTCODE_PASSCODE);
        }
        else if (getString(R.string.pref_key_limit_bookmarkdisp).equals(key))
        {
            boolean value = sharedPreferences.getBoolean(key, false);
            if (!value)
            {
                cb_limit_bookmarkadd.setChecked(false);
            }
        }
        else if (getString(R.string.pref_key_activation).equals(key))
        {
            String code = sharedPreferences.getString(key, "");
            if (et_activation != null)
            {
                et_activation.setSummary(code);
                et_activation.setText(code);
            }
        }
    }

    public void setDevIdToClipboard()
    {
        String deviceId = DeviceManager.getDeviceId(getApplicationContext());
        Log.d(TAG, "Set clipboard = " + deviceId);
        // Before Honeycomb only the older text clipboard exists; later versions store a plain-text
        // clip whose label and text are both the device ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            @SuppressWarnings("deprecation")
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(deviceId);
        }
        else
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(deviceId, deviceId);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Expects its layout root to be a LinearLayout with exactly two children; the first, if it is
     * a TextView, shows the device ID, and the second, if it is a Button, launches the mail
     * chooser. Any other layout is left as bound.
     */
    private class MyPreference extends Preference
    {
        public MyPreference(Context context)
        {
            super(context);
        }

        @Override
        protected void onBindView(View view)
        {
            super.onBindView(view);

            if (view instanceof  LinearLayout)
            {
                LinearLayout ll = (LinearLayout) view;
                if (ll.getChildCount() == 2)
                {
                    View v0 = ll.getChildAt(0);
                    if (v0 instanceof TextView)
                    {
                        ((TextView) v0).setText(DeviceManager.getDeviceId(getApplicationContext()));
                    }
                    View v1 = ll.getChildAt(1);
                    if (v1 instanceof Button)
                    {
                        ((Button)v1).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                kickMailer();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Built on the main thread, where its error dialog is created, then run on a worker thread.
     * Its result is handed back to the main thread through mHandler: a failure shows the dialog,
     * success saves the value, and either way the progress dialog is dismissed.
     */
    class CheckConnectionThread extends Thread
    {
        private String key;

        private String url;

        private AlertDialog dialog;

        public CheckConnectionThread(String key, String url, int type)
        {
            this.key = key;
            this.url = url;
            dialog = createDialog(type);
        }

        /**
         * Only the homepage and whitelist error types get a dialog; any other type returns null.
         */
        private AlertDialog createDialog(int type)
        {
            AlertDialog dialog = null;
            if (type == DIALOG_CONNECT_HOMEPAGE_ERROR_ALTERNATIVE)
            {
                String message = getString(R.string.connect_homepage_error_message);
                message += getString(R.string.save_setting_question);
                dialog = DialogUtil.createSettingErrorDialog(SettingsActivity.this, message, yesListener, null);
            }
            else if (type == DIALOG_CONNECT_WHITELIST_ERROR_ALTERNATIVE)
            {
                String message = getString(R.string.connect_white_list_error_message);
                message += getString(R.string.save_setting_question);
                dialog = DialogUtil.createSettingErrorDialog(SettingsActivity.this, message, yesListener, null);
            }
            return dialog;
        }

        @Override
        public void run()
        {
            C1HttpClient httpClient = new C1HttpClient(SettingsActivity.this);
            String checkUrl;
            if (key.equals(getString(R.string.pref_key_white_list)))
            {
                // Whitelist paths are joined to the host string from StringUtil.getHost with one
                // leading slash dropped, for example "/docs" is appended as "docs".
                checkUrl = StringUtil.getHost(mApp.getHomepageOrg()) + (url.startsWith("/")? url.substring(1) : url);
            }
            else if (key.equals(getString(R.string.pref_key_homepage2)))
            {
                checkUrl = StringUtil.concatURL(mApp.getHomepageOrg(), url);
            }
            else
            {
                checkUrl = url;
            }
            // Blocking network call, which is why this runs on a worker thread.
            boolean isSuccess = httpClient.checkConnection(checkUrl);

            if (!isSuccess)
            {
                // Set before the dialog is posted, so pressing yes acts on this key and value.
                yesListener.setKey(key);
                yesListener.setValue(url);
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.show();
                    }
                });
            }
            else
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put(key, url);
                        // Saving on the main thread triggers onSharedPreferenceChanged, which
                        // refreshes the entry's summary and text.
                        PreferenceUtil.savePreference(SettingsActivity.this, map);
                    }
                });
            }
            // Posted after the show or save runnable, and the handler runs them in order, so the
            // progress dialog closes after the outcome is applied.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    stopProgress();
                }
            });
        }

    }

    /**
     * Indeterminate and not cancelable, so it stays up until stopProgress dismisses it when the
     * check finishes.
     */
    class CheckConnectionProgressDialog extends ProgressDialog
    {
        public CheckConnectionProgressDialog(Context context)
        {
            super(context);
            setMessage(context.getString(R.string.now_check_connection));
            setIndeterminate(true);
            setCancelable(false);
        }
    }
}
