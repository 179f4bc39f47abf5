/*
 * Shows one stored clash report. It reads the tbl_clash_report row whose id matches the intent's
 * "ID" extra, using ClashLogDataBaseHelper, and copies its user name, occurrence time, send time,
 * log text and a send-status label into the layout's text views. All of this runs once from
 * onCreate, and the cursor and database are closed before setContents returns.
 */
package jp.co.branotec.c1Browser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import jp.co.branotec.c1Browser.base.BaseActivity;

public class ClashReportActivity extends BaseActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features that are
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clash_report);
        setContents();
    }
    
    private void setContents() {
        TextView userName = (TextView) findViewById(R.id.username);
        TextView occurTime = (TextView) findViewById(R.id.ocuur_time);
        TextView sendTime = (TextView) findViewById(R.id.send_time);
        TextView statusText = (TextView) findViewById(R.id.status);
        TextView logContents = (TextView) findViewById(R.id.log_contents);
        SQLiteOpenHelper clashDBHelper = new ClashLogDataBaseHelper(this);
        SQLiteDatabase clashlogDB = clashDBHelper.getWritableDatabase();
        
        // Throws if the intent carries no extras at all. If only the ID key is absent, reportId is
        // null and String.valueOf turns it into the text "null", which becomes the query argument.
        String reportId = (String) getIntent().getExtras().get("ID");
        // Only the first row is ever read, so the DESC ordering matters only if several rows share
        // the requested id.
        Cursor c = clashlogDB.query("tbl_clash_report", new String[] {
                "username",
                "datetime",
                "sendtime",
                "log",
                "send" },
                "id = ? ",
                new String[] { String.valueOf(reportId) },
                null,
                null,
                "id DESC",
                null);
        
        // moveToFirst returns false on an empty result, so every text view keeps whatever text the
        // layout gave it.
        if (c.moveToFirst()) {
            String username = c.getString(0);
            String datetime = c.getString(1);
            String sendtime = c.getString(2);
            String log = c.getString(3);
            int status = c.getInt(4);
            userName.setText(username);
            occurTime.setText(datetime);
            sendTime.setText(sendtime);
            logContents.setText(log);
            
            // The send column maps to a label: 1 gives sent, 2 gives user cancelled, and 0 or any
            // other value falls back to the unsent label.
            String strStatus = "未送信";
            if (status == 1) {
                strStatus = "送信済み";
            }
            else if (status == 2) {
                strStatus = "ユーザーキャンセル";
            }
            statusText.setText(strStatus);
        }
        if (c != null) {
            c.close();
        }
        clashlogDB.close();
    }
    
}
