/*
 * Builds an APK record from a server JSON object, copying each scalar key that is present and
 * keeping the field defaults otherwise. The nested "dnas" and "threat_hashes" arrays become
 * DNAInfo and ThreatInfo lists. A bad entry is logged and skipped rather than failing the whole
 * record, and disabled threats are dropped. Equality compares every field, including both lists
 * element by element.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfo implements Serializable
{
    /**
     * Stays -1 when the JSON has no "id" key.
     */
    public int id = -1;
    public String apkhash = null;
    public String name = null;
    public String package_name = null;
    public String version_name = null;
    public int version_code = 0;
    public ArrayList<DNAInfo> dnas = null;
    public ArrayList<ThreatInfo> threat_infos = null;

    public ApkInfo(JSONObject json) throws JSONException
    {
        //----- constructor
        if (json.has("id"))
            this.id = json.getInt("id");
        
        if (json.has ("name"))
            this.name = json.getString("name");

        if (json.has ("package"))
            this.package_name = json.getString("package");

        if (json.has ("apkhash"))
            this.apkhash = json.getString("apkhash");

        if (json.has ("version_name"))
            this.version_name = json.getString("version_name");

        if (json.has ("version_code"))
            this.version_code = json.getInt("version_code");

        //----- Parsing DNA information
        this.dnas = new ArrayList<DNAInfo>();
        // The list is created before the key check, so dnas is never null after construction; it
        // is simply empty when the key is absent.
        if (json.has("dnas"))
        {
            JSONArray json_array = json.getJSONArray ("dnas");
            for (int i = 0; i < json_array.length(); i++)
            {
                JSONObject json_dna = json_array.getJSONObject(i);
                // Each entry is parsed on its own: DNAInfo throws when any of its four keys is
                // missing, and only that entry is logged and skipped. A non-object array element
                // still throws from getJSONObject above, which sits outside the try, and aborts
                // the constructor.
                try
                {
                    DNAInfo dna = new DNAInfo (json_dna);
                    this.dnas.add (dna);
                }
                catch (Exception e)
                {
                    Log.i ("ApkInfo", Log.getStackTraceString (e));
                }
            }
        }

        //----- Parse Indicator infomation
        this.threat_infos = new ArrayList<ThreatInfo>();
        if (json.has("threat_hashes"))
        {
            JSONArray json_array = json.getJSONArray ("threat_hashes");
            for (int i = 0; i < json_array.length(); i++)
            {
                JSONObject json_threat = json_array.getJSONObject(i);
                try
                {
                    ThreatInfo threat = new ThreatInfo (json_threat);
                    // Disabled threats are left out, so three entries with one marked disabled
                    // leave two in the list.
                    if (!threat.disabled)
                    {
                        this.threat_infos.add (threat);
                    }
                }
                catch (Exception e)
                {
                    Log.i ("ApkInfo", Log.getStackTraceString (e));
                }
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
        ApkInfo arg = (ApkInfo) obj;

        if (this.id != arg.id)
            return false;

        if (!nullSafeEquals (this.apkhash, arg.apkhash))
            return false;

        if (!nullSafeEquals (this.name, arg.name))
            return false;

        if (!nullSafeEquals (this.package_name, arg.package_name))
            return false;

        if (!nullSafeEquals (this.version_name, arg.version_name))
            return false;

        if (this.version_code != arg.version_code)
            return false;

        // ArrayList equality checks the size and then each pair in order with DNAInfo.equals, so
        // the same entries in a different order make two records unequal.
        if (!nullSafeEquals (this.dnas, arg.dnas))
            return false;

        if (!nullSafeEquals (this.threat_infos, arg.threat_infos))
            return false;

        return true;
    }

}
