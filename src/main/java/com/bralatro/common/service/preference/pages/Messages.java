/*
 * Looks up display strings in a fixed resource bundle that is loaded once when the class
 * initializes. A missing key comes back wrapped in exclamation marks, so "x" becomes "!x!".
 */
package com.bralatro.common.service.preference.pages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.bralatro.common.service.preference.pages.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
