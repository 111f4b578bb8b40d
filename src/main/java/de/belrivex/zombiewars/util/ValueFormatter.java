/*
 * Static helpers that turn seconds, milliseconds and integers into short display strings, plus
 * JSON parsing through one shared libGDX JsonReader.
 */
package de.belrivex.zombiewars.util;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ValueFormatter {
	protected static JsonReader reader = new JsonReader();
	protected static NumberFormat formatter = new DecimalFormat("#0.0");

	/**
	 * The fraction is dropped: 125.7 gives "2m 5s " with a trailing space; zero parts are skipped
	 * and an empty result becomes "0s".
	 */
	public static String formatTime(Float totalSeconds) {
		int seconds = totalSeconds.intValue();
		int minutes = seconds / 60;
		seconds = seconds % 60;
		String ret = minutes > 0 ? minutes + "m " : "";
		ret += seconds > 0 ? seconds + "s " : "";
		ret = "".equals(ret) ? "0s" : ret;
		return ret;
	}

	public static String formatTimestamp(long millis) {
		long seconds = millis / 1000;
		int minutes = (int) (seconds / 60);
		seconds = seconds % 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		int days = hours / 24;
		hours = hours % 24;
		// Days get no trailing space: 90061000 ms gives "1d1h 1m 1s ".
		String ret = days > 0 ? days + "d" : "";
		ret += hours > 0 ? hours + "h " : "";
		ret += minutes > 0 ? minutes + "m " : "";
		ret += seconds > 0 ? seconds + "s " : "";
		ret = "".equals(ret) ? "0s" : ret;
		return ret;
	}

	public static String formatAmount(Integer value) {
		if (value > 1000000000) {
			String ret = (value / 1000000000) + "b";
			if (ret.length() == 2) {
				ret = formatter.format((float) value / 1000000000) + "b";
			}
			return ret;
		}
		if (value > 1000000) {
			String ret = (value / 1000000) + "m";
			if (ret.length() == 2) {
				ret = formatter.format((float) value / 1000000) + "m";
			}
			return ret;
		}
		// Comparisons are strict, so exactly 1000 prints as "1000".
		if (value > 1000) {
			String ret = (value / 1000) + "k";
			// A one-digit quotient yields a two-character string, so one decimal is shown: 2500
			// gives "2.5k" with the default locale's separator, while 25000 gives "25k".
			if (ret.length() == 2) {
				ret = formatter.format((float) value / 1000) + "k";
			}
			return ret;
		}
		return value.toString();
	}

	public static JsonValue fromJson(String value) {
		return reader.parse(value);
	}
}
