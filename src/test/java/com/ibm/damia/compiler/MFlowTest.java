/*
 * Each test compiles a flow with MFlow.parseMFlow, runs its work unit on a separate thread through
 * run, and compares the text from getXMLOutput with an expected XML or JSON string. Most flows
 * start from examples/news-digest.xml and are changed by plain string replacement of one element's
 * text. Others are built from scratch around feed files written into the shared temporary
 * directory. Compile failures are checked through the DamiaException's message key, its list of
 * compile errors and their formatted texts.
 */
package com.ibm.damia.compiler;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a caller does, as examples/RunFlow.java does it, on the sample flow examples/news-digest.xml
 * (its feed's default URL is relative to the project directory, where the tests run).
 */
class MFlowTest
{
    /**
     * Static, so JUnit makes one directory for the whole class; a feed written here is reached by
     * a flow through its file: URI.
     */
    @TempDir
    static Path dir;

    /**
     * Begins with a space so it can be appended straight after an element name in the expected
     * serialised text, where each mhub element carries this declaration.
     */
    static final String NS = " xmlns:mhub=\"" + DamiaConstants.CONSTRUCT_NS_URI + "\"";

    static String sample() throws Exception
    {
        // The path is relative, so it resolves only when the tests run from the project directory,
        // which the sample's relative default feed URL also needs.
        return Files.readString(Path.of("examples", "news-digest.xml"));
    }

    /** Compiles the flow (for preview with outopts), runs its work unit in a thread and returns it */
    static MashupWorkUnit run(String xml, Map<String, String> outopts, Map<String, String> nvps, boolean feedFormat)
        throws Exception
    {
        // outopts goes to the compiler as preview options; the tests pass null for a plain run, or
        // op and seq entries to preview one operator.
        MashupWorkUnit wu = MFlow.parseMFlow(xml, outopts, null).getRuntimeInstance();
        wu.setPreviewFeedFormat(feedFormat);
        wu.setInvocationNVPs(nvps);
        // start then join runs the unit to its end before any result is read; join also makes the
        // unit's writes visible to this thread.
        Thread t = new Thread(wu);
        t.start();
        t.join();
        // A failure inside the unit does not throw out of join, so it is checked here and rethrown
        // with the error, failing the test with its cause.
        if (wu.hasFatalError())
            throw new AssertionError(wu.getFatalError());
        return wu;
    }

    static String result(String xml, Map<String, String> nvps) throws Exception
    {
        return run(xml, null, nvps, false).getXMLOutput(50);
    }

    @Test
    void transformFeedGivesTheXmlResult() throws Exception
    {
        // BINDEXP and REPLACE of /mhub:entry paths, an EXPR output and a locally repeating category,
        // in entries of the same namespace as the result's root
        assertEquals("<?xml version=\"1.0\"?><mhub:root" + NS + "><mhub:entry" + NS + "><headline>READING ROOM OPENS</headline>"
            + "<tags><tag>building</tag><tag>events</tag></tags><date>Mon, 01 Mar 2010 10:00:00 GMT</date></mhub:entry>"
            + "<mhub:entry" + NS + "><headline>POETRY EVENING</headline><tags><tag>events</tag></tags>"
            + "<date>Fri, 05 Mar 2010 18:00:00 GMT</date></mhub:entry></mhub:root>", result(sample(), Map.of()));
        // an EXPR output that feeds another
        String chained = sample().replace("$headline]]></LITERAL><UPPER-CASE><SEQUENCE>$title</SEQUENCE></UPPER-CASE></OUTPUT>",
            "$up]]></LITERAL><UPPER-CASE><SEQUENCE>$title</SEQUENCE></UPPER-CASE></OUTPUT><OUTPUT><LITERAL><![CDATA[$headline]]>"
            + "</LITERAL><CONCAT><SEQUENCE>$up</SEQUENCE><LITERAL><![CDATA[!]]></LITERAL></CONCAT></OUTPUT>");
        // The replacement adds an output $up holding the upper-cased title and redefines $headline
        // as $up followed by "!", so the "!" shows that the second output saw the first's value.
        assertTrue(result(chained, Map.of()).contains("<headline>POETRY EVENING!</headline>"));
    }

    @Test
    void inputValuesOverrideTheDefaults() throws Exception
    {
        // The two-item feed, given as the "feed" input, replaces the sample's default; topic "b"
        // keeps only item y. One entry remains, and the expected text has no mhub:root wrapper:
        // headline Y, one tag b and an empty date.
        String feed = Files.writeString(dir.resolve("f.xml"), "<rss><channel><item><title>x</title><category>a</category>"
            + "</item><item><title>y</title><category>b</category></item></channel></rss>").toUri().toString();
        assertEquals("<?xml version=\"1.0\"?><mhub:entry" + NS + "><headline>Y</headline><tags><tag>b</tag></tags><date/>"
            + "</mhub:entry>", result(sample(), Map.of("feed", feed, "topic", "b")));
    }

    @Test
    void jsonResultFollowsTheFeedType() throws Exception
    {
        // The replacement keeps the trailing space, so TYPE becomes the element's first attribute
        // and the rest of the sample stays as it is.
        MashupWorkUnit wu = run(sample().replace("<TRANSFORM-FEED ", "<TRANSFORM-FEED TYPE='application/json' "),
                                null, Map.of(), false);
        assertEquals("application/json", wu.getMimeType());
        String object = wu.getXMLOutput(50);
        // In object form the entries sit under the key "mhub:entry" as an array; index 1 is the
        // second entry.
        assertEquals("POETRY EVENING", new JSONObject(object).getJSONArray("mhub:entry").getJSONObject(1).getString("headline"));

        String array = run(sample().replace("<TRANSFORM-FEED ", "<TRANSFORM-FEED TYPE='application/json+array' "),
                           null, Map.of(), false).getXMLOutput(50);
        // In array form the mhub:root wrapper gives up its children, so each entry becomes a
        // member of the top-level array.
        assertEquals("READING ROOM OPENS", new JSONArray(array).getJSONObject(0).getString("headline"));
        // namespace declarations are not data, in the wrapper or in an entry
        assertFalse(object.contains("xmlns") || array.contains("xmlns"), object + array);
    }

    @Test
    void previewShowsAnOperatorsSequences() throws Exception
    {
        String plain = run(sample(), Map.of("op", "$picked", "seq", "$hits"), Map.of(), false).getXMLOutput(50);
        assertTrue(plain.startsWith("<?xml version=\"1.0\"?><preview><tuple num=\"0\"><seq alias=\"$hits\"><item><mhub:entry"), plain);
        // Splitting on "<item>" gives one piece more than there are items, so the 2 checks one
        // item for each of the two entries in $hits.
        assertEquals(2, plain.split("<item>").length - 1);
        // with no sequence named, every sequence of the tuple
        assertTrue(run(sample(), Map.of("op", "$picked"), Map.of(), false).getXMLOutput(50).contains("<seq alias=\"$hits\">"));

        // With the feed format the same sequence appears under result/mhub-data, and mhub-meta
        // holds a template marking the repeating elements.
        String feed = run(sample(), Map.of("op", "$picked", "seq", "$hits"), Map.of(), true).getXMLOutput(50);
        assertTrue(feed.startsWith("<?xml version=\"1.0\"?><result><mhub-data><mhub:entry"), feed);
        assertTrue(feed.contains("<mhub-meta><template><mhub:entry mhub-locally-repeating=\"TRUE\"" + NS + "><title>Reading room opens"
                                 + "</title><category mhub-locally-repeating=\"TRUE\">building</category>"), feed);
    }

    @Test
    void transformFeedFusesSeveralInputs() throws Exception
    {
        // document data model: each BINDEXP INVAR names a feed whose ALIAS is its OUTVAR; the plan
        // must wait for that feed's last node, whatever order the generated aliases hash in
        String flow = "<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>";
        // Each feed has two items, titled f1 and f2, so the fused result must hold a1a2 in x and
        // b1b2 in y.
        for (String f : new String[] { "a", "b" })
            flow += "<IMPORT-FEED ALIAS='$" + f + "' OUTVAR='$" + f + "'><URL><![CDATA["
                + Files.writeString(dir.resolve(f + ".xml"), "<rss><channel><item><title>" + f + "1</title></item><item><title>"
                                    + f + "2</title></item></channel></rss>").toUri() + "]]></URL></IMPORT-FEED>";
        flow += "<TRANSFORM-FEED ALIAS='$t' INOP='$a' INVAR='$a' OUTVAR='$out' DATAMODEL='document-based'>"
            + "<TEMPLATE><![CDATA[<d><x>-</x><y>-</y></d>]]></TEMPLATE>"
            + "<BINDEXP INVAR='$a' OUTVAR='$ta'><![CDATA[/mhub:entry/title/text()]]></BINDEXP>"
            + "<BINDEXP INVAR='$b' OUTVAR='$tb'><![CDATA[/mhub:entry/title/text()]]></BINDEXP>"
            + "<REPLACE INVAR='$ta'><![CDATA[/d/x/text()]]></REPLACE><REPLACE INVAR='$tb'><![CDATA[/d/y/text()]]></REPLACE>"
            + "</TRANSFORM-FEED></MASHUP>";
        // One run could pass by a lucky ordering of the generated aliases, so the compile and run
        // are repeated ten times with the same expected text.
        for (int i = 0; i < 10; i++)
            assertEquals("<?xml version=\"1.0\"?><d><x>a1a2</x><y>b1b2</y></d>", result(flow, Map.of()));
    }

    @Test
    void everyCompileErrorIsReportedTogether()
    {
        // an unknown element, an extract with no input operator, and two iterates feeding each other
        DamiaException de = assertThrows(DamiaException.class, () -> MFlow.parseMFlow(
            "<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA><UNKNOWN/>"
            + "<EXTRACT ALIAS='$e' INVAR='$src' OUTVAR='$v'><![CDATA[/list]]></EXTRACT>"
            + "<ITERATE ALIAS='$a' INOP='$b' INVAR='$v' OUTVAR='$w'/><ITERATE ALIAS='$b' INOP='$a' INVAR='$w' OUTVAR='$v'/></MASHUP>"));
        // Several faults give one compile-failed exception whose compile errors list each fault.
        assertEquals("CDHEN0500E.compile.failed", de.getMsgKey());
        List<String> keys = de.getCompileErrors().stream().map(CompileError::getMsgKey).collect(Collectors.toList());
        // The keys come in this order: the unknown element, the two iterates naming each other as
        // INOP, then the extract whose INVAR $src has no producer.
        assertEquals(List.of("CDHEN0590E.compile.invalidopname", "CDHEN0710E.compile.badplan", "CDHEN0580E.compile.inputmissing"), keys);
        // the texts the example prints
        assertEquals("CDHEN0500E: Compilation failed with 3 errors.", de.getMessage());
        assertEquals("CDHEN0590E: UNKNOWN is not a valid operator name.", de.getCompileErrors().get(0).getMessage());
    }

    @Test
    void aFlowFailingTheSchemaIsRejected()
    {
        // Both attributes are added to IMPORT-FEED in one replacement; the check asks only that
        // the schema message names LIMIT.
        DamiaException de = assertThrows(DamiaException.class,
                                         () -> MFlow.parseMFlow(sample().replace("<IMPORT-FEED ", "<IMPORT-FEED FRESHNESS='1' LIMIT='2' ")));
        assertEquals("CDHEN1640E.xml.invxml", de.getMsgKey());
        assertTrue(de.getMessage().contains("LIMIT"), de.getMessage());
    }
}
