/*
 * Runs text annotators end to end. Rule files packed into a ZIP are added through a work unit and
 * listed by name, then run by the ANNOTATE expression function, both inside a compiled flow and
 * through a direct function call. One static work unit is shared by all tests, and its annotator
 * data source points at a JUnit temporary directory. Annotators added by one test therefore stay
 * on disk for the others. Errors are checked by message id through assertKey, and zip builds
 * archives in memory from alternating entry names and rule text.
 */
package com.ibm.damia.runtime.operators.expr;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.MFlow;
import com.ibm.damia.runtime.MashupWorkUnitImpl;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.DomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Annotators through the work unit (add, list, data source settings) and the ANNOTATE function in a flow. */
class AnnotateTest {
    /**
     * Static, so one directory serves every test of the class and the annotators written there
     * persist between tests.
     */
    @TempDir
    static File workArea;
    private static final MashupWorkUnitImpl wu = new MashupWorkUnitImpl();

    @BeforeEach
    void enable() {
        // Before each test the source is reset to the work area, enabled, because
        // nodeArgumentAndErrors leaves it pointing at a missing directory, at null, or disabled.
        wu.setAnnotatorDataSource(() -> workArea, true);
    }

    @Test
    void addListAndAnnotateInAFlow() throws Exception {
        MashupWorkUnit flow = MFlow.parseMFlow("<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
                + "<EXPRESSION ALIAS='$x'><EXPR><OUTPUT><LITERAL><![CDATA[$a]]></LITERAL><ANNOTATE><LITERAL><![CDATA[people]]></LITERAL>"
                + "<LITERAL><![CDATA[Hello Ann, meet Bob 42]]></LITERAL></ANNOTATE></OUTPUT></EXPR></EXPRESSION></MASHUP>").getRuntimeInstance();
        flow.addAnnotators(zip("rules/people.aql", "Person = \\b(Ann|Bob)\\b\n\nGreeting = [Hh]ello", "numbers.txt", "Number = \\d+"), null, null);
        assertTrue(Arrays.asList(flow.getAnnotatorNames()).containsAll(List.of("people", "numbers")));
        flow.run();
        // In "Hello Ann, meet Bob 42" the offsets are begin-inclusive and end-exclusive: Hello
        // 0–5, Ann 6–9, Bob 16–19. Only "people" runs, so 42 gets no annotation. The second
        // argument prints the whole output when the check fails.
        assertTrue(flow.getXMLOutput(50).contains("<annotation begin=\"0\" end=\"5\" type=\"Greeting\">Hello</annotation>"
                + "<annotation begin=\"6\" end=\"9\" type=\"Person\">Ann</annotation>"
                + "<annotation begin=\"16\" end=\"19\" type=\"Person\">Bob</annotation></mhub:root>"), flow.getXMLOutput(50));
    }

    @Test
    void nodeArgumentAndErrors() throws Exception {
        wu.addAnnotators(zip("names.rules", "Person = Ann", "numbers.rules", "Number = \\d+"), null, null);
        // The annotator reads the node's text, "room 12 and 7", across the b element: "12" spans
        // 5–7 and "7" spans 12–13.
        assertEquals("[Number 5 7 12, Number 12 13 7]",
                annotate("numbers", new DamiaItem(DomUtils.stringToDom("<p>room <b>12</b> and 7</p>"))));

        DamiaItem text = new DamiaItem(new DamiaString("Ann"));
        // An unknown annotator name fails with 4500, and an empty text sequence with 4530.
        assertKey("CDHEN4500E", () -> annotate("nobody", text));
        assertKey("CDHEN4530E", () -> annotate("names", null));
        // one invalid annotator: none of the ZIP is stored
        assertKey("CDHEN4510E", () -> wu.addAnnotators(zip("good.rules", "A = a", "bad.rules", "Person = (Ann"), null, null));
        // Although good.rules is valid, the failure of bad.rules keeps "good" out of the list.
        assertFalse(Arrays.asList(wu.getAnnotatorNames()).contains("good"));
        assertKey("CDHEN4510E", () -> wu.addAnnotators("not a zip".getBytes(), null, null));
        // rules spoilt in the work area fail in the engine
        Files.write(new File(workArea, "spoilt.rules").toPath(), "no rule here".getBytes());
        // The file is written straight into the work area without validation, so the error appears
        // only when the engine runs it.
        assertKey("CDHEN4520E", () -> annotate("spoilt", text));

        // A source directory that does not exist gives 4550 and no source at all gives 4540. An
        // existing but disabled source lets listing pass, but ANNOTATE fails with 4560.
        wu.setAnnotatorDataSource(() -> new File(workArea, "missing"), true);
        assertKey("CDHEN4550E", wu::getAnnotatorNames);
        wu.setAnnotatorDataSource(null, true);
        assertKey("CDHEN4540E", wu::getAnnotatorNames);
        wu.setAnnotatorDataSource(() -> workArea, false);
        assertKey("CDHEN4560E", () -> annotate("names", text));
    }

    /**
     * Invokes ANNOTATE as an EXPR would. The context has an empty tuple, no bound sequences and
     * the shared work unit, and the parameters are the annotator name and the text. A null input
     * becomes an empty sequence. Each result is rendered as "type begin end text".
     */
    private static String annotate(String annotator, DamiaItem input) throws DamiaException {
        FunctionContext ctx = new FunctionContext();
        ctx.setFunctionContext(new DamiaTuple(), new HashMap<String, DamiaSequence>(), wu);
        DamiaSequence[] parms = { DamiaSequence.createSequence("$n", annotator),
                input == null ? DamiaSequence.createEmptySequence("$t") : DamiaSequence.createSequence("$t", input) };
        List<String> found = new ArrayList<String>();
        for (DamiaItem item : DamiaFuncFactory.getFunctionByName("ANNOTATE").invoke(ctx, "$a", parms)) {
            // Each result item holds an annotation element whose attributes give type and offsets.
            Element e = (Element) item.getNodeFromItem();
            found.add(e.getAttribute("type") + " " + e.getAttribute("begin") + " " + e.getAttribute("end") + " " + e.getTextContent());
        }
        return found.toString();
    }

    private static void assertKey(String id, Executable call) {
        // Compares only the message id, such as "CDHEN4500E", not the full key.
        assertEquals(id, assertThrows(DamiaException.class, call).getMsgId());
    }

    /**
     * Arguments alternate an entry name and its rule text, so an even count is expected.
     */
    private static byte[] zip(String... namesAndRules) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the archive's central directory; without it, toByteArray would
        // return an incomplete ZIP.
        try (ZipOutputStream zout = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndRules.length; i += 2) {
                zout.putNextEntry(new ZipEntry(namesAndRules[i]));
                zout.write(namesAndRules[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }
}
