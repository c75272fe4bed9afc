/*
 * Checks the expression functions through the path the runtime takes. The helpers f, lit and seq
 * build function elements as XML text, and run wraps each in an OUTPUT named $r0, $r1 and so on.
 * run then sets them on an Expression operator fed by a one-tuple input and reads each output
 * sequence back as its items' string values joined by "|". SEQUENCE reads the sequences of the
 * fixed input tuple, and VARIABLE reads values passed through bindIn. flow instead compiles a
 * whole mashup, to show how literals behave after compilation. fails checks errors by message key.
 */
package com.ibm.damia.runtime.operators.expr;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.MFlow;
import com.ibm.damia.runtime.MashupWorkUnitImpl;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Expression;
import com.ibm.damia.util.DomUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The expression functions, each run as the runtime runs them: an EXPR of OUTPUT elements
 * evaluated by the Expression operator over one input tuple, whose sequences SEQUENCE reads.
 */
class ExprFunctionsTest {

    /** The input tuple: $price "10", $city "Paris", $nums ("10", "5", "7.5"), $none (), $node. */
    private static DamiaTuple input() throws Exception {
        DamiaTuple t = new DamiaTuple();
        t.addSequence(DamiaSequence.createSequence("$price", "10"));
        t.addSequence(DamiaSequence.createSequence("$city", "Paris"));
        // Each number comes as its own item, so $nums holds three items rather than one string,
        // and aggregates see three values.
        DamiaSequence nums = new DamiaSequence("$nums");
        for (String s : new String[] {"10", "5", "7.5"})
            nums.addItem(DamiaSequence.createSequence("$x", s).getItem(0));
        t.addSequence(nums);
        // $none has no items and serves the empty-input cases; $node is an element with a
        // namespace prefix, for node name and serialization tests.
        t.addSequence(new DamiaSequence("$none"));
        t.addSequence(DamiaSequence.createSequence("$node",
                new DamiaItem(DomUtils.stringToDom("<a:item xmlns:a='urn:a'/>").getDocumentElement())));
        return t;
    }

    private static String lit(String s) {
        return "<LITERAL><![CDATA[" + s + "]]></LITERAL>";
    }

    private static String seq(String name) {
        return "<SEQUENCE>" + name + "</SEQUENCE>";
    }

    /** A function element; arguments that are plain text become LITERALs. */
    private static String f(String name, String... args) {
        // An argument starting with "<" is taken as an element already built, such as a nested
        // function or a SEQUENCE, and is inserted as is. Only other text is wrapped as a literal.
        StringBuilder sb = new StringBuilder("<").append(name).append(">");
        for (String a : args)
            sb.append(a.startsWith("<") ? a : lit(a));
        return sb.append("</").append(name).append(">").toString();
    }

    /** Runs OUTPUT($r0, exprs[0]), OUTPUT($r1, exprs[1]), ... and returns each result's items joined with '|'. */
    private static List<String> run(Map<String, DamiaSequence> bound, String... exprs) throws Exception {
        StringBuilder sb = new StringBuilder("<EXPR>");
        // Each OUTPUT's first child is the literal output name; f("OUTPUT", "$r0", x) gives
        // <OUTPUT><LITERAL>$r0</LITERAL>x</OUTPUT>.
        for (int i = 0; i < exprs.length; i++)
            sb.append(f("OUTPUT", "$r" + i, exprs[i]));
        Expression op = new Expression();
        op.setExpression(sb.append("</EXPR>").toString());
        MashupWorkUnitImpl wu = new MashupWorkUnitImpl();
        // A US client locale fixes locale-dependent results, such as the grouping in "1,234.50".
        wu.setClientLocale(Locale.US);
        op.setContext(wu);
        DamiaTuple in = input();
        // This input operator returns the tuple on the first next call and null after it, marking
        // end of input. open resets the flag, so it can be reopened.
        op.setInop(new BaseOperator() {
            private boolean done;
            public void open() { done = false; }
            public DamiaTuple next() {
                DamiaTuple t = done ? null : in;
                done = true;
                return t;
            }
            public void close() { }
            public void destroy() { }
        });
        // bound is null for most tests; only VARIABLE elements read from it.
        op.bindIn(bound);
        op.open();
        // One input tuple yields one output tuple, which holds all the $r sequences.
        DamiaTuple out = op.next();
        op.close();
        List<String> results = new ArrayList<String>();
        for (int i = 0; i < exprs.length; i++) {
            List<String> items = new ArrayList<String>();
            for (DamiaItem item : out.getSequence("$r" + i))
                items.add(item.getStringValue());
            // An empty result sequence gives "", so an empty output is told apart only by position
            // in the list.
            results.add(String.join("|", items));
        }
        return results;
    }

