package com.ibm.damia;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.extservice.DamiaExternalServiceException;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Message keys, ids and texts of the exceptions. */
class DamiaExceptionTest {

    @Test
    void messageIsFormattedFromKeyAndArguments() {
        DamiaException e = new DamiaException("CDHEN2065E.expression.requiresArgsExact", new String[] { "EQUAL", "2" });
        assertEquals("CDHEN2065E.expression.requiresArgsExact", e.getMsgKey());
        assertEquals("CDHEN2065E", e.getMsgId());
        assertEquals("CDHEN2065E: The function EQUAL requires exactly 2 arguments.", e.getMessage());

        // the cause's message is {0}; with an argument it is {1}
        DamiaException c = new DamiaException("CDHEN4112E.udf.pkg_xml_parse_fail", "pkg", new IOException("bad tag"));
        assertArrayEquals(new String[] { "pkg", "bad tag" }, c.getMsgArgs());
        assertTrue(c.getMessage().endsWith("package pkg could not be parsed: bad tag"), c.getMessage());
        assertEquals("bad tag", c.getCause().getMessage());
    }

    @Test
    void compileFailureKeepsItsErrors() {
        List<CompileError> errors = List.of(new CompileError(-1, "CDHEN1370E.import.typemissing", "$imp"));
        DamiaException e = new DamiaException("CDHEN0500E.compile.failed", errors, "1");
        assertEquals("CDHEN0500E: Compilation failed with 1 errors.", e.getMessage());
        assertEquals("CDHEN1370E: The import $imp has no type.", e.getCompileErrors().get(0).getMessage());
    }

    @Test
    void externalServiceErrors() {
        DamiaExternalServiceException text = new DamiaExternalServiceException("connection reset");
        assertFalse(text.isFatal());
        assertEquals("connection reset", text.getMessage());
        assertEquals("CDHEN4000E", text.getMsgId());
        DamiaExternalServiceException keyed = new DamiaExternalServiceException("CDHEN1520E.web.unkhost",
                new IOException("nohost"), "http://nohost/");
        assertFalse(keyed.isFatal());
        assertEquals("CDHEN1520E: The host of the URL http://nohost/ is unknown.", keyed.getMessage());
        assertTrue(new DamiaExternalServiceException("CDHEN0603E.web.unauthorize", "denied", true).isFatal());
    }
}
