/*
 * Stateless string helpers for URLs, file-name extensions, a comma/colon mapping format and
 * numeric proxy codes. URL helpers join paths, pull out the scheme and host with regexes, strip
 * ports and split query strings into maps. createMappingString writes "k:v,k:v" text that
 * parseMapping reads back. isProxyCode checks for a leading digit, and translateProxyCode turns
 * two-digit groups into letters.
 */
package jp.co.branotec.c1Browser.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Joins with exactly one slash at the seam: "a/" + "/b" and "a" + "b" both give "a/b". An
	 * empty or null relative path returns dir unchanged.
	 */
	public static String concatURL(String dir, String relativePath)
	{
		if(relativePath==null || relativePath.length()==0)
			return dir;
		
		if(dir.endsWith("/"))
		{
			if(relativePath.startsWith("/"))
			{
				return dir + relativePath.substring(1);
			}
			else
			{
				return dir + relativePath;
			}
		}
		else
		{
			if(relativePath.startsWith("/"))
			{
				return dir + relativePath;
			}
			else
			{
				return dir +"/"+ relativePath;
			}
		}
	}

	/**
	 * Returns null when the lists differ in length. Otherwise, for example, [a, b] and [1, 2] give
	 * "a:1,b:2".
	 */
	public static String createMappingString(List<String> from, List<String> to) {
		if(from.size()!=to.size()) return null;
		int size = from.size();
		
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<size;i++)
		{
			if(i!=0) buf.append(",");
			buf.append(from.get(i));
			buf.append(":");
			buf.append(to.get(i));
		}

		return buf.toString();
	}

	public static String escapeDoubleQuote(String value) {
		if(value==null||value.length()==0)
			return value;
		else return value.replace("\"", "\\\"");
	}
	
	public static String extractPort(String input) {
		if(input==null||input.length()==0) return null;
		Pattern p = Pattern.compile(":[0-9]+/");
		Matcher m = p.matcher(input);
		if(m.find())
			return m.replaceAll("/");
		else
			return input;
	}

	/**
	 * The result includes the dot: "a.tar.gz" gives ".gz". It is null when there is no dot.
	 */
	public static String getExtension(String name) {
		if(name==null||name.length()==0)
			return null;
		int index = name.lastIndexOf(".");
		if(index!=-1)
			return name.substring(index);
		else
			return null;
	}

	public static String getHost(String url) {
		Pattern p = Pattern.compile("(https?://[^/]+(:[0-9]+)?/).*");
		Matcher m = p.matcher(url);
		if (m.find())
		{
			return m.group(1);
		}
		else 
			return null;
	}

	public static String getHostName(String url) {
		Pattern p = Pattern.compile("(https?://[^/:]+)(:[0-9]+)?/?.*");
		Matcher m = p.matcher(url);
		if (m.find())
		{
			return m.group(1);
		}
		else 
			return null;
	}

	
	public static boolean isDigit(String code)
	{
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(code);
		if(m.matches())
		{
			return true;
		}else
		{
			return false;
		}
	}

	/**
	 * True only for a non-null, zero-length string; null gives false.
	 */
	public static boolean isEmpty(String name) {
		return name!=null && name.length()==0;
	}

	public static boolean isProxyCode(String target) {
		if (target == null || target.length() == 0) {
			return false;
		}
		String top = target.substring(0, 1);
		try {
			Integer.parseInt(top);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isURL(String url) {
		return url.startsWith("http://")||url.startsWith("https://");
	}

	/**
	 * "a:1,b:" gives {a=1, b=""}. Pieces with no colon, or with more than one, are dropped.
	 * Duplicate keys keep the last value.
	 */
	public static Map<String,String> parseMapping(String mapping)
	{
		if(mapping==null) return null;
		Map<String ,String> ret = new HashMap<String,String>();
		String[] values = mapping.split(",");
		for(String value: values)
		{
			String[] param = value.split(":");
			if(param.length==2)
			{
				ret.put(param[0],param[1]);
			}
			else if(param.length==1 && value.endsWith(":"))
			{
				ret.put(param[0],"");
			}
		}
		return ret;
	}

	public static Map<String,String> parseURLParameter(String param)
	{
		if(null == param) return null;
		Map<String,String> ret = new HashMap<String,String>();
		String[] values = param.split("&");
		for(String value: values)
		{
			String[] nv = value.split("=");
			if(nv.length==2)
			{
				ret.put(nv[0],nv[1]);
			}
			else if(nv.length==1 && value.endsWith("="))
			{
				ret.put(nv[0],"");
			}
		}
		return ret;
	}

	public static String renameExtension(String name, String changeTo) {
		if(name==null || changeTo==null) return name;
		int index = name.lastIndexOf(".");
		if(index<0) return name + changeTo; 
		return name.substring(0,index)+changeTo;
	}

	/**
	 * Spreads the remainder over the first pieces. For length 10 and count 3: mod=3 and modRest=1,
	 * giving pieces [0,4), [4,7), [7,10). When count exceeds the length, the later pieces are
	 * empty strings.
	 */
	public static List<String> splitPassword(String password, int count) {
		List<String> result = new ArrayList<String>();
		if(password==null || count<1)
			return null;
		int mod = password.length()/count;
		int modRest = password.length()%count;
		
		int from = 0;
		int to = mod;
		
		for(int i=0;i<count;i++)
		{
			if(modRest>0)
			{
				to++;
				modRest--;
			}
			result.add(password.substring(from, to));
			from = to;
			to+=mod;
		}
		return result;
	}

	// Two-digit groups 01-26 become the letters a-z; anything else is kept as is
	public static String translateProxyCode(String code) {
		if(code==null) return null;
		int length = code.length()/2; 
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<length;i++)
		{
			String sub = code.substring(i*2, i*2+2);
			try{
				int subInt = Integer.parseInt(sub);
				if(subInt>0 && subInt<27)
				{
					// Adding 97 and then subtracting 1 maps 1 to 'a' and 26 to 'z'; for example
					// "0126" becomes "az".
					subInt+=97;
					buf.append((char)(subInt-1));
				}else
				{
					buf.append(sub);
				}
			}catch(Exception e)
			{
				buf.append(sub);
			}
		}
		// An odd-length code keeps its final unpaired character as is.
		if(code.length()%2==1)
		{
			if(code.length()==1)
				buf.append(code);
			else 
				buf.append(code.substring(code.length()-1,code.length()));
		}
		return buf.toString();		
	}


}
