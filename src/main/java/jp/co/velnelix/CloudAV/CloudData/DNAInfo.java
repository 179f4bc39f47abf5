/*
 * Holds one DNA entry read from a JSON object and compares entries field by field; ApkInfo builds
 * its list of these from the "dnas" array.
 */
package jp.co.velnelix.CloudAV.CloudData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DNAInfo implements Serializable
{
    public int id = -1;
    public String name = null;
    public int dna_type = -1;
    public String datahash = null;
    
    /**
     * All four keys are required: getInt or getString throws JSONException when one is missing,
     * which ApkInfo catches per entry. The JSON key is "dna_type_id" while the field is dna_type.
     */
    public DNAInfo(JSONObject json ) throws JSONException
    {
        //----- Convert id, name, dna_type_id, datahash elements
        //----- into instance members
        this.id         = json.getInt("id");
        this.name       = json.getString ("name");
        this.dna_type   = json.getInt ("dna_type_id");
        this.datahash   = json.getString ("datahash");
    }

    /**
     * Leaves id and dna_type at -1 and both strings null, so the fields must be filled in by hand.
     */
    public DNAInfo() {}
    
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
        DNAInfo arg = (DNAInfo) obj;
        
        if (this.id != arg.id)
            return false;

        if (!nullSafeEquals (this.name, arg.name))
            return false;

        if (this.dna_type != arg.dna_type)
            return false;

        if (!nullSafeEquals (this.datahash, arg.datahash))
            return false;

        return true;
    }
    
    @Override
    public String toString ()
    {
        // id and dna_type go through %d, while name and datahash go through %s, which prints a
        // null as the text "null".
        return String.format (
            "DNAInfo[" +
            "id:%d, " +
            "name:%s, " +
            "dna type:%d "+
            "hash:%s",
            this.id,
            this.name,
            this.dna_type,
            this.datahash);
    }
}
