package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String expression functions, one nested class per function, with the meaning of the XPath
 * function of the same name. Positions and lengths count characters (code points), from 1.
 */
public class StringFunctions {

	static DamiaSequence stringResult(String seqname, String s) throws DamiaException {
		return DamiaSequence.createSequence(seqname, new DamiaItem(new DamiaString(s)));
	}

	/**
	 * Compiles an XPath-style pattern. The flags s, m, i and x give dotall, multi-line,
	 * case-insensitive and comments mode. A bad pattern or flag gives pattern_invalid; where the
	 * function cannot work with a pattern that matches the empty string, that gives matches_zero.
	 */
	static Pattern compile(String pattern, String flags, boolean emptyMatchOK) throws DamiaException {
		int f = 0;
		for (int i = 0; flags != null && i < flags.length(); i++) {
			int k = "smix".indexOf(flags.charAt(i));
			if (k < 0)
				throw new DamiaException("CDHEN2082E.expression.pattern_invalid", new String[]{flags});
			f |= new int[]{Pattern.DOTALL, Pattern.MULTILINE, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, Pattern.COMMENTS}[k];
		}
		Pattern p;
		try {
			p = Pattern.compile(pattern, f);
		} catch (PatternSyntaxException e) {
			throw new DamiaException("CDHEN2082E.expression.pattern_invalid", new String[]{pattern, e.getDescription()});
		}
		if (!emptyMatchOK && p.matcher("").matches())
			throw new DamiaException("CDHEN2081E.expression.matches_zero", new String[]{pattern});
		return p;
	}

	private static String flags(DamiaFunction func, DamiaSequence[] parms, int i) throws DamiaException {
		return parms.length > i ? func.getStringArgument(parms, i).toString() : null;
	}

