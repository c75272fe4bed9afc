/*
 * Checks the atomic value types of the data model: how numbers, untyped text, strings, booleans
 * and durations compare and cast, and which message key each failed cast or uncomparable pair
 * raises. It also covers how date-times compute ISO weeks, fractional seconds and RFC 2822 text
 * whatever the JVM default locale and zone are. Further tests check how a container item of
 * several nodes serializes, and how sequences fail to give a boolean or typed value. Each test
 * builds values directly and reads the result through toString, compareTo or the key of the thrown
 * exception. The zone test changes JVM-wide defaults and restores them in a finally block, so
 * later tests see the originals.
 */
package com.ibm.damia.runtime.datamodel;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.Serialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Cast and comparison rules of the atomic types; date-times, container items and sequence results. */
class DataModelTest {

    /**
     * Requires the call to throw the runtime's exception type and returns its message key, so
     * assertions compare stable keys instead of localized message text.
     */
    private static String key(Executable e) {
        return assertThrows(DamiaException.class, e).getMsgKey();
    }

    @Test
    void numbersCompareAfterPromotion() throws Exception {
        // Integer 2 against decimal 2.00 compares as 0: once both are numbers the trailing zeros
        // of the decimal carry no weight.
        assertEquals(0, new DamiaInteger(2).compareTo(new DamiaDecimal(new BigDecimal("2.00"))));
        assertTrue(new DamiaDecimal(new BigDecimal("2.5")).compareTo(new DamiaDouble(2.4)) > 0);
        // decimal 0.1 against float 0.1 is compared as a float, so they are equal
        assertEquals(0, new DamiaFloat(0.1f).compareTo(new DamiaDecimal(new BigDecimal("0.1"))));
        // an untyped number takes the narrowest type its text fits
        assertTrue(DamiaNumeric.Cast(new DamiaUntypedAtomic(" 5 ")) instanceof DamiaInteger);
        // The text has a fraction, so it cannot be an integer; the resulting value prints in
        // canonical form, dropping the trailing zero: "2.50" gives "2.5".
        assertEquals("2.5", DamiaNumeric.Cast(new DamiaUntypedAtomic("2.50")).toString());
        // Text with an exponent is accepted as a number, but its exponent form is not kept: "1e3"
        // prints as "1000".
        assertEquals("1000", DamiaNumeric.Cast(new DamiaUntypedAtomic("1e3")).toString());
        assertEquals("INF", DamiaDouble.Cast(new DamiaString("INF")).toString());
        // Casting a double to integer truncates toward zero, so -3.9 gives -3, not -4.
        assertEquals("-3", DamiaInteger.Cast(new DamiaDouble(-3.9)).toString());
    }

    @Test
    void untypedComparesAsNumberWithNumbersAndAsStringWithStrings() throws Exception {
        // The untyped "10" compares as the number 10 against 5 (greater), but as the text "10"
        // against the string "5" (less, since '1' sorts before '5'). Each result holds whichever
        // side the untyped value is on.
        DamiaUntypedAtomic ten = new DamiaUntypedAtomic("10");
        assertTrue(ten.compareTo(new DamiaInteger(5)) > 0);
        assertTrue(new DamiaInteger(5).compareTo(ten) < 0);
        assertTrue(ten.compareTo(new DamiaString("5")) < 0);
        assertTrue(new DamiaString("5").compareTo(ten) > 0);
        // Against a boolean, the untyped text "true" is cast to boolean and so equals TRUE.
        assertEquals(0, new DamiaUntypedAtomic("true").compareTo(DamiaBoolean.TRUE));
        // The string is read as a duration here, and one day equals 24 hours, so "P1D" against
        // "PT24H" compares as 0.
        assertEquals(0, new DamiaString("P1D").compareTo(new DamiaDuration("PT24H")));
    }

    @Test
    void uncomparablePairsAndBadNumberText() {
        // This key is raised for pairs with no common type: a string against an integer, in either
        // order, and a double against a boolean.
        String uncomparable = "CDHEN2070E.expression.types_uncomparable";
        assertEquals(uncomparable, key(() -> new DamiaString("5").compareTo(new DamiaInteger(5))));
        assertEquals(uncomparable, key(() -> new DamiaInteger(5).compareTo(new DamiaString("5"))));
        assertEquals(uncomparable, key(() -> new DamiaDouble(1).compareTo(DamiaBoolean.TRUE)));
        // a failed cast is not an uncomparable pair: the comparison functions count it as false
        assertEquals("CDHEN3070E.numeric.bad_number_format",
                     key(() -> new DamiaUntypedAtomic("n/a").compareTo(new DamiaInteger(5))));
        // Each bad number text gets its own key per target type: a fraction for integer, an
        // exponent for decimal, "Infinity" for float and hex notation for double.
        assertEquals("CDHEN3065E.integer.bad_number_format", key(() -> DamiaInteger.Cast(new DamiaString("1.5"))));
        assertEquals("CDHEN3050E.decimal.bad_number_format", key(() -> DamiaDecimal.Cast(new DamiaUntypedAtomic("1e3"))));
        assertEquals("CDHEN3060E.float.bad_number_format", key(() -> DamiaFloat.Cast(new DamiaString("Infinity"))));
        assertEquals("CDHEN3055E.double.bad_number_format", key(() -> DamiaDouble.Cast(new DamiaString("0x10"))));
        // A duration is not a number at all, so the cast fails with castnonnumber rather than a
        // format key.
        assertEquals("CDHEN3006E.integer.castnonnumber",
                     key(() -> DamiaInteger.Cast(new DamiaDuration("P1D"))));
    }

