/*
 * Maps a path inside an APK to one of the integer DNA type constants.
 */
package jp.co.velnelix.CloudAV.CloudData;

import java.util.regex.Pattern;

public class DNATypes
{
    public static final int NONE = -1;
    public static final int DEX = 1;
    public static final int MANIFEST =2;
    public static final int CERT = 3;
    public static final int DIGESTS = 4;
    public static final int ELF = 5;
    public static final int X509 = 6;

    /**
     * Only exact names match, so "classes2.dex" gives NONE. The regex must cover the whole path,
     * so "META-INF/CERT.RSA" gives CERT (3), while a lowercase ".rsa" gives NONE. ELF and X509 are
     * never returned here.
     */
    public static int getTypeByPath(String fname)
    {
        int type = DNATypes.NONE;
        if (fname.equals("classes.dex"))
        {
            type = DNATypes.DEX;
        }
        else if (fname.equals("AndroidManifest.xml"))
        {
            type = DNATypes.MANIFEST;
        }
        else if (fname.equals("META-INF/MANIFEST.MF"))
        {
            type = DNATypes.DIGESTS;
        }
        else if (Pattern.matches("META-INF/.*\\.RSA", fname))
        {
            type = DNATypes.CERT;
        }

        return type;
    }
}
