/*
 * Converts dates to and from one fixed text pattern and tests whether a stored timestamp lies
 * within the last 24 hours.
 */
package jp.co.branotec.c1Browser.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static Date dateFromString(String d1) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss:SSSZ");
		return (dateFormat.parse(d1));
	}

	public static String stringFromDate(Date date1) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss:SSSZ");
		return (dateFormat.format(date1)).toString();

	}

	public static long differenceHour(Date d1, Date d2) {
		return d1.getTime() - d2.getTime();
	}

	public static boolean expiration(String d2) {
		try {
			Date date2 = DateUtil.dateFromString(d2);

			// 現在時との差分を算出する
			long difh = DateUtil.differenceHour(new Date(), date2);

			// The gap is in milliseconds: a timestamp one hour old gives 3600000, which is inside
			// the window, so it has not expired; a future timestamp gives a negative gap and
			// counts as expired, while unparsable text counts as not expired.
			if (0 < difh && difh <= 86400000) { // 有効期限の範囲内 1000 ｍｓ＊60＊60＊24
				return false;
			} else {
				// 差分が24時間を超えている場合は有効期限が切れているので
				return true;
			}
		} catch (ParseException e) {
			return false;
		}
	}
}
