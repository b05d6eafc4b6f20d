package com.garnorio.core.util;

import java.util.ArrayList;

public class InputSanitizationUtil {
	static ArrayList<Character> escapeCsvFormula = new ArrayList<Character>() {
		{
			add('=');
			add('+');
			add('-');
			add('@');
		}
	};

	/**
	 * Every "${" gets a backslash in front of it.
	 */
	public static Object getSanitizedInput(Object UnsanitizedInput) {
		if (UnsanitizedInput != null && UnsanitizedInput.toString().contains("${")) {
			StringBuffer sb = new StringBuffer(UnsanitizedInput.toString());
			int position = sb.indexOf("${");
			while (position >= 0) {
				sb.insert(position, "\\");
				position = sb.indexOf("${", position + 3);
			}
			return sb.toString();
		}
		return UnsanitizedInput;
	}

	/*
	 * Escape the output incase it starts with one of those mentioned chars and is exported to csv or open in excel.
	 * This will make sure the output is not treated as a formula but plain text.
	 */
	public static String getSanitizedOutput(String UnsanitizedInput) {
		// A null argument is returned as it is.
		if (UnsanitizedInput == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(UnsanitizedInput);
		if (UnsanitizedInput != null && !UnsanitizedInput.isEmpty()
				&& escapeCsvFormula.contains(UnsanitizedInput.charAt(0))) {
			sb.insert(0, "'");
		}
		return sb.toString();
	}
}
