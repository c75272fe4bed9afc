/*
 * Starts a JDK HttpServer on a free loopback port before all tests; its handler records every
 * request in received, answers /status/N with status N and no body, marks .json paths as JSON and
 * otherwise returns the body set in bodies or a small element numbered by the request count. Tests
 * build IMPORT flows with imp and extract, run them with invocation values, then check output,
 * error keys and, through last, what reached the server. received and bodies are static and
 * shared, so earlier requests stay listed and assertions select them by path.
 */
package com.ibm.damia.extservice;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.MFlow;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IMPORT through DamiaContentRetriever against a local HTTP server and file: URLs.
 */
class DamiaContentRetrieverTest
{
    record Req(String method, String uri, Headers headers, String body) {}

    static HttpServer server;
    static String base;
    /**
     * Concurrent collections, because the handler writes on the server's thread while the tests
     * read.
     */
    static final List<Req> received = new CopyOnWriteArrayList<>();
    /** Body served for a path; a path not in the map is echoed as <r n="request count"/> */
    static final Map<String, String> bodies = new ConcurrentHashMap<>();

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system choose a free port, read back into base once bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Raw path and query keep percent escapes as sent; a request without a query records
            // "?null", which the prefix match in last tolerates.
            received.add(new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery(),
                                 ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/status/")) {
                // Cuts off the eight characters of "/status/" to read the code; -1 sends no body.
                ex.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
                ex.close();
                return;
            }
            if (path.endsWith(".json"))
                ex.getResponseHeaders().add("Content-Type", "application/json");
            // The size is read after the add, so the first request ever gets n='1'; since the
            // count spans all tests, assertions only match the pattern.
            byte[] b = bodies.getOrDefault(path, "<r n='" + received.size() + "'/>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    static String imp(String alias, String inop, String attrs, String url, String http)
    {
        // OUTVAR equals ALIAS, so a later operator reads this import with the alias as INVAR, as
        // extract does.
        return "<IMPORT ALIAS='" + alias + "' OUTVAR='" + alias + "' TYPE='URL' " + (inop == null ? "" : "INOP='" + inop + "' ")
            + attrs + "><URL><![CDATA[" + url + "]]></URL>" + http + "</IMPORT>";
    }

    static String extract(String inop, String path)
    {
        return "<EXTRACT ALIAS='$x' INOP='" + inop + "' INVAR='" + inop + "' OUTVAR='$v'><![CDATA[" + path + "]]></EXTRACT>";
    }

    static MashupWorkUnit run(String ops, Map<String, String> nvps) throws Exception
    {
        MashupWorkUnit wu = MFlow.parseMFlow("<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
                                             + ops + "</MASHUP>").getRuntimeInstance();
        // Invocation values replace INPUT defaults, so q becomes é&x rather than a b. A fatal
        // error is not thrown here; callers check it.
        wu.setInvocationNVPs(nvps);
        wu.run();
        return wu;
    }

    static Req last(String path)
    {
        // Keeps the latest request whose path starts with the prefix; orElseThrow fails the test
        // if none was recorded.
        return received.stream().filter(r -> r.uri().startsWith(path)).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void requestCarriesVariablesHeadersFormParamsAndPostData() throws Exception
    {
        MashupWorkUnit wu = run("<INPUT NAME='q' DEFAULT='a b'/><INPUT NAME='p' DEFAULT='x' SKIP-URL-ESCAPING='true'/>"
            + imp("$get", null, "FRESHNESS='0'", base + "/get?q=$q&p=$p", "")
            + imp("$form", "$get", "FRESHNESS='0'", base + "/form", "<HTTP METHOD='post' CONTENT-TYPE='application/x-www-form-urlencoded'>"
                  + "<HEADER NAME='X-K'><![CDATA[$q]]></HEADER><PARAM NAME='f'><![CDATA[$q]]></PARAM><PARAM NAME='f'><![CDATA[c]]></PARAM></HTTP>")
            + imp("$put", "$form", "FRESHNESS='0'", base + "/put", "<HTTP METHOD='PUT' CONTENT-TYPE='text/plain'><POSTDATA><![CDATA[$p]]></POSTDATA></HTTP>")
            + extract("$put", "/r"), Map.of("q", "é&x", "p", "a/b"));
        assertFalse(wu.hasFatalError(), () -> String.valueOf(wu.getFatalError()));
        assertTrue(wu.getXMLOutput(50).contains("<r n="), wu.getXMLOutput(50));
        Req get = last("/get"), form = last("/form"), put = last("/put");
        // q is percent-encoded as UTF-8 with & escaped, while p, marked SKIP-URL-ESCAPING, keeps
        // its slash.
        assertEquals("GET /get?q=%C3%A9%26x&p=a/b", get.method() + " " + get.uri());
        assertEquals("MashupHub/1.0", get.headers().getFirst("User-agent"));
        // Both PARAM elements named f are sent, in order, as the form body.
        assertEquals("POST f=%C3%A9%26x&f=c application/x-www-form-urlencoded", form.method() + " " + form.body() + " " + form.headers().getFirst("Content-Type"));
        assertEquals("=?ISO-8859-1?B?6SZ4?=", form.headers().getFirst("X-K")); // non-ASCII header values are RFC 2047 encoded
        assertEquals("PUT a/b text/plain", put.method() + " " + put.body() + " " + put.headers().getFirst("Content-Type"));
    }

    @Test
    void freshSourceIsFetchedOnceWithinItsLifetimeAndAfreshAfterRelease() throws Exception
    {
        // With FRESHNESS 2 a second run within two seconds returns the same numbered body; after
        // 2.1 seconds a new fetch returns another, giving exactly two requests.
        String flow = imp("$c", null, "FRESHNESS='2'", base + "/cached", "") + extract("$c", "/r");
        String first = run(flow, Map.of()).getXMLOutput(50);
        assertEquals(first, run(flow, Map.of()).getXMLOutput(50));
        Thread.sleep(2100);
        assertNotEquals(first, run(flow, Map.of()).getXMLOutput(50));
        assertEquals(2, received.stream().filter(r -> r.uri().startsWith("/cached")).count());

        // content that does not parse is released, so the source is fetched afresh within its lifetime
        bodies.put("/broken", "<r>");
        // A 60-second lifetime means only the release after the parse failure lets the next run
        // fetch the fixed body.
        flow = imp("$b", null, "FRESHNESS='60'", base + "/broken", "<HTTP><HEADER NAME='X-K'><![CDATA[v]]></HEADER></HTTP>") + extract("$b", "/r");
        assertEquals("CDHEN1380E.import.unableToParseData", run(flow, Map.of()).getNonFatalErrors().get(0).getMsgKey());
        bodies.put("/broken", "<r>fixed</r>");
        assertEquals("<?xml version=\"1.0\"?><r>fixed</r>", run(flow, Map.of()).getXMLOutput(50));
    }

    @Test
    void jsonSourcesAreTurnedIntoXml() throws Exception
    {
        bodies.put("/a.json", "{\"a\":{\"b\":[\"x\",\"y\"]}}");
        bodies.put("/sniffed", " [{\"n\":1},{\"n\":2}]"); // no content type: known by its first character
        // /json/a/b[2] picks y from the object and /json/item[2]/n picks 2 from the array, whose
        // elements become item.
        MashupWorkUnit wu = run(imp("$j", null, "FRESHNESS='0'", base + "/a.json", "")
            + imp("$s", "$j", "FRESHNESS='0'", base + "/sniffed", "")
            + "<EXTRACT ALIAS='$xb' INOP='$s' INVAR='$j' OUTVAR='$b'><![CDATA[/json/a/b[2]]]></EXTRACT>"
            + "<EXTRACT ALIAS='$xn' INOP='$xb' INVAR='$s' OUTVAR='$n'><![CDATA[/json/item[2]/n]]></EXTRACT>"
            + "<CONSTRUCT ALIAS='$c' INOP='$xn' OUTVAR='$e'><TEMPLATE><![CDATA[<e><b/><n/></e>]]></TEMPLATE>"
            + "<REPLACE INVAR='$b'><![CDATA[/e/b]]></REPLACE><REPLACE INVAR='$n'><![CDATA[/e/n]]></REPLACE></CONSTRUCT>", Map.of());
        assertEquals("<?xml version=\"1.0\"?><e><b>y</b><n>2</n></e>", wu.getXMLOutput(50));
    }

    @Test
    void xhtmlPagesParseWithTheirEntitiesOffline() throws Exception
    {
        // The paragraph uses entities defined by the XHTML DTDs; the page is written with both the
        // 1.0 Strict and the 1.1 doctype, and each must import without non-fatal errors.
        String page = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
            + "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>caf&eacute;&nbsp;&euro;&hellip;&amp;</p></body></html>";
        String strict = Files.writeString(dir.resolve("p.html"), page).toUri().toString();
        String v11 = Files.writeString(dir.resolve("p11.html"), page.replace("XHTML 1.0 Strict", "XHTML 1.1")
            .replace("xhtml1/DTD/xhtml1-strict.dtd", "xhtml11/DTD/xhtml11.dtd")).toUri().toString();
        for (String url : new String[] { strict, v11 }) {
            MashupWorkUnit wu = run("<NAMESPACES><NAMESPACE PREFIX='h' URI='http://www.w3.org/1999/xhtml'/></NAMESPACES>"
                + imp("$p", null, "FRESHNESS='0'", url, "") + extract("$p", "/h:html/h:body/h:p"), Map.of());
            assertFalse(wu.hasNonFatalError(), () -> url + " " + wu.getNonFatalErrors());
            // Named entities come back as characters while &amp; stays escaped.
            assertTrue(wu.getXMLOutput(50).contains(">caf\u00e9\u00a0\u20ac\u2026&amp;</p>"), wu.getXMLOutput(50));
        }
    }

    @Test
    void failuresGiveTheirKeysAndNonFatalOnesLeaveTheSourceEmpty() throws Exception
    {
        int closed;
        // Binding a port and closing the socket at once leaves a port expected to refuse
        // connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        String badCharset = "<HTTP METHOD='POST' CHARSET='no-such' CONTENT-TYPE='text/plain'><POSTDATA><![CDATA[d]]></POSTDATA></HTTP>";
        // "0x7f.1" is refused as a host name by the JDK itself, so no name server is asked
        String[][] cases = { { "http://0x7f.1/", "", "CDHEN1521E" }, { "http://127.0.0.1:" + closed + "/", "", "CDHEN1531E" },
                             { base + "/status/500", "", "CDHEN1531E" }, { base + "/status/405", "", "CDHEN1533E" },
                             { dir.toUri() + "none.xml", "", "CDHEN1530E" },
                             { base + "/status/401", "", "!CDHEN0603E" }, { base + "/cs", badCharset, "!CDHEN1532E" } };
        // A key starting with ! must be the fatal error's id; any other must begin the first
        // non-fatal message, which also names the URL.
        for (String[] c : cases) {
            MashupWorkUnit wu = run(imp("$ok", null, "FRESHNESS='0'", base + "/ok", "") + imp("$b", "$ok", "FRESHNESS='0'", c[0], c[1])
                + "<CONSTRUCT ALIAS='$c' INOP='$b' OUTVAR='$e'><TEMPLATE><![CDATA[<e><a/><b/></e>]]></TEMPLATE>"
                + "<REPLACE INVAR='$ok'><![CDATA[/e/a]]></REPLACE><REPLACE INVAR='$b'><![CDATA[/e/b]]></REPLACE></CONSTRUCT>", Map.of());
            if (c[2].startsWith("!")) {
                assertEquals(c[2].substring(1), ((DamiaException) wu.getFatalError()).getMsgId(), c[0]);
                // A fatal error leaves no output at all.
                assertNull(wu.getXMLOutput(50));
            } else {
                assertFalse(wu.hasFatalError(), c[0]);
                String msg = wu.getNonFatalErrors().get(0).getMessage();
                assertTrue(msg.startsWith(c[2] + ": ") && msg.contains(c[0]), msg);
                assertEquals(1, wu.getNonFatalImportCount());
                // The failed source is empty, so only the r element from $ok remains in e.
                assertTrue(wu.getXMLOutput(50).matches(".*<e><r n=\"\\d+\"/></e>"), wu.getXMLOutput(50));
            }
        }
    }
}