    @Test
    void dateTimeWeeksSecondsAndEmptyText() throws Exception {
        // 31 December 2008 lies in ISO week 1 of 2009
        DamiaDateTime d = new DamiaDateTime("2008-12-31");
        assertEquals(1, d.getWeek());
        // The week's year is 2009, not the calendar year 2008 of the date itself.
        assertEquals(2009, d.getYearForWeek());
        // the week of a Monday afternoon starts at midnight, as it does for the Wednesday after
        assertEquals(0, new DamiaDateTime("2010-01-25T13:41:32").getFirstDateTimeInWeek()
                .compareTo(new DamiaDateTime("2010-01-27T09:00").getFirstDateTimeInWeek()));
        // Seconds keep their milliseconds as a fraction: 32 s and 833 ms give "32.833".
        assertEquals("32.833", new DamiaDateTime("2010-01-26T13:41:32.833Z").getDetailedSeconds().toString());
        // Text that is blank after trimming raises the string-format key. Country-form parsing
        // ("US") of empty text raises the separate bad_format key.
        assertEquals("CDHEN3075E.datetime.bad_string_format", key(() -> new DamiaDateTime(" ")));
        assertEquals("CDHEN3076E.datetime.bad_format", key(() -> new DamiaDateTime("US", "")));
    }

    @Test
    void dateTimeKeepsItsZoneAndEnglishGregorianTextWhateverTheDefaults() throws Exception {
        // The defaults are saved so that the finally block can put them back; other tests in the
        // same JVM would otherwise run under UTC and a German or Thai locale.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Locale.setDefault(Locale.GERMANY);
            DamiaDateTime d = new DamiaDateTime("2010-01-26T13:41:32Z");
            // Under a German default locale the day and month names stay English, and the offset
            // is the value's own +0000.
            assertEquals("Tue, 26 Jan 2010 13:41:32 +0000", d.to2822String());
            // Parsing the RFC 2822 text back with the "RSS" format gives the same instant, so the
            // text round-trips.
            assertEquals(0, new DamiaDateTime("RSS", d.to2822String()).compareTo(d));
            // In Java, a Thai locale defaults to the Buddhist calendar, where the year number
            // differs. The year must still read 2010, so the Gregorian calendar is used.
            Locale.setDefault(Locale.forLanguageTag("th-TH"));
            assertEquals("2010", new DamiaDateTime("2010-01-26").getYear().toString());
            // a day after noon in New York is noon again, across the change to summer time
            GregorianCalendar noon = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
            // clear() zeroes the seconds and milliseconds the constructor took from the current
            // time, so that only the fields set next count.
            noon.clear();
            noon.set(2010, Calendar.MARCH, 13, 12, 0);
            GregorianCalendar next = new DamiaDuration("P1D").durationAdd(new DamiaDateTime(noon)).getGregorianCalendar();
            assertEquals(noon.getTimeZone(), next.getTimeZone());
            assertEquals(14, next.get(Calendar.DAY_OF_MONTH));
            // On 13 March 2010 at noon, 24 elapsed hours would give 13:00 on the 14th, because
            // that day is 23 hours long. Adding a day must instead give 12:00 on the 14th, in the
            // same zone.
            assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The defaults are restored even when an assertion above fails.
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void containerItemSerializesItsNodes() throws Exception {
        // The markup has no whitespace between elements, so the first and last children are
        // exactly the a and b elements.
        Element r = DomUtils.stringToDom("<r><a>1</a><b>2</b></r>").getDocumentElement();
        List<Node> nodes = new ArrayList<Node>(List.of(r.getFirstChild(), r.getLastChild()));
        // Several nodes serialize back to back in list order, with no wrapper element. The
        // overload taking a serializer, buffer and prefix map must give the same text.
        assertEquals("<a>1</a><b>2</b>", new DamiaItem(nodes).getSerializedValue());
        assertEquals("<a>1</a><b>2</b>", new DamiaItem(nodes).getSerializedValue(new Serialize(),
                new StringBuilder(), new HashMap<String, String>()));
    }

    @Test
    void failedAtomizeAndBooleanValueFailAgain() throws Exception {
        DamiaSequence two = new DamiaSequence("$s");
        two.addItem(new DamiaItem(new DamiaString("a")));
        two.addItem(new DamiaItem(new DamiaString("b")));
        DamiaSequence duration = DamiaSequence.createSequence("$d", new DamiaItem(new DamiaDuration("P1D")));
        for (DamiaSequence s : new DamiaSequence[] {two, duration}) {
            assertEquals("CDHEN0190E.typebooleanfail", key(s::effectiveBooleanValue));
            // The second call must fail with the same key: the first failure leaves nothing behind
            // that would let a later call succeed.
            assertEquals("CDHEN0190E.typebooleanfail", key(s::effectiveBooleanValue));
        }
        // a document node has no typed value
        DamiaSequence docs = DamiaSequence.createSequence("$x", "text");
        // A document node is appended after the text item, so atomize reaches it and fails.
        docs.addItem(new DamiaItem(DomUtils.stringToDom("<a/>")));
        assertEquals("CDHEN0031E.invaliddoctostring", key(docs::atomize));
        assertEquals("CDHEN0031E.invaliddoctostring", key(docs::atomize));
        docs.addItem(new DamiaItem(new DamiaString("more")));
    }
}
