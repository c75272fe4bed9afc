/*
 * Each test reuses or writes source lists in a static temporary directory, builds a flow from the
 * items helper and operator snippets, and checks either the output or the compile error keys.
 * names runs a flow and concatenates every name element of the output in document order, so an
 * expected "bca" gives the item order; compileErrors expects compilation itself to throw. preview
 * instead runs one operator chosen by name and returns its raw output. ITEMS holds b, a and c with
 * categories x, y, x, prices 10, 9, 100 and dates in March 2010, December 2009 and January 2010.
 */
package com.ibm.damia.compiler.parse;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.MFlow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FILTER, ORDERBY, SORT, UNION and UNION-MULTIOP on flows read from file: URLs.
 */
class ParseOpsTest
{
    @TempDir
    static Path dir;

    // Prices sort differently as strings; RFC 822 dates sort differently as strings.
    static final String ITEMS = "<list>"
        + "<item><name>b</name><cat>x</cat><price>10</price><date>Mon, 01 Mar 2010 10:00:00 GMT</date></item>"
        + "<item><name>a</name><cat>y</cat><price>9</price><date>Thu, 31 Dec 2009 10:00:00 GMT</date></item>"
        + "<item><name>c</name><cat>x</cat><price>100</price><date>Fri, 15 Jan 2010 10:00:00 GMT</date></item>"
        + "</list>";

    /**
     * Set once in data before any test runs.
     */
    static String url;

    @BeforeAll
    static void data() throws Exception
    {
        url = file("items.xml", ITEMS);
    }

    static String file(String name, String content) throws Exception
    {
        Path p = dir.resolve(name);
        Files.writeString(p, content);
        return p.toUri().toString();
    }

    /** IMPORT + EXTRACT of the items into $items, ITERATE into $item, as $itN */
    static String items(String n, String src)
    {
        // The suffix n keeps operator aliases distinct when a flow imports more than once, while
        // $items and $item stay the same, so filters and the nest use $item whatever source the
        // tuples came from.
        return "<IMPORT ALIAS='$src" + n + "' OUTVAR='$doc" + n + "' TYPE='URL'><URL><![CDATA[" + src + "]]></URL></IMPORT>"
            + "<EXTRACT ALIAS='$ex" + n + "' INOP='$src" + n + "' INVAR='$doc" + n + "' OUTVAR='$items'><![CDATA[/list/item]]></EXTRACT>"
            + "<ITERATE ALIAS='$it" + n + "' INOP='$ex" + n + "' INVAR='$items' OUTVAR='$item'/>";
    }

    /** Validates the flow against the dialect schema and compiles it */
    static FlowGraph compile(String ops) throws Exception
    {
        return MFlow.parseMFlow("<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
                                + ops + "</MASHUP>");
    }

    /** Runs the flow and returns the item names of the result, in order */
    static String names(String ops) throws Exception
    {
        MashupWorkUnit wu = compile(ops).getRuntimeInstance();
        wu.run();
        // Rethrown as it is, so assertThrows can see the DamiaException and its key.
        if (wu.hasFatalError())
            throw (Exception) wu.getFatalError();
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("<name>(\\w+)</name>").matcher(wu.getXMLOutput(50));
        while (m.find())
            sb.append(m.group(1));
        return sb.toString();
    }

    static String nest(String inop)
    {
        // Nesting $item gathers the tuples that reach the GROUPBY into the output, in the order
        // the operator before it yields them.
        return "<GROUPBY ALIAS='$g' INOP='" + inop + "'><NEST INVAR='$item'/></GROUPBY>";
    }

    static String compileErrors(String ops)
    {
        DamiaException e = assertThrows(DamiaException.class, () -> compile(ops));
        StringBuilder sb = new StringBuilder();
        for (CompileError c : e.getCompileErrors())
            sb.append(c.getMsgKey()).append(' ');
        return sb.toString();
    }