    private static void fails(String key, String expr) {
        DamiaException e = assertThrows(DamiaException.class, () -> run(null, expr));
        // The full message is passed as the assertion message, so a mismatch shows the text.
        assertEquals(key, e.getMsgKey(), e.getMessage());
    }

    @Test
    void strings() throws Exception {
        // TOKENIZE keeps the empty token between ",,". STRING-LENGTH counts the surrogate pair as
        // one character (3, not 4). TRANSLATE drops "c", which has no counterpart. SUBSTRING
        // rounds 1.5 to 2 and 2.6 to 3, giving positions 2–4, "234"; start 0 with length 3 covers
        // positions 0–2, giving "12". An empty input to UPPER-CASE gives "".
        assertEquals(List.of("a|b||c", "abc", "ABC", "10-5-7.5", "3", "27/01/2010", "ABAB", "12345",
                "007x5", "a b", "a b ", " a b", "234", "12", "2010", "01-27", "true", "false", "true", ""),
                run(null, f("TOKENIZE", "a, b,,c", ",\\s*"), f("LOWER-CASE", "AbC"), f("UPPER-CASE", "aBc"),
                        f("STRING-JOIN", seq("$nums"), "-"), f("STRING-LENGTH", "a\uD834\uDD1Eb"),
                        f("FUNC_REPLACE", "2010-01-27", "(\\d+)-(\\d+)-(\\d+)", "$3/$2/$1"),
                        f("TRANSLATE", "abcabc", "abc", "AB"), f("REGEXP", "zip 12345, zip 6", "zip (\\d+)", "1"),
                        f("CONCAT", "007", "x", "5"), f("TRIM", " a b "), f("LTRIM", " a b "), f("RTRIM", " a b "),
                        f("SUBSTRING", "12345", "1.5", "2.6"), f("SUBSTRING", "12345", "0", "3"),
                        f("SUBSTRING-BEFORE", "2010-01-27", "-"), f("SUBSTRING-AFTER", "2010-01-27", "-"),
                        f("STARTS-WITH", "Paris", "Par"), f("ENDS-WITH", "Paris", "Par"), f("CONTAINS", "Paris", "ari"),
                        f("UPPER-CASE", seq("$none"))));
    }

    @Test
    void aggregates() throws Exception {
        // MIN and MAX compare numerically (10, not "7.5", is largest), but "apple" against "pear"
        // compares as text. VARIANCE is over the population: the deviations from 7.5 are 2.5, -2.5
        // and 0, and their squares sum to 12.5, which divided by 3 is 4.1666…. COUNT and SUM of
        // nothing give 0, while AVG gives an empty result.
        assertEquals(List.of("5", "10", "pear", "3", "22.5", "7.5", "4.166666666666667", "0", "0", ""),
                run(null, f("MIN", seq("$nums")), f("MAX", seq("$nums")), f("MAX", "apple", "pear"),
                        f("COUNT", seq("$nums")), f("SUM", seq("$nums")), f("AVG", seq("$nums")),
                        f("VARIANCE", seq("$nums")), f("COUNT", seq("$none")), f("SUM", seq("$none")),
                        f("AVG", seq("$none"))));
    }

    @Test
    void math() throws Exception {
        List<String> r = run(null, f("NUMERIC-ADD", "1", "2.5"), f("NUMERIC-DIVIDE", "1", "3"),
                f("NUMERIC-MULTIPLY", seq("$price"), "2"), f("NUMERIC-SUBTRACT", "2", "5"),
                f("NUMERIC-UNARY-MINUS", "2.5"), f("NUMERIC-UNARY-PLUS", "4"), f("NUMERIC-SUM", seq("$nums"), "1"),
                f("NUMERIC-SQRT", "16"), f("NUMERIC-POW", "2", "10"), f("NUMERIC-FLOOR", "-2.5"),
                f("NUMERIC-CEILING", "2.1"), f("NUMERIC-FORMAT", "1234.5", "#,##0.00"),
                f("NUMERIC-DIVIDE", f("NUMERIC-POW", "1", "1"), "0"), f("NUMERIC-ADD", seq("$none"), "1"));
        // integer division gives a decimal: 34 digits, where a double has 16
        assertEquals(List.of("3.5", "0.3333333333333333333333333333333333", "20", "-3", "-2.5", "4", "23.5", "4", "1024", "-3", "3", "1,234.50",
                "INF", ""), r);
        fails("CDHEN3069E.numeric.zero_divide", f("NUMERIC-DIVIDE", "7", "0"));
        fails("CDHEN3071E.numeric.not_numeric", f("NUMERIC-ADD", "x", "1"));
    }

