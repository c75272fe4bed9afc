package com.ibm.damia.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up message text by its key ("CDHENnnnnS.suffix") in the bundle
 * com/ibm/damia/util/messages.properties and fills in the {0}.. placeholders.
 * It never throws: a missing key or bundle gives a fallback text.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.damia.util.messages";

	private static Log log = LogFactory.getLog(Messages.class);

	/**
	 * @param key the message key
	 * @param args the values of the placeholders
	 * @return the formatted message text
	 */
	public static String getString(String key, Object... args) {
		try {
			String pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
			return MessageFormat.format(pattern, args);
		} catch (MissingResourceException | IllegalArgumentException | NullPointerException e) {
			log.warn("No usable message text for key '" + key + "': " + e);
			String argText = (args == null) ? "[]" : Arrays.toString(args);
			try {
				return MessageFormat.format(ResourceBundle.getBundle(BUNDLE_NAME)
						.getString("CDHEN0050E.msgnotfound"), key, argText);
			} catch (RuntimeException e2) {
				return key + " " + argText;
			}
		}
	}
}
