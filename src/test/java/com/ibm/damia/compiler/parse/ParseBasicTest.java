/*
 * The tests compose small flows from fragments: MASHUP and METADATA added by flow, IMPORT elements
 * by imp, and the shared extract-and-iterate pair ITEMS. run compiles each flow and runs its work
 * unit on the calling thread, returning the XML output. errors expects compilation to fail and
 * joins the compile error keys with spaces. The data files are written once into a shared
 * temporary directory before any test runs.
 */
package com.ibm.damia.compiler.parse;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.compiler.MFlow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseBasicTest
{
    @TempDir
    static Path dir;
    static String list;

    /**
     * Runs once before all tests; list holds the file: URI of list.xml. No none.xml is ever
     * written, so the third item's ref names a file that does not exist.
     */
    @BeforeAll
    static void data() throws Exception
    {
        list = file("list.xml", "<list><item cat='a' ref='p.xml'>1</item><item cat='b' ref='q.xml'>2</item>"
                                + "<item cat='a' ref='none.xml'>3</item></list>");
        file("p.xml", "<p>P</p>");
        file("q.xml", "<q>Q</q>");
        file("book.xml", "<book id='b1'><title>Dune</title><author>Herbert</author></book>");
    }

    static String file(String name, String content) throws Exception
    {
        return Files.writeString(dir.resolve(name), content).toUri().toString();
    }

    static String flow(String ops)
    {
        return "<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>" + ops + "</MASHUP>";
    }

    static String imp(String alias, String url)
    {
        // The alias serves as both ALIAS and OUTVAR, so an operator can name the import's output
        // by the same alias it uses as INOP.
        return "<IMPORT ALIAS='" + alias + "' OUTVAR='" + alias + "' TYPE='URL' FRESHNESS='0'><URL><![CDATA["
               + url + "]]></URL></IMPORT>";
    }

    /**
     * Needs an import aliased $src in the same flow; $item is bound to each list item in turn.
     */
    static final String ITEMS = "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$items'><![CDATA[/list/item]]></EXTRACT>"
        + "<ITERATE ALIAS='$it' INOP='$ex' INVAR='$items' OUTVAR='$item'/>";

    /** Compiles the flow with MFlow and runs it. */
    static String run(String ops) throws Exception
    {
        MashupWorkUnit wu = MFlow.parseMFlow(flow(ops)).getRuntimeInstance();
        // Called directly, unlike MFlowTest, so the flow runs on the test thread and its results
        // are ready when run returns.
        wu.run();
        if (wu.hasFatalError())
            throw new AssertionError(wu.getFatalError());
        return wu.getXMLOutput(50);
    }

    static String errors(String ops)
    {
        DamiaException de = assertThrows(DamiaException.class, () -> MFlow.parseMFlow(flow(ops)));
        // The keys keep the order the exception reports, so a test can compare them as a single
        // string.
        return de.getCompileErrors().stream().map(CompileError::getMsgKey).collect(Collectors.joining(" "));
    }

    @Test
    void groupByNestsItemsPerGroupValue() throws Exception
    {
        // Items 1 and 3 have cat a and item 2 has cat b, so the inner GROUPBY makes two groups.
        // The expected text has one g per group, with the cat attribute on g, items 1 and 3 in the
        // first and item 2 in the second.
        String out = run(imp("$src", list) + ITEMS
            + "<EXTRACT ALIAS='$cx' INOP='$it' INVAR='$item' OUTVAR='$cat'><![CDATA[@cat]]></EXTRACT>"
            + "<GROUPBY ALIAS='$g1' INOP='$cx'><GROUP INVAR='$cat'/><NEST INVAR='$item'/></GROUPBY>"
            + "<CONSTRUCT ALIAS='$c' INOP='$g1' OUTVAR='$e'><TEMPLATE><![CDATA[<g><c/><v/></g>]]></TEMPLATE>"
            + "<REPLACE INVAR='$cat'><![CDATA[/g/c]]></REPLACE><REPLACE INVAR='$item'><![CDATA[/g/v]]></REPLACE></CONSTRUCT>"
            + "<GROUPBY ALIAS='$g' INOP='$c'><NEST INVAR='$e'/></GROUPBY>");
        assertTrue(out.contains("<g cat=\"a\"><item cat=\"a\" ref=\"p.xml\">1</item><item cat=\"a\" ref=\"none.xml\">3</item></g>"), out);
        assertTrue(out.contains("<g cat=\"b\"><item cat=\"b\" ref=\"q.xml\">2</item></g>"), out);
    }

    @Test
    void containerIsFilledInTheOrderOfItsReplaces() throws Exception
    {
        // The extracts are chained by INOP but all read $src. Every REPLACE targets /item/x, and
        // the expected attribute id, then author, then title follows the REPLACE order, not the
        // EXTRACT order.
        String out = run(imp("$src", dir.toUri() + "book.xml")
            + "<EXTRACT ALIAS='$e1' INOP='$src' INVAR='$src' OUTVAR='$id'><![CDATA[/book/@id]]></EXTRACT>"
            + "<EXTRACT ALIAS='$e2' INOP='$e1' INVAR='$src' OUTVAR='$title'><![CDATA[/book/title]]></EXTRACT>"
            + "<EXTRACT ALIAS='$e3' INOP='$e2' INVAR='$src' OUTVAR='$author'><![CDATA[/book/author]]></EXTRACT>"
            + "<CONSTRUCT ALIAS='$c' INOP='$e3' OUTVAR='$out' CONTAINER='true'><TEMPLATE><![CDATA[<item><x/></item>]]></TEMPLATE>"
            + "<REPLACE INVAR='$id'><![CDATA[/item/x]]></REPLACE><REPLACE INVAR='$author'><![CDATA[/item/x]]></REPLACE>"
            + "<REPLACE INVAR='$title'><![CDATA[/item/x]]></REPLACE></CONSTRUCT>");
        assertTrue(out.endsWith("<item id=\"b1\"><author>Herbert</author><title>Dune</title></item>"), out);
    }

    @Test
    void fuseBindsOuterValuesIntoInnerImport() throws Exception
    {
        // Each ref from the outer side is bound to $b, completing the inner import URL. p.xml and
        // q.xml exist but none.xml does not, so only P and Q are collected.
        String out = run(imp("$src", list)
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$refs'><![CDATA[/list/item/@ref]]></EXTRACT>"
            + "<ITERATE ALIAS='$it' INOP='$ex' INVAR='$refs' OUTVAR='$ref'/>" + imp("$in", dir.toUri() + "$b")
            + "<FUSE ALIAS='$f' OUTER='$it' INNER='$in' JOIN-TYPE='1'><BIND INVAR='$ref' OUTVAR='$b'/></FUSE>"
            + "<GROUPBY ALIAS='$g' INOP='$f'><NEST INVAR='$in'/></GROUPBY>");
        assertTrue(out.endsWith("<p>P</p><q>Q</q></mhub:root>"), out);

        // an inner FUSE that aborted after its failed import starts afresh for each outer tuple
        out = run(imp("$src", list)
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$refs'><![CDATA[/list/item/@ref]]></EXTRACT>"
            + "<ITERATE ALIAS='$it' INOP='$ex' INVAR='$refs' OUTVAR='$ref'/>" + imp("$in", dir.toUri() + "$b")
            + "<FUSE ALIAS='$f' OUTER='$it' INNER='$in' ABORT-THRESHOLD='1'><BIND INVAR='$ref' OUTVAR='$b'/></FUSE>"
            + imp("$s2", list) + "<EXTRACT ALIAS='$e2' INOP='$s2' INVAR='$s2' OUTVAR='$as'><![CDATA[/list/item[@cat='a']]]></EXTRACT>"
            + "<ITERATE ALIAS='$i2' INOP='$e2' INVAR='$as' OUTVAR='$a'/><FUSE ALIAS='$f2' OUTER='$i2' INNER='$f'/>"
            + "<GROUPBY ALIAS='$g' INOP='$f2'><NEST INVAR='$in'/></GROUPBY>");
        // The outer FUSE has two tuples, items 1 and 3 with cat a, and each runs the whole inner
        // FUSE again, so P and Q appear twice.
        assertTrue(out.endsWith("<p>P</p><q>Q</q><p>P</p><q>Q</q></mhub:root>"), out);
    }

    @Test
    void extractPathReadsInputValues() throws Exception
    {
        // Input c defaults to b, and $c in the XPath predicate keeps only item 2, which is
        // returned without a wrapper.
        assertEquals("<?xml version=\"1.0\"?><item cat=\"b\" ref=\"q.xml\">2</item>", run("<INPUT NAME='c' DEFAULT='b'/>"
            + imp("$src", list) + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$v'><![CDATA[/list/item[@cat = $c]]]></EXTRACT>"));
    }

    @Test
    void compileErrorsAreReportedTogether()
    {
        // $src is imported twice, and ABORT-THRESHOLD is not a number; the expected keys name
        // these two faults, in that order.
        String keys = errors(imp("$src", list) + imp("$src", list)
            + "<EXTRACT ALIAS='$e' INOP='$src' INVAR='$src' OUTVAR='$v'><![CDATA[/list]]></EXTRACT>"
            + "<FUSE ALIAS='$f' OUTER='$src' INNER='$e' ABORT-THRESHOLD='many'/>");
        assertEquals("CDHEN0720E.compile.nodeexists CDHEN5071E.invalid.abort", keys);
    }
}
