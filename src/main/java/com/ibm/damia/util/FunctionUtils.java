package com.ibm.damia.util;

import com.ibm.damia.DamiaInternalError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Miscellaneous utility functions.
 * 
 */
public class FunctionUtils {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.damia\n(C) Copyright Example Corp. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(FunctionUtils.class);

	/**
	 * Remove backslashes added by addslashes.
	 * <tt>String inp = stripslashes( "\"doesn't\"" )</tt> will return the
	 * string <tt>"\"doesn't\""</tt>.
	 * 
	 * @param input
	 * @return input with escaping backslashes removed
	 */
	public static String stripslashes(String input) {
		// Each backslash is dropped and the character after it is kept, so "\\\\" becomes one
		// backslash and a trailing lone backslash disappears. For example, a\'b becomes a'b.
		if (input == null)
			return null;

		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(input);
		for (char character = iterator.current(); character != StringCharacterIterator.DONE; character = iterator
				.next()) {
			if (character == '\\') {
				character = iterator.next();
				if (character == '\\') { // removing 2 \ replace by 1
					result.append(character);
					continue;
				}
			}
			if (character != StringCharacterIterator.DONE)
				result.append(character);
		}

		if (log.isDebugEnabled() && input.compareTo(result.toString()) != 0)
			log.debug("Input '" + input + "' was changed to '"
					+ result.toString() + "'");
		return result.toString();
	}

	/**
	 * Escape single and double quotation marks and backslashes in argument
	 * string
	 * 
	 * @param input
	 * @return escaped input
	 */
	public static String addslashes(String input) {
		// For example, it's becomes it\'s, and stripslashes turns it back into it's.
		if (input == null)
			return null;
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(input);
		for (char character = iterator.current(); character != StringCharacterIterator.DONE; character = iterator
				.next()) {
			if (character == '"' || character == '\'' || character == '\\') {
				result.append("\\"); // escape with a backslash
			}
			result.append(character);
		}

		if (log.isDebugEnabled() && input.compareTo(result.toString()) != 0)
			log.debug("Input '" + input + "' was changed to '"
					+ result.toString() + "'");
		return result.toString();
	}

	/**
	 * Flatten a 2 dimensional array of strings into a single dimensional array
	 * of strings.
	 * 
	 * @param arr
	 *            input array
	 * @return flattened array
	 */
	public static String[] flattenArray(String[][] arr) {
		// The width is taken from the first row, so rows are assumed to be of equal length.
		// Element [i][j] lands at i*m+j; in a 2x3 array, [1][2] goes to index 5. A null or empty
		// input gives an empty array.
		int n = (arr == null ? 0 : arr.length);
		int m = (n > 0 ? arr[0].length : 0);
		String[] result = new String[n * m];
		for (int i = 0; i < n; ++i) {
			for (int j = 0; j < m; ++j)
				result[i * m + j] = arr[i][j];
		}
		return result;
	}

	/**
	 * Concatenate the non empty elements of an array (e.g. from xpath string()
	 * function) into a String
	 * 
	 * @param arr
	 *            non null array of strings
	 * @return concatenation of the non null, non empty elements
	 */
	public static String stringArrayToString(String[] arr) {
		StringBuilder result = new StringBuilder();
		// The array must be non-null. Null and empty entries are skipped rather than appended as
		// "null".
		for (int i = 0; i < arr.length; ++i) {
			if ((arr[i] != null) && (arr[i].length() > 0))
				result.append(arr[i]);
		}
		return result.toString();
	}

	private static final long time = System.currentTimeMillis();

	private static int count = 1;

	/**
	 * uniqid not implemented in java - provide a minimal form that assumes
	 * prefix is non null
	 * 
	 * @param prefix
	 * @return prefix followed by a hex id
	 */
	public static String uniqid(String prefix) {
		// The base is fixed when the class loads, and each call adds a further 10. If the base
		// were 0x1000, the first call would return prefix+"1001" and the next prefix+"100b".
		long t = time + count;
		count += 10;
		return prefix + Long.toHexString(t);
	}

	/**
	 * Return any element of input collection s, or null if the collection is
	 * empty
	 * 
	 * @param s
	 *            collection of strings
	 * @return an element, or null
	 */
	public static String anyElement(Set<String> s) {
		// The set must be non-null. Which element is returned depends on the set's iteration
		// order.
		Iterator<String> i = s.iterator();
		if (i.hasNext()) {
			return i.next();
		}
		return null;
	}

	/**
	 * Sort input array in reverse order.
	 * 
	 * @param array
	 *            input array
	 * @return sorted input array
	 */
	public static String[] krsort(String[] array) {
		if (array == null)
			return null;

		// The input array is copied, not sorted in place. Elements are compared by natural String
		// order, so {"b","a","c"} gives {"c","b","a"}, and null elements are not supported.
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length; ++i)
			list.add(array[i]);

		Collections.sort(list, Collections.reverseOrder());
		return list.toArray(new String[array.length]); // transfer to new string array
	}

	/**
	 * URL-encodes a String using UTF-8, with each space encoded as %20.
	 * Returns the input unchanged if it is null or empty.
	 * 
	 * @param s
	 *            input string
	 * 
	 * @return the URL-encoded version of the input string
	 */
	public static String urlEncode(String s) {
		if (s == null || s.length() == 0)
			return s;

		try {
			StringBuilder sbuf = new StringBuilder();
			int start = 0;
			// URLEncoder turns spaces into "+", so the string is split at each space and "%20" is
			// inserted instead. For example, "a b&c" becomes "a%20b%26c", and two spaces in a row
			// give "%20%20".
			for (int n = s.indexOf(' '); n >= 0; n = s.indexOf(' ', start)) {
				String fragment = s.substring(start, n);
				sbuf.append(URLEncoder.encode(fragment, "UTF-8"));
				sbuf.append("%20");
				start = n + 1;
			}

			sbuf.append(URLEncoder.encode(s.substring(start), "UTF-8"));
			return sbuf.toString();
		} catch (UnsupportedEncodingException use) {
			// Every Java platform must support UTF-8, so this is treated as an internal error.
			throw new DamiaInternalError(use);
		}
	}
	
	public static boolean isValidMimeContentTypeValue(String input) {
		// The input must be non-null. The matching is case-insensitive and by substring anywhere
		// in the value, so "text/x-content-y" is rejected too, as is any carriage return or line feed.
		boolean ret_val = true;
    	
    	//Turn to lowercase
    	String lowerCaseInput = input.toLowerCase();
    	
    	//Check for illegal values
    	if (lowerCaseInput.contains("mime-version") || 
    		lowerCaseInput.contains("content-") ||
    		lowerCaseInput.contains("set-cookie") ||
    		lowerCaseInput.contains("authenticate") ||
    		lowerCaseInput.contains("\r") || lowerCaseInput.contains("\n")) {
    		
    		ret_val = false;
    	}
    	
    	return ret_val;
    }
}
