/*
 * STAND-IN for the outside text-analytics engine that runs annotators; that engine cannot be had
 * here, and this class is not it. The annotator manager loads it by class name.
 * An annotator's rules are lines "Type = regular expression" (blank lines are skipped).
 * check() compiles the rules; annotate() returns every match of every rule in the text, each as
 * {type, begin, end}, ordered by begin and then end. Errors name the annotator and the line.
 */
package standin.annotator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleAnnotatorEngine {

	/**
	 * Compiles the rules of the named annotator.
	 * @throws IllegalArgumentException for a line that is not "Type = regular expression"
	 */
	public void check(String name, String rules) {
		compile(name, rules);
	}

	/**
	 * @return one {String type, Integer begin, Integer end} for each match
	 */
	public List<Object[]> annotate(String name, String rules, String text) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] rule : compile(name, rules)) {
			Matcher m = ((Pattern) rule[1]).matcher(text);
			while (m.find())
				found.add(new Object[] { rule[0], m.start(), m.end() });
		}
		found.sort(Comparator.comparing((Object[] a) -> (Integer) a[1]).thenComparing(a -> (Integer) a[2]));
		return found;
	}

	private List<Object[]> compile(String name, String rules) {
		List<Object[]> compiled = new ArrayList<Object[]>();
		String[] lines = rules.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0)
				continue;
			int eq = line.indexOf('=');
			String type = eq < 0 ? "" : line.substring(0, eq).trim();
			String regex = eq < 0 ? "" : line.substring(eq + 1).trim();
			try {
				if (type.length() == 0 || regex.length() == 0)
					throw new IllegalArgumentException("expected Type = regular expression");
				compiled.add(new Object[] { type, Pattern.compile(regex) });
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(name + ", line " + (i + 1) + ": " + e.getMessage(), e);
			}
		}
		return compiled;
	}
}