	// TOKENIZE(input, pattern[, flags]): one string item per token
	public static class Tokenize extends DamiaFunction {
		/**
		 * Separators at the ends give empty first or last tokens, as in XPath, and an empty
		 * input gives no tokens.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "TOKENIZE", 2, 3);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			String input = getStringArgument(parms, 0).toString();
			Pattern p = compile(getStringArgument(parms, 1).toString(), flags(this, parms, 2), false);
			DamiaSequence result = new DamiaSequence(seqname);
			if (input.length() > 0)
				for (String token : p.split(input, -1))
					result.addItem(new DamiaItem(new DamiaString(token)));
			return result;
		}
	}

	// LOWER-CASE(string)
	public static class LowerCase extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "LOWER-CASE", 1, 1);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return stringResult(seqname, getStringArgument(parms, 0).toString().toLowerCase(Locale.ROOT));
		}
	}

	// UPPER-CASE(string)
	public static class UpperCase extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "UPPER-CASE", 1, 1);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return stringResult(seqname, getStringArgument(parms, 0).toString().toUpperCase(Locale.ROOT));
		}
	}

	// STRING-JOIN(sequence, separator): the string values of all items, separated
	public static class StringJoin extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "STRING-JOIN", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			StringJoiner sj = new StringJoiner(getStringArgument(parms, 1).toString());
			for (DamiaItem item : getAtomicSeq(parms, 0))
				sj.add(DamiaString.Cast((DamiaAtomic) item.getItemValue()).toString());
			return stringResult(seqname, sj.toString());
		}
	}

	// STRING-LENGTH(string): the number of characters, as an integer
	public static class StringLength extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "STRING-LENGTH", 1, 1);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			String s = getStringArgument(parms, 0).toString();
			return DamiaSequence.createSequence(seqname, new DamiaItem(new DamiaInteger(s.codePointCount(0, s.length()))));
		}
	}

	// FUNC_REPLACE(input, pattern, replacement[, flags]): every match replaced; $n in the
	// replacement stands for group n
	public static class Func_Replace extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "FUNC_REPLACE", 3, 4);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			Pattern p = compile(getStringArgument(parms, 1).toString(), flags(this, parms, 3), false);
			String replacement = getStringArgument(parms, 2).toString();
			try {
				return stringResult(seqname, p.matcher(getStringArgument(parms, 0).toString()).replaceAll(replacement));
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				// a '$' not followed by a group number, or a group the pattern does not have
				throw new DamiaException("CDHEN2082E.expression.pattern_invalid", new String[]{replacement, e.getMessage()});
			}
		}
	}

	// TRANSLATE(input, mapString, transString): each character of mapString found in the
	// input is replaced by the character at the same position in transString, or removed when
	// transString is shorter
	public static class Translate extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "TRANSLATE", 3, 3);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			String map = getStringArgument(parms, 1).toString();
			int[] trans = getStringArgument(parms, 2).toString().codePoints().toArray();
			StringBuilder sb = new StringBuilder();
			for (int c : getStringArgument(parms, 0).toString().codePoints().toArray()) {
				int i = map.indexOf(c);
				if (i < 0)
					sb.appendCodePoint(c);
				else if ((i = map.codePointCount(0, i)) < trans.length)
					sb.appendCodePoint(trans[i]);
			}
			return stringResult(seqname, sb.toString());
		}
	}

	// REGEXP(input, pattern[, group]): the text of the group (default 0, the whole match) in the
	// first match of the pattern; no match gives an empty result
	public static class Regex extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "REGEXP", 2, 3);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			String pattern = getStringArgument(parms, 1).toString();
			Matcher m = compile(pattern, null, true).matcher(getStringArgument(parms, 0).toString());
			int group = parms.length > 2 ? getIntegerArgument(parms, 2).toBigInt().intValue() : 0;
			if (group < 0 || group > m.groupCount())
				throw new DamiaException("CDHEN2080E.mfunction.regexindex", new String[]{String.valueOf(group), pattern});
			if (!m.find() || m.group(group) == null)
				return DamiaSequence.createEmptySequence(seqname);
			return stringResult(seqname, m.group(group));
		}
	}

	// CONCAT(string, string, ...): an empty argument counts as ""
	public static class Concat extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "CONCAT", 2, Integer.MAX_VALUE);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parms.length; i++)
				sb.append(getStringArgument(parms, i).toString());
			return stringResult(seqname, sb.toString());
		}
	}

	// TRIM(string): whitespace removed from both ends
	public static class Trim extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "TRIM", 1, 1);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return stringResult(seqname, getStringArgument(parms, 0).toString().replaceAll("^\\s+|\\s+$", ""));
		}
	}

	// LTRIM(string): leading whitespace removed
	public static class LTrim extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "LTRIM", 1, 1);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return stringResult(seqname, getStringArgument(parms, 0).toString().replaceAll("^\\s+", ""));
		}
	}

	// RTRIM(string): trailing whitespace removed
	public static class RTrim extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "RTRIM", 1, 1);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return stringResult(seqname, getStringArgument(parms, 0).toString().replaceAll("\\s+$", ""));
		}
	}

	// SUBSTRING(source, start[, length])
	public static class Substring extends DamiaFunction {
		/**
		 * As in XPath, the character at position p is kept when p >= round(start) and
		 * p < round(start) + round(length), so SUBSTRING("12345", 1.5, 2.6) is "234" and a
		 * start of 0 with length 3 gives "12". NaN keeps nothing.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "SUBSTRING", 2, 3);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			int[] cps = getStringArgument(parms, 0).toString().codePoints().toArray();
			double start = Math.floor(getNumericArgument(parms, 1).toDouble() + 0.5);
			double end = parms.length > 2 ? start + Math.floor(getNumericArgument(parms, 2).toDouble() + 0.5) : Double.POSITIVE_INFINITY;
			StringBuilder sb = new StringBuilder();
			for (int p = 1; p <= cps.length; p++)
				if (p >= start && p < end)
					sb.appendCodePoint(cps[p - 1]);
			return stringResult(seqname, sb.toString());
		}
	}

	// SUBSTRING-BEFORE(string, search): "" when search is not found
	public static class SubstringBefore extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "SUBSTRING-BEFORE", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			String s = getStringArgument(parms, 0).toString();
			int i = s.indexOf(getStringArgument(parms, 1).toString());
			return stringResult(seqname, i < 0 ? "" : s.substring(0, i));
		}
	}

	// SUBSTRING-AFTER(string, search): "" when search is not found
	public static class SubstringAfter extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "SUBSTRING-AFTER", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			String s = getStringArgument(parms, 0).toString();
			String search = getStringArgument(parms, 1).toString();
			int i = s.indexOf(search);
			return stringResult(seqname, i < 0 ? "" : s.substring(i + search.length()));
		}
	}

	// STARTS-WITH(string, prefix)
	public static class StartsWith extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "STARTS-WITH", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return DamiaSequence.createSequence(seqname, DamiaItem.getBooleanItem(
				getStringArgument(parms, 0).toString().startsWith(getStringArgument(parms, 1).toString())));
		}
	}

	// ENDS-WITH(string, suffix)
	public static class EndsWith extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "ENDS-WITH", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return DamiaSequence.createSequence(seqname, DamiaItem.getBooleanItem(
				getStringArgument(parms, 0).toString().endsWith(getStringArgument(parms, 1).toString())));
		}
	}

	// CONTAINS(string, search)
	public static class Contains extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "CONTAINS", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return DamiaSequence.createSequence(seqname, DamiaItem.getBooleanItem(
				getStringArgument(parms, 0).toString().contains(getStringArgument(parms, 1).toString())));
		}
	}
}
