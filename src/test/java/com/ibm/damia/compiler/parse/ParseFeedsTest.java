/*
 * Exercises the feed operators of compiled mashup flows by writing source documents into a
 * temporary directory, composing flow XML from string helpers, compiling it with MFlow.parseMFlow
 * and running the resulting work unit. The run helper turns a fatal error into an AssertionError,
 * while non-fatal errors are left for the tests to inspect. Output 0 is then parsed with a
 * namespace-aware DOM parser, and texts and entries read element text by local name in any
 * namespace. The directory is static and shared by all tests, so each test writes its sources
 * under file names of its own.
 */
package com.ibm.damia.compiler.parse;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.compiler.MFlow;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ParseFeedsTest
{
    @TempDir
    static Path dir;

    /**
     * Three entries with categories x, y, x and ranks 2, 3, 10. Filtering on term x keeps a and c,
     * and a descending rank sort puts c before a only if ranks compare as numbers, since as
     * strings "2" sorts above "10".
     */
    static final String ATOM = "<feed xmlns='http://www.w3.org/2005/Atom'><title>src</title>"
        + "<entry><title>a</title><category term='x'/><rank>2</rank></entry>"
        + "<entry><title>b</title><category term='y'/><rank>3</rank></entry>"
        + "<entry><title>c</title><category term='x'/><rank>10</rank></entry></feed>";

    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /**
     * Overwrites any file of the same name and returns its file: URI, which the flows use as an
     * import URL.
     */
    static String file(String name, String content) throws Exception
    {
        Path p = dir.resolve(name);
        Files.writeString(p, content);
        return p.toUri().toString();
    }

    /** An IMPORT-FEED named alias, giving its entries in alias + "v" */
    static String importFeed(String alias, String url, String path)
    {
        // CDATA lets characters such as & and $ in the URL or path stand unescaped; a null path
        // leaves out the PATH element.
        return "<IMPORT-FEED ALIAS='" + alias + "' OUTVAR='" + alias + "v'><URL><![CDATA[" + url + "]]></URL>"
            + (path == null ? "" : "<PATH><![CDATA[" + path + "]]></PATH>") + "</IMPORT-FEED>";
    }

    static String flow(String ops)
    {
        // Declares the prefixes a for Atom and rdf for RDF so that conditions and keys can name
        // a:category, a:rank and @rdf:about.
        return "<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
            + "<NAMESPACES><NAMESPACE PREFIX='a' URI='http://www.w3.org/2005/Atom'/><NAMESPACE PREFIX='rdf' URI='" + RDF + "'/>"
            + "</NAMESPACES>" + ops + "</MASHUP>";
    }

    /** Compiles the flow with MFlow and runs it */
    static MashupWorkUnit run(String ops) throws Exception
    {
        return run(MFlow.parseMFlow(flow(ops)).getRuntimeInstance());
    }

    static MashupWorkUnit run(MashupWorkUnit wu)
    {
        wu.run();
        // Only a fatal error fails here; callers check getNonFatalErrors themselves, as the
        // augment test does.
        if (wu.hasFatalError())
            throw new AssertionError(wu.getFatalError());
        return wu;
    }

    static Element result(MashupWorkUnit wu) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI and getLocalName return null, so the Atom
        // assertions depend on this setting.
        f.setNamespaceAware(true);
        String xml = wu.getXMLOutput(0);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
            .getDocumentElement();
    }

    /** The text of each element of that local name under ele, in document order */
    static List<String> texts(Element ele, String name)
    {
        List<String> l = new ArrayList<String>();
        // The wildcard matches any namespace and the search covers all descendants, so on a
        // published Atom feed "title" yields the feed title followed by each entry title.
        NodeList nl = ele.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nl.getLength(); i++)
            l.add(nl.item(i).getTextContent());
        return l;
    }

    /** For each entry of the result, the texts of the named fields joined by "/" */
    static List<String> entries(Element root, String... fields)
    {
        List<String> l = new ArrayList<String>();
        NodeList nl = root.getElementsByTagNameNS("*", "entry");
        for (int i = 0; i < nl.getLength(); i++) {
            List<String> values = new ArrayList<String>();
            for (String field : fields)
                values.add(String.join("", texts((Element) nl.item(i), field)));
            l.add(String.join("/", values));
        }
        // Sorting makes the comparison independent of the order entries are emitted in; "c/TEN"
        // sorts before "c/ten" because upper case comes first.
        return l.stream().sorted().collect(Collectors.toList());
    }

    @Test
    void importFilterSortPublishAtom() throws Exception
    {
        MashupWorkUnit wu = run(importFeed("$in", file("atom.xml", ATOM), null)
            + "<FILTER-FEED ALIAS='$f' INOP='$in' INVAR='$inv' OUTVAR='$fv'>"
            + "<CONDITION><![CDATA[/mhub:entry/a:category/@term = 'x']]></CONDITION></FILTER-FEED>"
            + "<SORT-FEED ALIAS='$s' INOP='$f' INVAR='$fv' OUTVAR='$sv'>"
            + "<KEY DIRECTION='descending'><![CDATA[/mhub:entry/a:rank]]></KEY></SORT-FEED>"
            + "<PUBLISH-FEED ALIAS='$p' INOP='$s' INVAR='$sv' OUTVAR='$pv' MIME-TYPE='application/atom+xml'>"
            + "<TITLE><![CDATA[Top & x]]></TITLE><LINK><![CDATA[http://127.0.0.1/x]]></LINK></PUBLISH-FEED>");
        Element feed = result(wu);
        assertEquals("http://www.w3.org/2005/Atom", feed.getNamespaceURI());
        assertEquals("feed", feed.getLocalName());
        // The feed title comes first, then c with rank 10 and a with rank 2; b, of category y, is
        // filtered out.
        assertEquals(List.of("Top & x", "c", "a"), texts(feed, "title"));
        assertEquals(2, feed.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").getLength());
        assertEquals("http://127.0.0.1/x", ((Element) feed.getElementsByTagNameNS("*", "link").item(0)).getAttribute("href"));
        assertEquals("application/atom+xml", wu.getMimeType());
    }

    @Test
    void conditionComparingWithUrlFindsTheEntry() throws Exception
    {
        // RSS items carry no namespace, so the condition names link without a prefix and compares
        // it with the whole URL string; only the first item matches.
        String rss = file("papers.xml", "<rss><channel><item><title>p</title><link>http://example.org/papers/proofs</link></item>"
            + "<item><title>l</title><link>http://example.org/papers/lemmas</link></item></channel></rss>");
        assertEquals(List.of("p"), texts(result(run(importFeed("$in", rss, null) + "<FILTER-FEED ALIAS='$f' INOP='$in' INVAR='$inv' "
            + "OUTVAR='$fv'><CONDITION><![CDATA[/mhub:entry/link = 'http://example.org/papers/proofs']]></CONDITION></FILTER-FEED>")),
            "title"));
    }

    @Test
    void rss1EntriesKeepTheNamespaceOfTheirAttributes() throws Exception
    {
        // The condition resolves @rdf:about through the rdf prefix declared in flow, although the
        // items themselves are in the RSS 1.0 default namespace; only urn:l passes.
        String rss1 = file("papers1.xml", "<rdf:RDF xmlns:rdf='" + RDF + "' xmlns='http://purl.org/rss/1.0/'>"
            + "<item rdf:about='urn:p'><title>p</title></item><item rdf:about='urn:l'><title>l</title></item></rdf:RDF>");
        assertEquals(List.of("l"), texts(result(run(importFeed("$in", rss1, null) + "<FILTER-FEED ALIAS='$f' INOP='$in' "
            + "INVAR='$inv' OUTVAR='$fv'><CONDITION><![CDATA[/mhub:entry/@rdf:about = 'urn:l']]></CONDITION></FILTER-FEED>")),
            "title"));
    }

    @Test
    void feedFormatPreviewShowsTheEntries() throws Exception
    {
        // The map picks the operator $in and its sequence $inv for preview, and the flag below
        // asks for feed format.
        MashupWorkUnit wu = MFlow.parseMFlow(flow(importFeed("$in", file("atom4.xml", ATOM), null)),
                                             Map.of("op", "$in", "seq", "$inv"), null).getRuntimeInstance();
        wu.setPreviewFeedFormat(true);
        Element data = (Element) result(run(wu)).getElementsByTagName("mhub-data").item(0);
        // The three entry titles appear in source order, but not the feed title src that the file
        // also holds.
        assertEquals(List.of("a", "b", "c"), texts(data, "title"));
    }

    @Test
    void groupAndPublishRss() throws Exception
    {
        String rss = "<rss version='2.0'><channel><title>t</title>"
            + "<item><title>a</title><category>x</category></item><item><title>b</title><category>y</category></item>"
            + "<item><title>c</title><category>x</category></item></channel></rss>";
        // Groups the RSS items by category text and nests each title: x collects a and c, y
        // collects b.
        String group = importFeed("$in", file("rss.xml", rss), null)
            + "<GROUP-FEED ALIAS='$g' INOP='$in' INVAR='$inv' OUTVAR='$gv'><GROUP><![CDATA[/mhub:entry/category/text()]]></GROUP>"
            + "<NEST><![CDATA[/mhub:entry/title/text()]]></NEST></GROUP-FEED>";
        assertEquals(List.of("x/ac", "y/b"), entries(result(run(group)), "groupval", "nestval"));

        // Without NEST the group holds the entries themselves, here published as RSS items.
        Element feed = result(run(group.replaceAll("<NEST>.*</NEST>", "")
            + "<PUBLISH-FEED ALIAS='$p' INOP='$g' INVAR='$gv' OUTVAR='$pv' FORMAT='rss'><TITLE><![CDATA[T]]></TITLE></PUBLISH-FEED>"));
        assertEquals("rss", feed.getTagName());
        NodeList items = feed.getElementsByTagName("item");
        assertEquals(2, items.getLength());
        for (int i = 0; i < 2; i++) {
            Element item = (Element) items.item(i);
            String category = texts(item, "groupval").get(0);
            // The x group holds entries a and c, the y group holds only b.
            assertEquals(category.equals("x") ? 2 : 1, item.getElementsByTagNameNS("*", "entry").getLength());
        }
    }

    @Test
    void mergeInnerAndLeftOuter() throws Exception
    {
        String quotes = file("quotes.xml", "<quotes><q><r>2</r><v>two</v></q><q><r>10</r><v>ten</v></q>"
                             + "<q><r>10</r><v>TEN</v></q></quotes>");
        // PATH /quotes/q makes each q element an entry. The merge binds each outer entry's rank to
        // $rank and joins inner entries whose r equals it, matching r values 2, 10, 10 against
        // ranks 2, 3, 10.
        String flow = importFeed("$in", file("atom2.xml", ATOM), null) + importFeed("$q", quotes, "/quotes/q")
            + "<MERGE-FEEDS ALIAS='$m' OUTVAR='$mv' OUTER='$in' OUTER-INVAR='$inv' INNER='$q' INNER-INVAR='$qv' TYPE='%s'>"
            + "<BINDEXP OUTVAR='$rank'><![CDATA[/mhub:entry/a:rank]]></BINDEXP>"
            + "<CONDITION><![CDATA[/mhub:entry/r = $rank]]></CONDITION></MERGE-FEEDS>";
        // The inner merge drops b, whose rank 3 has no match, and pairs c with both records of r
        // 10.
        assertEquals(List.of("a/two", "c/TEN", "c/ten"), entries(result(run(String.format(flow, "INNER"))), "title", "v"));
        // The left outer merge also keeps b, with no v.
        assertEquals(List.of("a/two", "b/", "c/TEN", "c/ten"), entries(result(run(String.format(flow, "LEFTOUTER"))), "title", "v"));
    }

    @Test
    void augmentBindsEntryValuesIntoUrl() throws Exception
    {
        file("acme.xml", "<quote><price>1</price></quote>");
        file("zeta.xml", "<quote><price>2</price></quote>");
        String syms = file("syms.xml", "<rss><channel><item><sym>acme</sym></item><item><sym>none</sym></item>"
                           + "<item><sym>zeta</sym></item></channel></rss>");
        // The inner URL ends in $sym.xml, filled per outer entry from the BINDEXP, so acme fetches
        // acme.xml; no none.xml exists, so that fetch fails.
        String flow = importFeed("$in", syms, null) + importFeed("$p", dir.toUri() + "$sym.xml", "/quote")
            + "<AUGMENT-FEEDS ALIAS='$a' OUTVAR='$av' OUTER='$in' OUTER-INVAR='$inv' INNER='$p' INNER-INVAR='$pv' %s>"
            + "<BINDEXP OUTVAR='$sym'><![CDATA[/mhub:entry/sym/text()]]></BINDEXP></AUGMENT-FEEDS>";
        // Without a threshold the failure only leaves none without a price, and zeta is still
        // augmented with price 2.
        MashupWorkUnit wu = run(String.format(flow, ""));
        assertEquals(List.of("acme/1", "none/", "zeta/2"), entries(result(wu), "sym", "price"));

        // The failed import of "none" stops the augmentation before "zeta".
        wu = run(String.format(flow, "ABORT-THRESHOLD='1'"));
        assertEquals(List.of("acme/1", "none/"), entries(result(wu), "sym", "price"));
        assertTrue(wu.getNonFatalErrors().stream().anyMatch(e -> e.getMsgKey().equals("CDHEN5070I.fuse.abort")));
    }

    @Test
    void errorsAreReported() throws Exception
    {
        String url = file("atom3.xml", ATOM);
        // A merge with no condition and two publishes whose MIME types are rejected, one shaped
        // like a header line and one holding a carriage return, must all be reported in one
        // DamiaException.
        DamiaException de = assertThrows(DamiaException.class, () -> run(importFeed("$in", url, null)
            + "<MERGE-FEEDS ALIAS='$m' OUTVAR='$mv' OUTER='$in' OUTER-INVAR='$inv' INNER='$in' INNER-INVAR='$inv'/>"
            + "<AUGMENT-FEEDS ALIAS='$a' OUTVAR='$av' OUTER='$in' OUTER-INVAR='$inv' INNER='$in' INNER-INVAR='$inv'/>"
            + "<PUBLISH-FEED ALIAS='$p' INOP='$a' INVAR='$av' OUTVAR='$pv' MIME-TYPE='Content-Type: text/xml'/>"
            + "<PUBLISH-FEED ALIAS='$q' INOP='$a' INVAR='$av' OUTVAR='$qv' MIME-TYPE='text/xml&#13;Refresh: 1'/>"));
        List<String> keys = de.getCompileErrors().stream().map(CompileError::getMsgKey).collect(Collectors.toList());
        assertTrue(keys.containsAll(List.of("CDHEN5030E.merge.nocond", "CDHEN5060E.publish.mimetype")), keys.toString());
        // Exactly two mimetype errors, one per PUBLISH-FEED; other keys may also appear, since
        // only containsAll is checked above.
        assertEquals(2, Collections.frequency(keys, "CDHEN5060E.publish.mimetype"), keys.toString());
    }
}
