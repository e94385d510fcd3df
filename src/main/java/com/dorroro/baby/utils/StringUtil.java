package com.dorroro.baby.utils;

import java.util.List;

/**
 * String, number and list checks used by the settings and login screens.
 */
public class StringUtil {

	/**
	 * Null-safe value equality, for strings, settings objects and lists of them.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * True when both are null, or both have the same size and equal elements in the same order.
	 */
	public static boolean equalsList(List<?> a, List<?> b) {
		if (a == null || b == null)
			return a == b;
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++) {
			if (!equals(a.get(i), b.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * "A5" gives "10100101"; leading zeros are dropped ("0F" gives "1111").
	 */
	public static String hexString2binaryString(String hexString) {
		return Integer.toBinaryString(Integer.parseInt(hexString, 16));
	}

	/**
	 * Prepends pad until str is at least length characters long.
	 */
	public static String leftPading(String str, String pad, int length) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < length) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	/**
	 * A login, master or watch number: a mainland mobile number.
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		return isMobleNumner(phoneNumber);
	}

	/**
	 * True if the name holds a punctuation mark or symbol that names may not carry.
	 */
	public static boolean containsSpectial(String str) {
		return str.matches(".*[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！￥…（）—【】‘’；：“”。，、？].*");
	}

	/**
	 * 24-hour "HH:mm", e.g. "07:30" or "23:59".
	 */
	public static boolean isTimeFormat(String time) {
		return time.matches("([01]\\d|2[0-3]):[0-5]\\d");
	}

	/**
	 * Mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isMobleNumner(String number) {
		return number.matches("1\\d{10}");
	}

	/**
	 * Mobile number, or fixed line of 7 or 8 digits with an optional area code (0 and 2 or 3
	 * digits, optionally followed by "-").
	 */
	public static boolean isMobleOrFixedNumner(String number) {
		return isMobleNumner(number) || number.matches("(0\\d{2,3}-?)?\\d{7,8}");
	}

	/**
	 * Police, fire, ambulance and traffic emergency numbers.
	 */
	public static boolean isEmergencyNumner(String number) {
		return "110".equals(number) || "119".equals(number) || "120".equals(number)
				|| "122".equals(number);
	}

	/**
	 * Short (group or family) number: 3 to 6 digits that are not an emergency number.
	 */
	public static boolean isShortNumner(String number) {
		return number.matches("\\d{3,6}") && !isEmergencyNumner(number);
	}
}