    @Test
    void filter() throws Exception
    {
        String input = "<INPUT NAME='min' DEFAULT='9'/>" + items("", url);
        // With min at 9, price > 9 keeps b at 10 and c at 100 but not a at 9; as strings "100"
        // would not exceed "9", so this shows a numeric comparison.
        assertEquals("bc", names(input + "<FILTER ALIAS='$f' INOP='$it' INVAR='$item'><![CDATA[price > $min]]></FILTER>" + nest("$f")));
        assertEquals("a", names(input + "<FILTER ALIAS='$f' INOP='$it' INVAR='$item' GLOBAL_NOT='true'><![CDATA[price > $min]]></FILTER>" + nest("$f")));
        // a condition that cannot be evaluated stops the run
        DamiaException e = assertThrows(DamiaException.class, () -> names(items("", url)
            + "<FILTER ALIAS='$f' INOP='$it' INVAR='$item'><![CDATA[nofunction(price)]]></FILTER>" + nest("$f")));
        // The unknown function fails when the run evaluates it, not at compile time.
        assertEquals("CDHEN1840E.xpath.failed", e.getMsgKey());
    }

    @Test
    void orderBy() throws Exception
    {
        String keys = items("", url)
            + "<EXTRACT ALIAS='$xc' INOP='$it' INVAR='$item' OUTVAR='$cat'><![CDATA[cat]]></EXTRACT>"
            + "<EXTRACT ALIAS='$xp' INOP='$xc' INVAR='$item' OUTVAR='$price'><![CDATA[price]]></EXTRACT>";
        // Descending price: c at 100, b at 10, a at 9.
        assertEquals("cba", names(keys + "<ORDERBY ALIAS='$o' INOP='$xp'><KEY INVAR='$price' DIRECTION='descending'/></ORDERBY>" + nest("$o")));
        // Category first, x before y, then price ascending within x: b at 10, c at 100, then a.
        assertEquals("bca", names(keys + "<ORDERBY ALIAS='$o' INOP='$xp'><KEY INVAR='$cat'/><KEY INVAR='$price' DIRECTION='ascending'/></ORDERBY>" + nest("$o")));
        assertEquals("CDHEN5000E.orderby.invordbydir ", compileErrors(keys
            + "<ORDERBY ALIAS='$o' INOP='$xp'><KEY INVAR='$price' DIRECTION='up'/></ORDERBY>" + nest("$o")));
    }

    @Test
    void sort() throws Exception
    {
        String src = "<IMPORT ALIAS='$src' OUTVAR='$doc' TYPE='URL'><URL><![CDATA[" + url + "]]></URL></IMPORT>"
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$doc' OUTVAR='$items'><![CDATA[/list/item]]></EXTRACT>";
        // By date a (Dec 2009), c (Jan 2010), b (Mar 2010); by weekday text it would be c, b, a.
        assertEquals("acb", names(src + "<SORT ALIAS='$s' INOP='$ex' INVAR='$items' OUTVAR='$sorted'><KEY><![CDATA[date]]></KEY></SORT>"));
        assertEquals("cba", names(src + "<SORT ALIAS='$s' INOP='$ex' INVAR='$items' OUTVAR='$sorted'>"
            + "<KEY DIRECTION='descending'><![CDATA[price]]></KEY></SORT>"));
        // a key of more than one item
        DamiaException e = assertThrows(DamiaException.class, () -> names(src
            + "<SORT ALIAS='$s' INOP='$ex' INVAR='$items' OUTVAR='$sorted'><KEY><![CDATA[*]]></KEY></SORT>"));
        assertEquals("CDHEN5020E.sort.fail", e.getMsgKey());
        assertEquals("CDHEN0610E.compile.missingkey ", compileErrors(src + "<SORT ALIAS='$s' INOP='$ex' INVAR='$items' OUTVAR='$sorted'/>"));
    }

