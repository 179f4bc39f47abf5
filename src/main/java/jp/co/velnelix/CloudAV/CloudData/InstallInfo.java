/*
 * Parses one install record for a device from JSON: its ids, the installed flag, two UTC
 * timestamps, the nested apk object as an ApkInfo, and a separate list of enabled threats read
 * from that apk's "threat_hashes" array. Unlike the nested records, the scalar keys and the apk
 * object are required, and a threat entry that fails to parse aborts construction. Equality
 * compares every field, including the nested ApkInfo and the threat list in order.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallInfo implements Serializable
{
    public int id;
    public int device_id;
    public int apk_id;
    public boolean installed;
    public Date created_at;
    public Date updated_at;
    public ApkInfo apk;
    public ArrayList<ThreatInfo> threats;
    
    public InstallInfo (JSONObject json) throws JSONException
    {
        this.id = json.getInt("id");
        this.device_id = json.getInt("device_id");
        this.apk_id = json.getInt("apk_id");
        this.installed = json.getBoolean ("installed");
        
        // Timestamps must be whole seconds plus a literal Z and are read as UTC.
        SimpleDateFormat iso_date_format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso_date_format.setTimeZone (TimeZone.getTimeZone ("UTC"));
        
        // Exception is caught here, not just ParseException, so a missing key as well as a bad
        // value yields Date(0), the epoch, and neither date field is ever null.
        try {
            this.created_at = iso_date_format.parse (json.getString("created_at"));
        }
        catch (Exception e)
        {
            Log.e ("InstallInfo", "date parse error.");
            this.created_at = new Date(0);
        }

        try {
            this.updated_at = iso_date_format.parse (json.getString("updated_at"));
        }
        catch (Exception e)
        {
            Log.e ("InstallInfo", "date parse error.");
            this.updated_at = new Date(0);
        }
        
        JSONObject json_apk = json.getJSONObject ("apk");
        this.apk = new ApkInfo (json_apk);
        
        this.threats = new ArrayList<ThreatInfo>();
        // Reads the same array that ApkInfo has already parsed and applies the same disabled
        // filter. Here the key is required, because getJSONArray throws JSONException when it is
        // missing.
        JSONArray json_array = json_apk.getJSONArray("threat_hashes");
        for (int i=0; i < json_array.length(); i++)
        {
            JSONObject json_threat = json_array.getJSONObject(i);
            ThreatInfo threat = new ThreatInfo (json_threat);
            if (!threat.disabled)
            {
                this.threats.add (threat);
            }
        }
    }

    private static boolean nullSafeEquals (Object x, Object y)
    {
        if (x == null && y == null) { return true; }
        if (x == null || y == null) { return false; }
        if (x.equals(y)) { return true; }
        return false;
    }
    
    @Override
    public boolean equals (Object obj)
    {
        InstallInfo arg = (InstallInfo) obj;

        if (this.id != arg.id)
            return false;

        if (this.device_id != arg.device_id)
            return false;

        if (this.apk_id != arg.apk_id)
            return false;

        if (this.installed != arg.installed)
            return false;

        if (!nullSafeEquals (this.created_at, arg.created_at))
            return false;

        if (!nullSafeEquals (this.updated_at, arg.updated_at))
            return false;

        // Delegates to ApkInfo.equals, which in turn compares the apk's DNA and threat lists.
        if (!nullSafeEquals (this.apk, arg.apk))
            return false;

        if (!nullSafeEquals (this.threats, arg.threats))
            return false;

        return true;
    }

}