    @Test
    void literalsSequencesVariablesAndOutput() throws Exception {
        // $v is found with or without its leading "$". Two SEQUENCE children in one OUTPUT
        // concatenate into 10|5|7.5|Paris. EQUAL is case-sensitive, so "paris" is false.
        Map<String, DamiaSequence> bound = Map.of("$v", DamiaSequence.createSequence("$v", "bound"));
        assertEquals(List.of("true", "true", "false", "bound", "bound", "10|5|7.5|Paris"),
                run(bound, f("GREATER-THAN", seq("$price"), "5"), f("EQUAL", seq("$city"), "Paris"),
                        f("EQUAL", seq("$city"), "paris"), "<VARIABLE>$v</VARIABLE>", "<VARIABLE>v</VARIABLE>",
                        seq("$nums") + seq("$city")));
        fails("CDHEN2050E.expression.nosequencefound", seq("$missing"));
        fails("CDHEN2050E.expression.nosequencefound", "<VARIABLE>$missing</VARIABLE>");
        fails("CDHEN1632E.xml.missing_CDATA", "<LITERAL>text</LITERAL>");
    }

    /** Compiles and runs a flow of one EXPRESSION whose OUTPUT is expr */
    private static String flow(String expr) throws Exception {
        // Compiles and runs a real flow, so literals pass through the compiler first. A fatal
        // error is rethrown so callers see the exception.
        MashupWorkUnit wu = MFlow.parseMFlow("<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
                + "<EXPRESSION ALIAS='$e'><EXPR>" + f("OUTPUT", "$r", expr)
                + "</EXPR></EXPRESSION></MASHUP>").getRuntimeInstance();
        wu.run();
        if (wu.hasFatalError())
            throw (Exception) wu.getFatalError();
        // Drops the XML declaration, so that the result compares as the bare value.
        return wu.getXMLOutput(50).replace("<?xml version=\"1.0\"?>", "");
    }

    @Test
    void literalNumbersActAsNumbersWhateverTheirSpelling() throws Exception {
        // "2.50" times 3 gives 7.5, and "1e3" plus "007" gives 1007: leading zeros and exponents
        // only affect the spelling.
        assertEquals("7.5", flow(f("NUMERIC-MULTIPLY", "3", "2.50")));
        assertEquals("1007", flow(f("NUMERIC-ADD", "1e3", "007")));
        // the number 10 against 9.0 as a number, not the string
        assertEquals("true", flow(f("GREATER-THAN", "10", "9.0")));
        // where a string is needed, the spelling is kept
        assertEquals("8.40", flow(f("NUMERIC-FORMAT", "8.4", "0.00")));
    }

    @Test
    void anEmptyLiteralIsTheEmptyString() throws Exception {
        // The empty separator joins the tokens with nothing, giving "abc". The empty literal thus
        // acts as "", not as an empty sequence.
        assertEquals("abc", flow(f("STRING-JOIN", f("TOKENIZE", "a b c", " "), "")));
    }

