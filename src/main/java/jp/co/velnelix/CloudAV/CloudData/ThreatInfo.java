/*
 * Parses one threat hash record from JSON, filling defaults for optional keys, and compares
 * records field by field. ApkInfo and InstallInfo build lists of these and drop the ones marked
 * disabled.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatInfo implements Serializable
{
    public int id;
    public String name;
    public String digest;
    public int    hash_type_id;
    public Date   created_at;
    public boolean disabled = false;
    
    public ThreatInfo (JSONObject json) throws JSONException
    {
        // id and name are required; a missing one throws JSONException, which ApkInfo catches per
        // entry but InstallInfo lets propagate.
        this.id         = json.getInt("id");
        this.name       = json.getString("name");

        // A missing digest becomes an empty string rather than null.
        if (json.has ("digest"))
            this.digest = json.getString ("digest");
        else
            this.digest = "";

        // Without this key, hash_type_id keeps the int default 0.
        if (json.has ("hash_type_id"))
        {
            this.hash_type_id = json.getInt("hash_type_id");
        }

        SimpleDateFormat iso_date_format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso_date_format.setTimeZone (TimeZone.getTimeZone ("UTC"));
        
        // Only ParseException is caught, so a missing key leaves created_at null and an unparsable
        // value gives Date(0).
        if (json.has ("created_at"))
        {
            try {
                this.created_at = iso_date_format.parse(json.getString("created_at"));
            }
            catch (ParseException e)
            {
                Log.e ("ThreatInfo", "date parse error.");
                this.created_at = new Date (0);
            }
        }
        
        // Defaults to false, so a record without the key counts as enabled and is kept by the list
        // builders.
        if (json.has ("disabled"))
            this.disabled = json.getBoolean("disabled");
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
        ThreatInfo arg = (ThreatInfo) obj;

        if (this.id != arg.id)
            return false;

        if (!nullSafeEquals (this.name, arg.name))
            return false;

        if (!nullSafeEquals (this.digest, arg.digest))
            return false;

        if (this.hash_type_id != arg.hash_type_id)
            return false;

        if (!nullSafeEquals (this.created_at, arg.created_at))
            return false;

        if (!nullSafeEquals (this.disabled, arg.disabled))
            return false;

        return true;
    }

}
