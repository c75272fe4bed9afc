/*
 * Checks two round-trip properties: stripslashes undoes addslashes for strings with quotes and
 * backslashes, and one TemplateBuilder reused on the same XML serializes to the same template both
 * times.
 */
package com.ibm.damia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FunctionUtilsTest {

    @Test
    void stripslashesUndoesAddslashes() {
        for (String s : new String[] { "a'b", "\\\"", "\\\\'", "c:\\x" })
            assertEquals(s, FunctionUtils.stripslashes(FunctionUtils.addslashes(s)));
    }

    @Test
    void aTemplateBuilderBuildsAgain() {
        TemplateBuilder builder = new TemplateBuilder();
        String first = DomUtils.DomToXMLString(builder.buildTemplate("<a><b>x</b><b>y</b></a>"), true);
        assertEquals(first, DomUtils.DomToXMLString(builder.buildTemplate("<a><b>x</b><b>y</b></a>"), true));
    }
}
