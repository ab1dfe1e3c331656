/*
 * Fills a pattern's numbered placeholders, such as {0}, with the arguments.
 */
package com.ibm.sleuth;

import java.text.MessageFormat;

public class Util {

	public static String getMessage(String text, Object[] args) {
		return MessageFormat.format(text, args);
	}
}
