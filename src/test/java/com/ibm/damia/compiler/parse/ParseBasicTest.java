package com.ibm.damia.compiler.parse;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.compiler.MFlow;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseBasicTest
{
    @TempDir
    static Path dir;
    static String list;

    @BeforeAll
    static void data() throws Exception
    {
        list = file("list.xml", "<list><item cat='a' ref='p.xml'>1</item><item cat='b' ref='q.xml'>2</item>"
                                + "<item cat='a' ref='none.xml'>3</item></list>");
        file("p.xml", "<p>P</p>");
        file("q.xml", "<q>Q</q>");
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
        return "<IMPORT ALIAS='" + alias + "' OUTVAR='" + alias + "' TYPE='URL' FRESHNESS='0'><URL><![CDATA["
               + url + "]]></URL>";
    }

    static final String ITEMS = "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$items'><![CDATA[/list/item]]></EXTRACT>"
        + "<ITERATE ALIAS='$it' INOP='$ex' INVAR='$items' OUTVAR='$item'/>";

    /** Compiles the flow with MFlow and runs it, with the given input values. */
    static String run(String ops, Map<String, String> nvps) throws Exception
    {
        MashupWorkUnit wu = MFlow.parseMFlow(flow(ops)).getRuntimeInstance();
        wu.setInvocationNVPs(nvps);
        wu.run();
        if (wu.hasFatalError())
            throw new AssertionError(wu.getFatalError());
        return wu.getXMLOutput(50);
    }

    static String errors(String ops)
    {
        DamiaException de = assertThrows(DamiaException.class, () -> MFlow.parseMFlow(flow(ops)));
        return de.getCompileErrors().stream().map(CompileError::getMsgKey).collect(Collectors.joining(" "));
    }

    @Test
    void iterateGivesOneConstructPerItem() throws Exception
    {
        String out = run(imp("$src", list) + "</IMPORT>" + ITEMS
            + "<CONSTRUCT ALIAS='$c' INOP='$it' OUTVAR='$e'><TEMPLATE><![CDATA[<e><v/></e>]]></TEMPLATE>"
            + "<REPLACE INVAR='$item'><![CDATA[/e/v]]></REPLACE></CONSTRUCT>"
            + "<GROUPBY ALIAS='$g' INOP='$c'><NEST INVAR='$e'/></GROUPBY>", Map.of());
        assertTrue(out.contains("<e><item cat=\"a\" ref=\"p.xml\">1</item></e><e><item cat=\"b\" ref=\"q.xml\">2</item></e>"
                                + "<e><item cat=\"a\" ref=\"none.xml\">3</item></e></mhub:root>"), out);
    }

    @Test
    void expressionOutputFeedsConstruct() throws Exception
    {
        String out = run(imp("$src", list) + "</IMPORT>"
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$cats'><![CDATA[/list/item/@cat]]></EXTRACT>"
            + "<EXPRESSION ALIAS='$x' INOP='$ex'><EXPR><OUTPUT><LITERAL><![CDATA[$s]]></LITERAL><STRING-JOIN>"
            + "<SEQUENCE>$cats</SEQUENCE><LITERAL><![CDATA[+]]></LITERAL></STRING-JOIN></OUTPUT></EXPR></EXPRESSION>"
            + "<CONSTRUCT ALIAS='$c' INOP='$x' OUTVAR='$e'><TEMPLATE><![CDATA[<e><s/></e>]]></TEMPLATE>"
            + "<REPLACE INVAR='$s'><![CDATA[/e/s]]></REPLACE></CONSTRUCT>", Map.of());
        assertEquals("<?xml version=\"1.0\"?><e>a+b+a</e>", out);
    }

    @Test
    void groupByNestsItemsPerGroupValue() throws Exception
    {
        String out = run(imp("$src", list) + "</IMPORT>" + ITEMS
            + "<EXTRACT ALIAS='$cx' INOP='$it' INVAR='$item' OUTVAR='$cat'><![CDATA[@cat]]></EXTRACT>"
            + "<GROUPBY ALIAS='$g1' INOP='$cx'><GROUP INVAR='$cat'/><NEST INVAR='$item'/></GROUPBY>"
            + "<CONSTRUCT ALIAS='$c' INOP='$g1' OUTVAR='$e'><TEMPLATE><![CDATA[<g><c/><v/></g>]]></TEMPLATE>"
            + "<REPLACE INVAR='$cat'><![CDATA[/g/c]]></REPLACE><REPLACE INVAR='$item'><![CDATA[/g/v]]></REPLACE></CONSTRUCT>"
            + "<GROUPBY ALIAS='$g' INOP='$c'><NEST INVAR='$e'/></GROUPBY>", Map.of());
        assertTrue(out.contains("<g cat=\"a\"><item cat=\"a\" ref=\"p.xml\">1</item><item cat=\"a\" ref=\"none.xml\">3</item></g>"), out);
        assertTrue(out.contains("<g cat=\"b\"><item cat=\"b\" ref=\"q.xml\">2</item></g>"), out);
    }

    @Test
    void fuseBindsOuterValuesIntoInnerImport() throws Exception
    {
        String out = run(imp("$src", list) + "</IMPORT>"
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$refs'><![CDATA[/list/item/@ref]]></EXTRACT>"
            + "<ITERATE ALIAS='$it' INOP='$ex' INVAR='$refs' OUTVAR='$ref'/>" + imp("$in", dir.toUri() + "$b") + "</IMPORT>"
            + "<FUSE ALIAS='$f' OUTER='$it' INNER='$in' JOIN-TYPE='1'><BIND INVAR='$ref' OUTVAR='$b'/></FUSE>"
            + "<GROUPBY ALIAS='$g' INOP='$f'><NEST INVAR='$in'/></GROUPBY>", Map.of());
        assertTrue(out.endsWith("<p>P</p><q>Q</q></mhub:root>"), out);
    }

    @Test
    void inputDefaultsAreOverriddenAndNamespacesMapped() throws Exception
    {
        file("ns.xml", "<x:l xmlns:x='urn:x'><x:i>N</x:i></x:l>");
        String ops = "<NAMESPACES><NAMESPACE PREFIX='y' URI='urn:x'/></NAMESPACES>"
            + "<INPUT NAME='doc' DEFAULT='p.xml'/>" + imp("$src", dir.toUri() + "$doc") + "</IMPORT>"
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$v'><![CDATA[/p | /y:l/y:i]]></EXTRACT>";
        assertEquals("<?xml version=\"1.0\"?><p>P</p>", run(ops, Map.of()));
        assertTrue(run(ops, Map.of("doc", "ns.xml")).contains(">N</x:i>"));
    }

    @Test
    void importSendsHttpInfo() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ("<r m='" + ex.getRequestMethod() + "' k='" + ex.getRequestHeaders().getFirst("X-Key") + "'>"
                           + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</r>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String out = run("<INPUT NAME='city' DEFAULT='Paris'/><INPUT NAME='key' DEFAULT='k1'/>"
                + imp("$src", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                + "<HTTP METHOD='post' CONTENT-TYPE='application/x-www-form-urlencoded'><HEADER NAME='X-Key'><![CDATA[$key]]></HEADER>"
                + "<PARAM NAME='q'><![CDATA[$city]]></PARAM></HTTP></IMPORT>", Map.of("key", "s3"));
            assertEquals("<?xml version=\"1.0\"?><r k=\"s3\" m=\"POST\">q=Paris</r>", out);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void transformSubIterationReadsBoundVariable() throws Exception
    {
        // The repeating path makes an iteration context, whose chain starts with an Iterate2Node.
        String out = run(imp("$src", file("n.xml", "<list><item><t>x</t><t>y</t></item><item><t>z</t></item></list>"))
            + "</IMPORT><EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$items'><![CDATA[/list/item]]></EXTRACT>"
            + "<TRANSFORM-FEED ALIAS='$t' INOP='$ex' INVAR='$items' OUTVAR='$out'><TEMPLATE><![CDATA[<ts><t><v/></t></ts>]]></TEMPLATE>"
            + "<BINDEXP OUTVAR='$tv'><![CDATA[/mhub:entry/t/text()]]></BINDEXP>"
            + "<LOCALLY-REPEATING-PATH><![CDATA[/mhub:entry/t]]></LOCALLY-REPEATING-PATH>"
            + "<REPLACE INVAR='$tv'><![CDATA[/ts/t/v]]></REPLACE></TRANSFORM-FEED>", Map.of());
        assertTrue(out.endsWith("<ts><t>x</t><t>y</t></ts><ts><t>z</t></ts></mhub:root>"), out);
    }

    @Test
    void compileErrorsAreReportedTogether()
    {
        String keys = errors(imp("$src", list) + "</IMPORT>" + imp("$src", list) + "</IMPORT>"
            + "<EXTRACT ALIAS='$e' INVAR='$src' OUTVAR='$v'><![CDATA[/list]]></EXTRACT>"
            + "<FUSE ALIAS='$f' OUTER='$src' INNER='$e' ABORT-THRESHOLD='many'/>");
        assertEquals("CDHEN0720E.compile.nodeexists CDHEN5071E.invalid.abort CDHEN0580E.compile.inputmissing", keys);
        assertEquals("CDHEN0710E.compile.badplan", errors(
            "<ITERATE ALIAS='$a' INOP='$b' INVAR='$v' OUTVAR='$w'/><ITERATE ALIAS='$b' INOP='$a' INVAR='$w' OUTVAR='$v'/>"));
    }
}
