package com.ibm.damia.runtime.datamodel;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Cast and comparison rules of the atomic types. */
class DataModelTest {

    private static String key(Executable e) {
        return assertThrows(DamiaException.class, e).getMsgKey();
    }

    @Test
    void numbersCompareAfterPromotion() throws Exception {
        assertEquals(0, new DamiaInteger(2).compareTo(new DamiaDecimal(new BigDecimal("2.00"))));
        assertTrue(new DamiaDecimal(new BigDecimal("2.5")).compareTo(new DamiaDouble(2.4)) > 0);
        // decimal 0.1 against float 0.1 is compared as a float, so they are equal
        assertEquals(0, new DamiaFloat(0.1f).compareTo(new DamiaDecimal(new BigDecimal("0.1"))));
        // an untyped number takes the narrowest type its text fits
        assertTrue(DamiaNumeric.Cast(new DamiaUntypedAtomic(" 5 ")) instanceof DamiaInteger);
        assertEquals("2.5", DamiaNumeric.Cast(new DamiaUntypedAtomic("2.50")).toString());
        assertEquals("1000", DamiaNumeric.Cast(new DamiaUntypedAtomic("1e3")).toString());
        assertEquals("INF", DamiaDouble.Cast(new DamiaString("INF")).toString());
        assertEquals("-3", DamiaInteger.Cast(new DamiaDouble(-3.9)).toString());
    }

    @Test
    void untypedComparesAsNumberWithNumbersAndAsStringWithStrings() throws Exception {
        DamiaUntypedAtomic ten = new DamiaUntypedAtomic("10");
        assertTrue(ten.compareTo(new DamiaInteger(5)) > 0);
        assertTrue(new DamiaInteger(5).compareTo(ten) < 0);
        assertTrue(ten.compareTo(new DamiaString("5")) < 0);
        assertTrue(new DamiaString("5").compareTo(ten) > 0);
        assertEquals(0, new DamiaUntypedAtomic("true").compareTo(DamiaBoolean.TRUE));
        assertEquals(0, new DamiaString("P1D").compareTo(new DamiaDuration("PT24H")));
    }

    @Test
    void uncomparablePairsAndBadNumberText() {
        String uncomparable = "CDHEN2070E.expression.types_uncomparable";
        assertEquals(uncomparable, key(() -> new DamiaString("5").compareTo(new DamiaInteger(5))));
        assertEquals(uncomparable, key(() -> new DamiaInteger(5).compareTo(new DamiaString("5"))));
        assertEquals(uncomparable, key(() -> new DamiaDouble(1).compareTo(DamiaBoolean.TRUE)));
        // a failed cast is not an uncomparable pair: the comparison functions count it as false
        assertEquals("CDHEN3070E.numeric.bad_number_format",
                     key(() -> new DamiaUntypedAtomic("n/a").compareTo(new DamiaInteger(5))));
        assertEquals("CDHEN3065E.integer.bad_number_format", key(() -> DamiaInteger.Cast(new DamiaString("1.5"))));
        assertEquals("CDHEN3050E.decimal.bad_number_format", key(() -> DamiaDecimal.Cast(new DamiaUntypedAtomic("1e3"))));
        assertEquals("CDHEN3060E.float.bad_number_format", key(() -> DamiaFloat.Cast(new DamiaString("Infinity"))));
        assertEquals("CDHEN3055E.double.bad_number_format", key(() -> DamiaDouble.Cast(new DamiaString("0x10"))));
        assertEquals("CDHEN3006E.integer.castnonnumber",
                     key(() -> DamiaInteger.Cast(new DamiaDuration("P1D"))));
    }
}
