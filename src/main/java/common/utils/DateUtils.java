/*
 * Gives the current time as a SQL Timestamp or as text in the JVM's default time zone, and parses
 * that text back to epoch milliseconds.
 */
package common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** yyyy-MM-dd */
	public static String getNowDate2() {
		// A new formatter per call, so no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String getNowDate3() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** yyyy-MM-dd HH:mm:ss to millis */
	public static long formatDate(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (ParseException e) {
			// Text that does not match the pattern surfaces as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}
}
