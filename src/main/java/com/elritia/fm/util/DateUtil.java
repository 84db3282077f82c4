/*
 * Formats clock times as two-digit "HH:mm" strings, either the current time or a start time pushed
 * forward by a duration.
 */
package com.elritia.fm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	static final String TAG = "DateUtil";

	/**
	 * duration is in seconds and falls back to 0 when it does not parse; if startTime has no
	 * colon, or a part is not numeric, that field keeps the current time. Example: "23:30" with
	 * "3600" adds 3,600,000 ms, Calendar rolls into the next day, and the result is "00:30".
	 */
	public static String formatEndTime(String startTime, String duration) {
		Calendar c = Calendar.getInstance();
		long dura = 0;

		try {
			dura = Long.parseLong(duration);
		} catch (Exception e) {
		}
		int index = startTime.indexOf(":");
		if (index >= 0) {
			String h = startTime.substring(0, index);
			String m = startTime.substring(index + 1, startTime.length());
			try {
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h));
				c.set(Calendar.MINUTE, Integer.parseInt(m));
			} catch (Exception e) {
			}
		}
		c.setTimeInMillis(c.getTimeInMillis() + dura * 1000);
		int eh = c.get(Calendar.HOUR_OF_DAY);
		int em = c.get(Calendar.MINUTE);
		String dh = eh < 10 ? "0" + eh : eh + "";
		String dm = em < 10 ? "0" + em : em + "";
		return dh + ":" + dm;
	}

	public static String getFormatCurrentTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		Date curDate = new Date();// 获取当前时间
		return dateFormat.format(curDate);
	}
}
