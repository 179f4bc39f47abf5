/*
 * Pulls the text of the message element nested as c1v3, then result, then message out of an XML
 * string, moving one shared pull parser forward through find and then getTextNode; any failure
 * yields an empty string.
 */
package jp.co.branotec.c1Browser.tools;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClashLogXmlParser {
	private static final String C1V3 = "c1v3";
	private static final String RESULT = "result";
	private static final String MESSAGE = "message";

	/**
	 * Advances the shared parser to a start tag with the given name, but gives up at the first end
	 * tag or the document end, so in <c1v3><x/><result> the closing of x ends the search with
	 * false.
	 */
	private static final boolean find(XmlPullParser parser, String tag) {
		try {
			while (true) {
				int next = parser.next();
				if (next == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					return true;
				}
				if (next == XmlPullParser.END_DOCUMENT || next == XmlPullParser.END_TAG) {
					break;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static final String getTextNode(XmlPullParser parser) {
		try {
			while (true) {
				int next = parser.next();
				// The first text event after the message start tag is returned; an empty
				// <message/> reaches its end tag first and yields "".
				if (next == XmlPullParser.TEXT) {
					return parser.getText();
				}
				if (next == XmlPullParser.END_DOCUMENT || next == XmlPullParser.END_TAG) {
					break;
				}
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String parse(String xml) {
		XmlPullParser parser = Xml.newPullParser();
		String msg = "";
		try {
			parser.setInput(new StringReader(xml));
			if (find(parser, C1V3) && // c1v3
					find(parser, RESULT) && // result
					find(parser, MESSAGE)) {// message
				msg = getTextNode(parser);// message
			}
		} catch (XmlPullParserException e) {
		}
		return msg;
	}

}
