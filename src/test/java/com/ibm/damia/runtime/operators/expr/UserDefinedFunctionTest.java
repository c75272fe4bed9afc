/*
 * Calls user-defined functions from the EXPR of compiled flows. setUp points a static work unit at
 * the shared test package source and loads its package list once. It then writes and adds a
 * package with id "flow-id", and writes a small XML document. run builds a mashup that imports the
 * document, extracts /p/q into $q and computes three function calls in one EXPRESSION. It places
 * the three results into a template and returns the XML output. Tests compare the tail of that
 * output, show that a jar replaced between runs changes the result, and check the keys for unknown
 * packages and functions.
 */
package com.ibm.damia.runtime.operators.expr;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.compiler.MFlow;
import com.ibm.damia.runtime.MashupWorkUnitImpl;
import com.ibm.damia.udf.UdfTestPackages;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** UDF calls from an EXPR of a compiled flow, with the package added through the work unit. */
class UserDefinedFunctionTest {
    /**
     * The file URL of doc.xml, which the IMPORT in run reads.
     */
    private static String src;
    /**
     * The work unit used for package administration; the flows parsed in run are separate work
     * units but still find packages added through it.
     */
    private static MashupWorkUnit wu;

    @BeforeAll
    static void setUp() throws Exception {
        wu = new MashupWorkUnitImpl();
        wu.setUdfDataStore(UdfTestPackages.SOURCE);
        // the manager reads every package of the source on first use: do that before writing any
        wu.getUdfPkgDefinitions();
        // The last argument is the version the package's jar reports, which appears as "v1" in
        // greet's result.
        UdfTestPackages.writePackage("flowpkg", UdfTestPackages.udfXml("flow-id"), "v1");
        wu.perfomUdfPkgAdminAction("add", "flowpkg");
        File doc = new File(UdfTestPackages.ROOT, "doc.xml");
        Files.writeString(doc.toPath(), "<p><q/></p>");
        src = doc.toURI().toString();
    }

    /**
     * udfname is the function id and pkgname the package id: here "flow-id", not the file name
     * "flowpkg".
     */
    private static String udf(String id, String pkg, String args) {
        return "<UDF udfname='" + id + "' pkgname='" + pkg + "'>" + args + "</UDF>";
    }

    private static String lit(String s) {
        return "<LITERAL><![CDATA[" + s + "]]></LITERAL>";
    }

    /** Runs a flow whose EXPRESSION outputs $g, $n, $s (over $q = the node /p/q) into <e><g/>|<n/>|<s/></e>. */
    private static String run(String g, String n, String s) throws Exception {
        // The CONSTRUCT replaces /e/g, /e/n and /e/s with the three outputs, so the document ends
        // in <e>g|n|s</e>.
        MashupWorkUnit run = MFlow.parseMFlow("<MASHUP><METADATA><FLOW-SCHEMA-VERSION>2.0</FLOW-SCHEMA-VERSION></METADATA>"
            + "<IMPORT ALIAS='$src' OUTVAR='$src' TYPE='URL' FRESHNESS='0'><URL><![CDATA[" + src + "]]></URL></IMPORT>"
            + "<EXTRACT ALIAS='$ex' INOP='$src' INVAR='$src' OUTVAR='$q'><![CDATA[/p/q]]></EXTRACT>"
            + "<EXPRESSION ALIAS='$x' INOP='$ex'><EXPR><OUTPUT>" + lit("$g") + g + "</OUTPUT><OUTPUT>" + lit("$n") + n
            + "</OUTPUT><OUTPUT>" + lit("$s") + s + "</OUTPUT></EXPR></EXPRESSION>"
            + "<CONSTRUCT ALIAS='$c' INOP='$x' OUTVAR='$e'><TEMPLATE><![CDATA[<e><g/>|<n/>|<s/></e>]]></TEMPLATE>"
            + "<REPLACE INVAR='$g'><![CDATA[/e/g]]></REPLACE><REPLACE INVAR='$n'><![CDATA[/e/n]]></REPLACE>"
            + "<REPLACE INVAR='$s'><![CDATA[/e/s]]></REPLACE></CONSTRUCT></MASHUP>").getRuntimeInstance();
        run.run();
        if (run.hasFatalError())
            throw (Exception) run.getFatalError();
        return run.getXMLOutput(50);
    }

    @Test
    void callsScalarNodeAndVarargsFunctions() throws Exception {
        // greet("Bob", 2) gives "Hello Bob x2 v1", name($q) gives the node name "q", and the
        // variable-argument sum(1, 2, 3) gives 6.
        String out = run(udf("greet", "flow-id", lit("Bob") + lit("2")),
                         udf("name", "flow-id", "<SEQUENCE>$q</SEQUENCE>"),
                         udf("sum", "flow-id", lit("1") + lit("2") + lit("3")));
        assertTrue(out.endsWith("<e>Hello Bob x2 v1|q|6</e>"), out);
    }

    @Test
    void replacedPackageGivesNewBehaviour() throws Exception {
        // The package has its own name and id, so replacing its jar leaves flowpkg untouched for
        // the other tests.
        UdfTestPackages.writePackage("flowrep", UdfTestPackages.udfXml("rep-flow"), "v1");
        wu.perfomUdfPkgAdminAction("add", "flowrep");
        String greet = udf("greet", "rep-flow", lit("Ann") + lit("1")), sum = udf("sum", "rep-flow", lit("1"));
        assertTrue(run(greet, sum, sum).endsWith("<e>Hello Ann x1 v1|1|1</e>"));
        // the finished run released its instances, so StartReplace does not wait
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> wu.perfomUdfPkgAdminAction("StartReplace", "flowrep"));
        // The new jar is written between StartReplace and EndReplace, so the flow text that gave
        // v1 now gives v2.
        UdfTestPackages.writeJar(new File(UdfTestPackages.ROOT, "flowrep/lib/fns.jar"), "v2");
        wu.perfomUdfPkgAdminAction("EndReplace", "flowrep");
        assertTrue(run(greet, sum, sum).endsWith("<e>Hello Ann x1 v2|1|1</e>"));
    }

    @Test
    void unknownPackageOrFunction() {
        String ok = udf("sum", "flow-id", lit("1"));
        // The errors reach the test through run's rethrow of the flow's fatal error. An unknown
        // package id gives package_not_found, and an unknown function in a known package gives
        // definition_not_found.
        assertEquals("CDHEN4101E.udf.package_not_found",
            assertThrows(DamiaException.class, () -> run(udf("sum", "nopkg", lit("1")), ok, ok)).getMsgKey());
        assertEquals("CDHEN4102E.udf.definition_not_found",
            assertThrows(DamiaException.class, () -> run(udf("nosuch", "flow-id", lit("1")), ok, ok)).getMsgKey());
    }
}
