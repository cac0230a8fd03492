/*
 * Turns second counts into clock-style strings, swaps dollar-prefixed numeric codes in a move
 * string for symbols, shortens "surname, given" names to a surname plus initial, and tests strings
 * for a usable value. formatSeconds splits a count into parts and passes them to formatTime,
 * formatDuration pads its parts through padTwoDigits, and formatName delegates to
 * formatNameInitial. The methods keep no shared state.
 */
package com.dorvinex.common.util;

import android.text.TextUtils;

public class FormatUtils {
	/**
	 * Splits the count into hours, minutes and seconds: 3725 gives 1, 2 and 5, printed as
	 * "1:02:05", and 65 prints as "1:05".
	 */
	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		int mins = (seconds % 3600) / 60;
		int secs = seconds % 60;
		return formatTime(hours, mins, secs);
	}

	/**
	 * Minutes and seconds are padded to two digits. Hours appear only when positive; without hours
	 * the minutes lead unpadded. Below a minute only the seconds remain.
	 */
	public static String formatTime(int hours, int mins, int secs) {
		String minsStr = mins == 0 ? "00" : mins < 10 ? "0" + mins : "" + mins;
		String secsStr = secs == 0 ? "00" : secs < 10 ? "0" + secs : "" + secs;
		if (hours > 0) {
			return hours + ":" + minsStr + ":" + secsStr;
		} else if (mins > 0) {
			return mins + ":" + secsStr;
		} else{
			// When secs is zero this turns "00" into "0"; a padded single digit such as "07"
			// contains no "00" and stays as is.
			return secsStr.replace("00", "0");
		}
	}

	/**
	 * Hours are always shown, even when zero, so 125 gives "0:02:05".
	 */
	public static String formatDuration(long seconds) {
		long hours = seconds / 3600;
		long mins = (seconds % 3600) / 60;
		long secs = seconds % 60;
		return hours + ":" + padTwoDigits(mins) + ":" + padTwoDigits(secs);
	}
	
	/**
	 * Values under 10 get one leading zero and larger values pass unchanged, so 7 gives "07" and
	 * 123 gives "123".
	 */
	public static String padTwoDigits(long value) {
		if (value < 10) return "0" + value;
		else return String.valueOf(value);
	}

	/**
	 * Only one kind of code is handled per call, and every occurrence of it is replaced. Longer
	 * codes are tested before their prefixes, so "e4$14" becomes "e4+/=" and is not read as "$1"
	 * followed by "4". A null move throws at replaceAll.
	 */
	public static String replaceCodes(String move) {
		// strip non-digits and try to parse them; the result is not used
		String digits = move.replaceAll("\\D+", "");
		try {
			Integer.parseInt(digits);
		} catch (NumberFormatException nfe) {
			// ignored
		}
		String code = null;
		String replaceWith = null;
		if(move.contains("$142")) { code = "$142"; replaceWith = "\u2313";}
		else if(move.contains("$146")) { code = "$146"; replaceWith = "N";}
		else if(move.contains("$10")) { code = "$10"; replaceWith = "=";}
		else if(move.contains("$11")) { code = "$11"; replaceWith = "=";}
		else if(move.contains("$12")) { code = "$12"; replaceWith = "=";}
		else if(move.contains("$13")) { code = "$13"; replaceWith = "\u221e";}
		else if(move.contains("$14")) { code = "$14"; replaceWith = "+/=";}
		else if(move.contains("$15")) { code = "$15"; replaceWith = "=/+";}
		else if(move.contains("$16")) { code = "$16"; replaceWith = "\u00b1";}
		else if(move.contains("$17")) { code = "$17"; replaceWith = "-/+";}
		else if(move.contains("$18")) { code = "$18"; replaceWith = "+-";}
		else if(move.contains("$19")) { code = "$19"; replaceWith = "-+";}
		else if(move.contains("$44")) { code = "$44"; replaceWith = "=/\u221e";}
		else if(move.contains("$1")) { code = "$1"; replaceWith = "!";}
		else if(move.contains("$2")) { code = "$2"; replaceWith = "?";}
		else if(move.contains("$3")) { code = "$3"; replaceWith = "!!";}
		else if(move.contains("$4")) { code = "$4"; replaceWith = "??";}
		else if(move.contains("$5")) { code = "$5"; replaceWith = "!?";}
		else if(move.contains("$6")) { code = "$6"; replaceWith = "?!";}
		
		// When no listed code is found, the input comes back unchanged.
		if(code != null) {
			return move.replace(code, replaceWith);
		}else return move;
	}

	/**
	 * Keeps the text before the first comma and the first non-blank character after it. "Lastname,
	 * Given" gives "Lastname, G" when nameFirst is true and "Lastname G" otherwise. Null, empty,
	 * comma-free names and names starting with a comma are returned unchanged.
	 */
	public static String formatNameInitial(String name, boolean nameFirst) {
		if (name == null || name.length() <= 0) return name;		
		int firstComma = name.indexOf(',');
		if (firstComma > 0) {
			String initial = name.substring(firstComma + 1).trim();
			if(initial.length() > 0) {
				initial = initial.charAt(0) + "";
			} else {
				initial = "";
			}
			String lastname = name.substring(0, firstComma);
			if (nameFirst) name = lastname + ", " + initial;
			else name = lastname + " " + initial;
		}
		return name;
	}
	
	public static String formatName(String name) {
		return formatNameInitial(name, true);
	}
	
	/**
	 * Returns false for null, for the empty string and for a lone "?".
	 */
	public static boolean hasValue(String value) {
		return !TextUtils.isEmpty(value) && !"?".equals(value);
	}
}
