/*
 * Parses a localized description record from JSON, with an optional UTC timestamp and a disabled
 * flag, and compares records field by field.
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

public class Description implements Serializable
{
    public int    id;
    public String name;
    public String lang;
    public String description;
    public Date created_at;
    public boolean disabled = false;
    
    /**
     * id, name, lang and description are required and throw JSONException when absent; created_at
     * and disabled are optional.
     */
    public Description(JSONObject json) throws JSONException
    {
        this.id          = json.getInt("id");
        this.name        = json.getString("name");
        this.lang        = json.getString("lang");
        this.description = json.getString("description");
        
        // The pattern expects whole seconds followed by a literal Z, and setTimeZone makes the
        // parsed value UTC instead of the device's zone.
        SimpleDateFormat iso_date_format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso_date_format.setTimeZone (TimeZone.getTimeZone ("UTC"));
        
        // A missing key leaves created_at null, while a present but unparsable value becomes
        // Date(0), the epoch, so callers see either case.
        if (json.has ("created_at"))
        {
            try {
                this.created_at = iso_date_format.parse(json.getString("created_at"));
            }
            catch (ParseException e)
            {
                Log.e ("Description", "date parse error.");
                this.created_at = new Date (0);
            }
        }
        
        if (json.has ("disabled"))
        {
            // Stays false when the key is absent, so such a record counts as enabled.
            this.disabled = json.getBoolean("disabled");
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
        Description arg = (Description) obj;

        if (this.id != arg.id)
            return false;

        if (!nullSafeEquals (this.name, arg.name))
            return false;

        if (!nullSafeEquals (this.lang, arg.lang))
            return false;

        if (!nullSafeEquals (this.description, arg.description))
            return false;

        if (!nullSafeEquals (this.created_at, arg.created_at))
            return false;

        // disabled is autoboxed to Boolean here, so this is a plain value comparison.
        if (!nullSafeEquals (this.disabled, arg.disabled))
            return false;

        return true;
    }

}