    @Test
    void union() throws Exception
    {
        String other = file("other.xml", "<list><item><name>d</name></item><item><name>e</name></item></list>");
        String both = items("1", other) + items("2", url);
        // The left side's d and e come before the right side's b, a and c.
        assertEquals("debac", names(both + "<UNION ALIAS='$u' LEFT='$it1' RIGHT='$it2'/>" + nest("$u")));
        // Operands are read in listed order: $it2, $it1, then $it3.
        assertEquals("bacdebac", names(both + items("3", url)
            + "<UNION-MULTIOP ALIAS='$u'><OPERAND INOP='$it2'/><OPERAND INOP='$it1'/><OPERAND INOP='$it3'/></UNION-MULTIOP>" + nest("$u")));
        // two filters of one iterate as the sides of a union: each side reads it whole
        assertEquals("bca", names(items("2", url) + "<FILTER ALIAS='$x' INOP='$it2' INVAR='$item'><![CDATA[cat = 'x']]></FILTER>"
            + "<FILTER ALIAS='$y' INOP='$it2' INVAR='$item'><![CDATA[cat = 'y']]></FILTER>"
            + "<UNION ALIAS='$u' LEFT='$x' RIGHT='$y'/>" + nest("$u")));
        // an operand given twice is read twice
        assertEquals("bacbacde", names(both
            + "<UNION-MULTIOP ALIAS='$u'><OPERAND INOP='$it2'/><OPERAND INOP='$it2'/><OPERAND INOP='$it1'/></UNION-MULTIOP>" + nest("$u")));
        assertEquals("dede", names(both + "<UNION ALIAS='$u' LEFT='$it1' RIGHT='$it1'/>" + nest("$u")));
        // A UNION without RIGHT lacks an input and fails to compile.
        assertEquals("CDHEN0630E.compile.insuffinputs ", compileErrors(both + "<UNION ALIAS='$u' LEFT='$it1'/>" + nest("$u")));
    }

    /** Previews the operator op of the flow, in feed format or not */
    static String preview(String ops, String op, String seq, boolean feed) throws Exception
    {
        MashupWorkUnit wu = MFlow.parseMFlow("<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
                                             + ops + "</MASHUP>", Map.of("op", op, "seq", seq), null).getRuntimeInstance();
        wu.setPreviewFeedFormat(feed);
        wu.run();
        if (wu.hasFatalError())
            throw (Exception) wu.getFatalError();
        return wu.getXMLOutput(50);
    }

    @Test
    void previewShowsSharedItemsAndMissingSequences() throws Exception
    {
        // the tuples of an iterate share $items; the right side of the union has no $doc1
        String both = items("1", file("one.xml", "<list><item><name>d</name></item></list>")) + items("2", url)
            + "<UNION ALIAS='$u' LEFT='$it1' RIGHT='$it2'/>";
        String plain = preview(both, "$u", "$items#$doc1", false);
        // Four pieces means a appears three times: each of the three tuples from $it2 shows the
        // whole shared $items list.
        assertEquals(4, plain.split("<name>a</name>").length, plain);
        // One empty $doc1 sequence per right-side tuple; the count holds while the output does not
        // end with that match, since split drops trailing empty strings.
        assertEquals(3, plain.split("<seq alias=\"\\$doc1\"></seq>").length - 1, plain);
        // In feed format the missing sequence must not appear as the text null.
        assertFalse(preview(both, "$u", "$items#$doc1", true).contains("null"));
        // a source read as a template answers absolute paths
        assertTrue(preview("<IMPORT ALIAS='$src' OUTVAR='$doc' TYPE='URL' TEMPLATE-ONLY='true'><URL><![CDATA[" + url + "]]></URL></IMPORT>"
                           + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$doc' OUTVAR='$n'><![CDATA[/list/item/name]]></EXTRACT>",
                           "$ex", "$n", true).contains("<mhub-data><name>b</name></mhub-data>"));
    }

    @Test
    void previewEscapesAtomicValues() throws Exception
    {
        // Outputs $s as the concatenation of "<b>" and " & x", kept raw by CDATA.
        String expr = "<EXPRESSION ALIAS='$e'><EXPR><OUTPUT><LITERAL><![CDATA[$s]]></LITERAL><CONCAT><LITERAL><![CDATA[<b>]]></LITERAL>"
            + "<LITERAL><![CDATA[ & x]]></LITERAL></CONCAT></OUTPUT></EXPR></EXPRESSION>";
        // The markup characters must come out escaped, inside item in plain format and mhub-data
        // in feed format.
        assertTrue(preview(expr, "$e", "$s", false).contains("<item>&lt;b&gt; &amp; x</item>"));
        assertTrue(preview(expr, "$e", "$s", true).contains("<mhub-data>&lt;b&gt; &amp; x</mhub-data>"));
    }
}
