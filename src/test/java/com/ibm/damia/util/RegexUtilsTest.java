/*
 * Tests the PHP-style regex helpers. preg_match_all returns one array per group, with group 0
 * first, each holding that group's text for every match, and null when nothing matches.
 * preg_replace applies pattern and replacement pairs in turn.
 */
package com.ibm.damia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegexUtilsTest {

    @Test
    void matchAllGivesGroupsInPatternOrder() {
        String[][] m = RegexUtils.preg_match_all("(\\{[^{$]*)?(\\$[a-z]+)", "{x $city} and $zip");
        assertEquals(3, m.length);
        assertArrayEquals(new String[] { "{x $city", "$zip" }, m[0]);
        assertArrayEquals(new String[] { "{x ", "" }, m[1]); // group 1 took no part in the second match
        assertArrayEquals(new String[] { "$city", "$zip" }, m[2]);
        assertNull(RegexUtils.preg_match_all("\\$[a-z]+", "no variables"));
    }

    @Test
    void replaceAppliesEachPairInTurnToAllMatches() {
        // First (a)(b) turns each ab into ba through $2$1, then the second pair rewrites each ba
        // to X, so each pair works on the previous pair's output.
        String r = RegexUtils.preg_replace(List.of("(a)(b)", "ba"), List.of("$2$1", "X"), "ab-ab");
        assertEquals("X-X", r);
        assertTrue(RegexUtils.preg_match("parent::", "a/parent::b"));
    }
}
