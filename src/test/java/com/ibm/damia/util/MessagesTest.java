/*
 * Checks the message catalogue. Every dotted key constant in DamiaPropertiesKeys must resolve to
 * text starting with its id and a colon, arguments must fill the text in order, and an unknown or
 * null key must give the CDHEN0050E fallback.
 */
package com.ibm.damia.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaPropertiesKeys;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void everyKeyHasTextStartingWithItsId() throws Exception {
        for (Field f : DamiaPropertiesKeys.class.getFields()) {
            String key = (String) f.get(null);
            if (!key.contains("."))
                continue; // the bare id
            // The id is the part before the first dot, for example CDHEN1533E from
            // CDHEN1533E.web.badHttpMethod; the key itself is the assertion's failure message.
            String id = key.substring(0, key.indexOf('.'));
            assertTrue(Messages.getString(key, "a", "b", "c").startsWith(id + ": "), key);
        }
        assertEquals("CDHEN1533E: The HTTP method PUT is not allowed for the URL http://x/.",
                Messages.getString("CDHEN1533E.web.badHttpMethod", "PUT", "http://x/"));
    }

    @Test
    void unknownKeyGivesFallbackText() {
        assertEquals("CDHEN0050E: No message text was found for key CDHEN9999E.nokey (arguments: [x]).",
                Messages.getString("CDHEN9999E.nokey", "x"));
        assertTrue(Messages.getString(null).startsWith("CDHEN0050E"));
    }
}