    @Test
    void logicalAndMisc() throws Exception {
        // an empty sequence counts as false, a string of some length as true
        List<String> r = run(null, f("AND", "<TRUE/>", seq("$city")), f("OR", "<FALSE/>", seq("$none")), f("NOT", seq("$city")),
                f("COALESCE", seq("$none"), seq("$city")), f("EMPTY", seq("$none")), f("URLENCODE", "a b&c/\u00e9"),
                f("CAST", "DECIMAL", "2.50"), f("TOSTRING", seq("$node")), f("UUID"));
        // URLENCODE encodes space, & and / and writes é as its UTF-8 bytes C3 A9. CAST to DECIMAL
        // normalizes "2.50" to 2.5. TOSTRING keeps the namespace declaration. The UUID is random,
        // so it is checked only against the 8-4-4-4-12 hex pattern.
        assertEquals(List.of("true", "false", "false", "Paris", "true", "a%20b%26c%2F%C3%A9", "2.5", "<a:item xmlns:a=\"urn:a\"/>"),
                r.subList(0, 8));
        assertTrue(r.get(8).matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"), r.get(8));
        // An unknown cast type such as TEXT fails with the nooutseqname key.
        fails("CDHEN0130E.nooutseqname", f("CAST", "TEXT", "1"));
    }

    @Test
    void durations() throws Exception {
        String d = f("DURATION", "-P1Y2M3DT4H5M6S");
        // Six arguments are years, months, days, hours, minutes and seconds, with seconds allowed
        // a fraction. The parts of d come back positive, and the sign is reported separately as
        // -1. Adding P1M to 31 January gives 28 February, the last day of that month. Taking a day
        // from 1 March 2010 also gives 28 February, since 2010 is not a leap year.
        assertEquals(List.of("P0Y1M2DT3H0M1.5S", "1", "2", "3", "4", "5", "6", "-1", "2010-02-28", "2010-02-28"),
                run(null, f("DURATION", "0", "1", "2", "3", "0", "1.5"), f("YEAR-FROM-DURATION", d),
                        f("MONTH-FROM-DURATION", d), f("DAY-FROM-DURATION", d), f("HOURS-FROM-DURATION", d),
                        f("MINUTES-FROM-DURATION", d), f("SECONDS-FROM-DURATION", d), f("SIGN-FROM-DURATION", d),
                        f("FORMAT-DATE", "ATOM", f("DURATION-ADD", "2010-01-31", "P1M")),
                        f("FORMAT-DATE", "ATOM", f("DURATION-SUBTRACT", "2010-03-01", "P1D"))));
        // A negative part is rejected, as is a fraction anywhere but in the seconds. Two duration
        // strings are rejected, as is text not in ISO duration form.
        fails("CDHEN3082E.duration.bad_year", f("DURATION", "-1", "0", "0", "0", "0", "0"));
        fails("CDHEN3086E.duration.bad_minutes", f("DURATION", "0", "0", "0", "0", "1.5", "0"));
        fails("CDHEN3079E.duration.bad_args", f("DURATION", "P1D", "P2D"));
        fails("CDHEN3080E.duration.bad_format", f("DURATION", "1 day"));
    }

    @Test
    void nodes() throws Exception {
        // NODE-NAME keeps the prefix, while NODE-LOCAL-NAME drops it.
        assertEquals(List.of("a:item", "item"), run(null, f("NODE-NAME", seq("$node")), f("NODE-LOCAL-NAME", seq("$node"))));
        // A string shaped like a name is still not a node.
        fails("CDHEN2067E.expression.requiresNodeInput", f("NODE-NAME", "a:item"));
    }

    @Test
    void dateTimeWithCountryFormat() throws Exception {
        // The "US" country form reads month-day-year, and ATOM prints the date as 2010-01-27.
        assertEquals(List.of("2010-01-27"), run(null, f("FORMAT-DATE", "ATOM", f("DATETIME", "01-27-2010 10:30:00", "US"))));
    }

    @Test
    void argumentErrors() throws Exception {
        // UPPER-CASE takes exactly one argument and TOKENIZE at most three, while CONCAT needs at
        // least two.
        fails("CDHEN2065E.expression.requiresArgsExact", f("UPPER-CASE", "a", "b"));
        fails("CDHEN2065E.expression.requiresArgsExact", f("TOKENIZE", "a", "b", "i", "x"));
        fails("CDHEN2066E.expression.requiresArgsMin", f("CONCAT", "a"));
        // Several items in one argument are rejected where a single atomic value is required.
        fails("CDHEN2060E.expression.atomic_input", f("UPPER-CASE", seq("$nums")));
        // An unbalanced "(" and the unknown flag "q" both count as invalid patterns.
        fails("CDHEN2082E.expression.pattern_invalid", f("FUNC_REPLACE", "a", "(", "b"));
        fails("CDHEN2082E.expression.pattern_invalid", f("TOKENIZE", "a", "b", "q"));
        // A pattern that matches the empty string, such as "x*", is refused for tokenizing.
        fails("CDHEN2081E.expression.matches_zero", f("TOKENIZE", "abc", "x*"));
        // Group 2 is requested, but the pattern has only one group.
        fails("CDHEN2080E.mfunction.regexindex", f("REGEXP", "zip 12345", "zip (\\d+)", "2"));
    }
}
