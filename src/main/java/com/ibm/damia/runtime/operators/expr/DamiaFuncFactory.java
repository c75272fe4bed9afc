/*
 * Keeps a static registry from upper-case operator names to function objects, filled once in the
 * static initializer and read through getFunctionByName. The same instance is returned for every
 * lookup of a name, so any state such an object held would be shared by all callers. A second set
 * records the names of functions that accept parameter sequences holding more than one item, and
 * callers test membership by name. User-defined functions are never placed in the registry;
 * getUserDefinedFunction builds a new object on each call.
 */
package com.ibm.damia.runtime.operators.expr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DamiaFuncFactory {
	
	static final String copyright() {return
	 ("\n\n" +
			  "Licensed Materials - Property of IBM\n" +
			  "Package: com.ibm.damia\n" +
			  "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n" +
			  "US Government Users Restricted Rights - Use, duplication or\n" +
			  "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n");
	}
	
	/**
	 * Lookup is an exact, case-sensitive HashMap get, so "equal" or an unregistered name returns
	 * null rather than throwing; callers must handle null.
	 */
	public static DamiaFunction getFunctionByName(String name) {
		return mapFunctions.get(name);
	}
	
	/**
	 * Written only while the class is being initialized, which the JVM finishes before any thread
	 * can use the class; afterwards the code here only reads it.
	 */
	private static final Map<String,DamiaFunction> mapFunctions = new HashMap<String,DamiaFunction>();
	/**
	 * Every name added to this set below is also a key in mapFunctions, so a name found here
	 * always resolves through getFunctionByName.
	 */
	public static final Set<String> multiItemInputSeqsOK = new HashSet<String>();
	
	static {
		// Each key appears once; a repeated put would silently replace the earlier instance, since
		// HashMap keeps only the last value for a key.
		mapFunctions.put("ANNOTATE",new Annotate());
		mapFunctions.put("TOKENIZE",new StringFunctions.Tokenize());
		mapFunctions.put("LOWER-CASE",new StringFunctions.LowerCase());
		mapFunctions.put("UPPER-CASE",new StringFunctions.UpperCase());
		mapFunctions.put("STRING-JOIN",new StringFunctions.StringJoin());
		mapFunctions.put("STRING-LENGTH",new StringFunctions.StringLength());
		mapFunctions.put("FUNC_REPLACE", new StringFunctions.Func_Replace());
		mapFunctions.put("TRANSLATE", new StringFunctions.Translate());
		mapFunctions.put("REGEXP", new StringFunctions.Regex());
		mapFunctions.put("CONCAT",new StringFunctions.Concat());
		mapFunctions.put("TRIM",new StringFunctions.Trim());
		mapFunctions.put("LTRIM",new StringFunctions.LTrim());
		mapFunctions.put("RTRIM",new StringFunctions.RTrim());
		mapFunctions.put("SUBSTRING",new StringFunctions.Substring());
		mapFunctions.put("SUBSTRING-BEFORE",new StringFunctions.SubstringBefore());
		mapFunctions.put("SUBSTRING-AFTER",new StringFunctions.SubstringAfter());
		mapFunctions.put("STARTS-WITH",new StringFunctions.StartsWith());
		mapFunctions.put("ENDS-WITH",new StringFunctions.EndsWith());
		mapFunctions.put("CONTAINS",new StringFunctions.Contains());
		mapFunctions.put("COALESCE",new MiscFunctions.Coalesce());
		mapFunctions.put("URLENCODE",new MiscFunctions.UrlEncode());
		mapFunctions.put("UUID",new MiscFunctions.Uuid());
		mapFunctions.put("MIN",new AggFunctions.Min());
		mapFunctions.put("MAX",new AggFunctions.Max());
		mapFunctions.put("COUNT",new AggFunctions.Count());
		mapFunctions.put("SUM",new AggFunctions.Sum());
		mapFunctions.put("AVG",new AggFunctions.Avg());
		mapFunctions.put("VARIANCE",new AggFunctions.Variance());
		mapFunctions.put("AND",new LogicalFunctions.AndExpr());
		mapFunctions.put("OR",new LogicalFunctions.OrExpr());
		mapFunctions.put("NOT",new LogicalFunctions.NotExpr());
		// These keys match the operator names that the ComparisonFunctions classes put into their
		// argument-count error messages, so an error names the function as it was looked up.
		mapFunctions.put("EQUAL",new ComparisonFunctions.EqExpr());
		mapFunctions.put("NOT-EQUAL",new ComparisonFunctions.NeExpr());
		mapFunctions.put("GREATER-THAN",new ComparisonFunctions.GtExpr());
		mapFunctions.put("GREATER-THAN-OR-EQUAL",new ComparisonFunctions.GeExpr());
		mapFunctions.put("LESS-THAN",new ComparisonFunctions.LtExpr());
		mapFunctions.put("LESS-THAN-OR-EQUAL",new ComparisonFunctions.LeExpr());
		// TRUE and FALSE are registered with the other comparisons but are not added to
		// multiItemInputSeqsOK below, since they take no inputs.
		mapFunctions.put("TRUE",new ComparisonFunctions.TrueExpr());
		mapFunctions.put("FALSE",new ComparisonFunctions.FalseExpr());
		mapFunctions.put("CAST",new MiscFunctions.Cast());
		mapFunctions.put("LITERAL",new IOFunctions.Literal());
		mapFunctions.put("VARIABLE",new IOFunctions.Variable());
		mapFunctions.put("SEQUENCE",new IOFunctions.Sequence());
		// Arithmetic operators are keyed with a NUMERIC- prefix; note that NUMERIC-SUM and SUM are
		// separate entries bound to different classes.
		mapFunctions.put("NUMERIC-UNARY-PLUS",new DamiaMathOp.NumericUnaryPlus());
		mapFunctions.put("NUMERIC-UNARY-MINUS",new DamiaMathOp.NumericUnaryMinus());
		mapFunctions.put("NUMERIC-ADD",new DamiaMathOp.NumericAdd());
		mapFunctions.put("NUMERIC-SUM",new DamiaMathOp.NumericSum());
		mapFunctions.put("NUMERIC-SUBTRACT",new DamiaMathOp.NumericSubtract());
		mapFunctions.put("NUMERIC-MULTIPLY",new DamiaMathOp.NumericMultiply());
		mapFunctions.put("NUMERIC-DIVIDE",new DamiaMathOp.NumericDivide());
		mapFunctions.put("NUMERIC-SQRT",new DamiaMathOp.NumericSqrt());
		mapFunctions.put("NUMERIC-POW",new DamiaMathOp.NumericPow());
		mapFunctions.put("NUMERIC-FLOOR",new DamiaMathOp.NumericFloor());
		mapFunctions.put("NUMERIC-CEILING",new DamiaMathOp.NumericCeiling());
		mapFunctions.put("NUMERIC-FORMAT",new DamiaMathOp.NumericFormat());
		mapFunctions.put("WEEK-FROM-DATETIME",new DateFunctions.WeekFromDateTime());
		mapFunctions.put("WEEK-START-DATE",new DateFunctions.WeekStartDateTime());
		mapFunctions.put("MONTH-FROM-DATETIME",new DateFunctions.MonthFromDateTime());
		mapFunctions.put("DAY-FROM-DATETIME",new DateFunctions.DayFromDateTime());
		mapFunctions.put("YEAR-FROM-DATETIME",new DateFunctions.YearFromDateTime());
		mapFunctions.put("HOURS-FROM-DATETIME",new DateFunctions.HoursFromDateTime());
		mapFunctions.put("MINUTES-FROM-DATETIME",new DateFunctions.MinutesFromDateTime());
		mapFunctions.put("SECONDS-FROM-DATETIME",new DateFunctions.SecondsFromDateTime());
		mapFunctions.put("DATE-FROM-DATETIME",new DateFunctions.DateFromDateTime());
		mapFunctions.put("CURRENT-DATETIME",new DateFunctions.CurrentDateTime());
		mapFunctions.put("FORMAT-DATETIME",new DateFunctions.FormatDateTime());
		mapFunctions.put("FORMAT-DATE",new DateFunctions.FormatDate());
		mapFunctions.put("DATETIME",new DateFunctions.DateTime());
		mapFunctions.put("OUTPUT",new IOFunctions.Output());
		mapFunctions.put("EMPTY",new MiscFunctions.Empty());
		mapFunctions.put("DURATION",new DurationFunctions.Duration());
		mapFunctions.put("DURATION-ADD",new DurationFunctions.DurationAdd());
		mapFunctions.put("DURATION-SUBTRACT",new DurationFunctions.DurationSubtract());
		mapFunctions.put("MONTH-FROM-DURATION",new DurationFunctions.MonthFromDuration());
		mapFunctions.put("DAY-FROM-DURATION",new DurationFunctions.DayFromDuration());
		mapFunctions.put("YEAR-FROM-DURATION",new DurationFunctions.YearFromDuration());
		mapFunctions.put("HOURS-FROM-DURATION",new DurationFunctions.HoursFromDuration());
		mapFunctions.put("MINUTES-FROM-DURATION",new DurationFunctions.MinutesFromDuration());
		mapFunctions.put("SECONDS-FROM-DURATION",new DurationFunctions.SecondsFromDuration());
		mapFunctions.put("SIGN-FROM-DURATION",new DurationFunctions.SignFromDuration());
		mapFunctions.put("NODE-NAME",new NodeFunctions.NodeName());
		mapFunctions.put("NODE-LOCAL-NAME",new NodeFunctions.NodeLocalName());
		mapFunctions.put("TOSTRING",new MiscFunctions.ToString());
		// Names are added in alphabetical order; the set includes all six relational comparisons
		// because their loops examine every pair of items, alongside the aggregates and the
		// logical operators.
		multiItemInputSeqsOK.add("AND");
		multiItemInputSeqsOK.add("AVG");
		multiItemInputSeqsOK.add("COALESCE");
		multiItemInputSeqsOK.add("COUNT");
		multiItemInputSeqsOK.add("EMPTY");
		multiItemInputSeqsOK.add("EQUAL");
		multiItemInputSeqsOK.add("GREATER-THAN");
		multiItemInputSeqsOK.add("GREATER-THAN-OR-EQUAL");
		multiItemInputSeqsOK.add("LESS-THAN");
		multiItemInputSeqsOK.add("LESS-THAN-OR-EQUAL");
		multiItemInputSeqsOK.add("MAX");
		multiItemInputSeqsOK.add("MIN");
		multiItemInputSeqsOK.add("NOT");
		multiItemInputSeqsOK.add("NOT-EQUAL");
		// Of the arithmetic operators only NUMERIC-SUM is listed, so the others are not marked as
		// accepting multi-item inputs.
		multiItemInputSeqsOK.add("NUMERIC-SUM");
		multiItemInputSeqsOK.add("OR");
		multiItemInputSeqsOK.add("OUTPUT");
		multiItemInputSeqsOK.add("STRING-JOIN");
		multiItemInputSeqsOK.add("SUM");
		multiItemInputSeqsOK.add("VARIANCE");
	}
	
	/**
	 * Returns a fresh UserDefinedFunction on every call without validating either name or caching
	 * the result, so repeated calls with the same names give distinct objects, none of them
	 * reachable through getFunctionByName.
	 */
	public static DamiaFunction getUserDefinedFunction(String udfName, String pkgName) {
		return new UserDefinedFunction(udfName,pkgName);
	}
	
}
