package com.ibm.damia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers named after, and behaving like, the PHP preg_*
 * functions. Patterns are java.util.regex patterns without delimiters.
 */
public class RegexUtils {

	/**
	 * Applies each pattern with the replacement at the same position, in turn,
	 * to the result of the previous one. Every match is replaced; $n in a
	 * replacement refers to group n.
	 */
	public static String preg_replace(List<String> patterns, List<String> replacements, String subject) {
		String result = subject;
		for (int i = 0; i < patterns.size(); i++) {
			result = Pattern.compile(patterns.get(i)).matcher(result).replaceAll(replacements.get(i));
		}
		return result;
	}

	/**
	 * @return true if the pattern matches anywhere in the subject
	 */
	public static boolean preg_match(String pattern, String subject) {
		return Pattern.compile(pattern).matcher(subject).find();
	}

	/**
	 * Finds all matches, in pattern order: result[g][k] is group g of match k
	 * (group 0 is the whole match; a group that took no part gives "").
	 * 
	 * @return the groups, or null when the subject is null or nothing matches
	 */
	public static String[][] preg_match_all(String pattern, String subject) {
		if (subject == null)
			return null;
		Matcher m = Pattern.compile(pattern).matcher(subject);
		List<String[]> matches = new ArrayList<String[]>();
		while (m.find()) {
			String[] groups = new String[m.groupCount() + 1];
			for (int g = 0; g < groups.length; g++)
				groups[g] = (m.group(g) == null) ? "" : m.group(g);
			matches.add(groups);
		}
		if (matches.isEmpty())
			return null;
		String[][] result = new String[m.groupCount() + 1][matches.size()];
		for (int k = 0; k < matches.size(); k++)
			for (int g = 0; g < result.length; g++)
				result[g][k] = matches.get(k)[g];
		return result;
	}
}
