/*
 * Fills login forms inside a WebView when page script hands over a JSON description of the form.
 * setString passes the JSON to the UI thread, where fill runs. fill takes the field list for the
 * page URL from MenuListManager, or else from the parsed JSON. It then loads one javascript: URL
 * that sets each field by element id or name, and a second one that submits the form or runs a
 * configured onclick. When both username and password were set through the setters, those values
 * are typed in place of the saved ones and then cleared, so they serve a single fill.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;

import jp.co.branotec.c1Browser.app.AutoLoginFormData;
import jp.co.branotec.c1Browser.app.AutoLoginFormItem;
import jp.co.branotec.c1Browser.app.AutoLoginManager;
import jp.co.branotec.c1Browser.app.AutoLoginSaveItem;
import jp.co.branotec.c1Browser.app.MenuListManager;
import jp.co.branotec.c1Browser.tools.StringUtil;

public class ReferJavascriptInterface {
	private Context mContext = null;
	private WebView webview = null;
	private String refer = null;
	/**
	 * Last JSON received from the page; it is also returned by getString.
	 */
	private String json = null;
	/**
	 * One-shot credentials. When both are non-null, fill uses them instead of saved values and
	 * resets both to null afterwards.
	 */
	private String username = null;
	private String password = null;

	public ReferJavascriptInterface(Context context,WebView webview){
		this.mContext = context;
		this.webview = webview;
	}

	public String getPassword() {
		return password;
	}

	public String getRefer(){
		return this.refer;
	}

	public String getString() {
		return json;
	}
	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRefer(String strRefer){
		this.refer = strRefer;
	}

	@JavascriptInterface
	public void setString(final String json) {
		// JavaScriptのスレッドから呼ばれるので、WebViewを操作する処理はUIスレッドで行う
		webview.post(new Runnable() {
			public void run() {
				fill(json);
			}
		});
	}

	/**
	 * The branch taken depends on whether both one-shot credentials are present. Either branch
	 * returns without touching the page when it finds no field list.
	 */
	private void fill(String json) {
		this.json = json;
		// A missing username or password sends the fill to the saved login values stored for the
		// page URL.
		if (this.username == null || this.password == null) {
			// 保存済みフォーム入力設定から取得
			AutoLoginFormData data = AutoLoginFormData.getInstance();
			if (this.json != null) {
				data.parseJSON(this.json);
			}
			MenuListManager manager = MenuListManager.getInstance();
			// Fields configured in the menu for this URL win over the fields parsed from the
			// page's JSON.
			List<AutoLoginFormItem> formItemList = manager.getFormItem(data.getUrl());
			if (formItemList == null) {
				formItemList = data.getFormItemList();
				if (formItemList == null) {
					return;
				}
			}

			AutoLoginManager autoLoginManager = AutoLoginManager.getInstance();
			// Without saved values for this URL there is nothing to type, so neither the fields
			// nor the form are touched.
			AutoLoginSaveItem item = autoLoginManager.getSavedItem(data.getUrl());
			if (item == null) {
				return;
			}

			StringBuffer sb = new StringBuffer();
			String value;

			sb.append("javascript:");
			for (AutoLoginFormItem formItem : formItemList) {
				// Both the value and the key are escaped, so they can sit inside the single-quoted
				// JavaScript literals built below. A field whose type is neither id nor name adds
				// no statement.
				value = escapeJsString(item.getValue(formItem.getParam()));
				String key = escapeJsString(formItem.getKey());
				if ("id".equals(formItem.getType())) {
					sb.append("document.getElementById('" + key + "').value='" + value + "';");
				}
				if ("name".equals(formItem.getType())) {
					sb.append("document.getElementsByName('" + key + "')[0].value='" + value + "';");
				}
			}
			// All field assignments go in one URL, so they run before the separate submit URL that
			// follows.
			this.webview.loadUrl(sb.toString());

			String onclick = manager.getOnclick(data.getUrl());
			if (onclick == null) {
				this.webview.loadUrl("javascript:document.forms[0].submit();");
			} else {
				this.webview.loadUrl("javascript:" + onclick);
			}
		} else {
			AutoLoginFormData data = AutoLoginFormData.getInstance();
			if (this.json != null) {
				data.parseJSON(this.json);
			}
			MenuListManager manager = MenuListManager.getInstance();
			List<AutoLoginFormItem> formItemList = manager.getFormItem(data.getUrl());
			if (formItemList == null) {
				formItemList = data.getFormItemList();
				if (formItemList == null) {
					return;
				}
				// The fallback JSON list is used only when it has exactly two fields, read as one
				// text input and one password input. The menu-configured list skips this count
				// check.
				if (formItemList.size() != 2) {
					return;
				}
			}

			StringBuffer sb = new StringBuffer();
			String value;

			sb.append("javascript:");
			// 入力値とキーをJavaScript文字列としてエスケープ
			for (AutoLoginFormItem formItem : formItemList) {
				// An input type other than text or password leaves value null. Java string
				// concatenation then writes the four characters null into the script.
				value = null;
				if ("text".equals(formItem.getInputType())) {
					value = this.username;
				}
				if ("password".equals(formItem.getInputType())) {
					value = this.password;
				}
				value = escapeJsString(value);
				String key = escapeJsString(formItem.getKey());
				if ("id".equals(formItem.getType())) {
					sb.append("document.getElementById('" + key + "').value='" + value + "';");
				}
				if ("name".equals(formItem.getType())) {
					sb.append("document.getElementsByName('" + key + "')[0].value='" + value + "';");
				}
			}
			this.webview.loadUrl(sb.toString());

			String onclick = manager.getOnclick(data.getUrl());
			if (onclick == null) {
				// The submit runs after a 1000 ms delay, giving the field assignments time to take
				// effect first.
				this.webview.loadUrl("javascript:setTimeout('document.forms[0].submit();', 1000);");
			} else {
				// The onclick script becomes a double-quoted string argument of setTimeout, so its
				// double quotes are escaped first.
				this.webview.loadUrl("javascript:setTimeout(\"" + StringUtil.escapeDoubleQuote(onclick) + "\", 1000);");
			}
			this.username = null;
			this.password = null;
		}
	}

	public void setUsername(String username) {
		this.username = username;
	}

	private static String escapeJsString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				b.append(c);
			} else {
				b.append(String.format("\\u%04x", (int) c));
			}
		}
		return b.toString();
	}
}
