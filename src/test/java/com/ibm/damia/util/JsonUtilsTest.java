/*
 * Tests the JSON and XML conversion in JsonUtils. JSON objects and arrays go to XML and back, and
 * keys that are not XML names are rewritten. A namespaced mashup root is unwrapped to its items.
 * Bad input throws DamiaException carrying a message key or id. Most results are parsed back with
 * org.json, so the checks compare values rather than text layout.
 */
package com.ibm.damia.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.DamiaException;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class JsonUtilsTest {

    @Test
    void objectToXmlAndBack() throws Exception {
        byte[] json = "{\"my key\": \"v\", \"1st\": [1, 2], \"ok\": {\"n\": true}}".getBytes(StandardCharsets.UTF_8);
        // With a null content type, the bytes alone must mark the feed as JSON.
        assertTrue(JsonUtils.isJsonFeed(null, json));
        byte[] xml = JsonUtils.JsonToXml(json);
        Document doc = DomUtils.byteToDom(xml);
        assertEquals("json", doc.getDocumentElement().getNodeName());
        // The key "1st" cannot start an XML name, so it becomes element _1st, repeated once per
        // array member, which gives two elements; "my key" likewise becomes my_key.
        assertEquals(2, doc.getElementsByTagName("_1st").getLength());

        // The second argument picks the JSON shape of the result, and the rewritten names stay
        // rewritten on the way back, so the lookups use my_key and _1st.
        JSONObject back = new JSONObject(JsonUtils.XmlToJson(new String(xml, StandardCharsets.UTF_8), "object"));
        assertEquals("v", back.getString("my_key"));
        assertEquals(2, back.getJSONArray("_1st").getInt(1));
        assertTrue(back.getJSONObject("ok").getBoolean("n"));
    }

    @Test
    void arrayForm() throws Exception {
        byte[] xml = JsonUtils.JsonToXml("[{\"a\": 1}, {\"a\": 2}]".getBytes(StandardCharsets.UTF_8));
        JSONArray items = new JSONArray(JsonUtils.XmlToJson(new String(xml, StandardCharsets.UTF_8), "array"));
        assertEquals(2, items.length());
        assertEquals(2, items.getJSONObject(1).getInt("a"));

        // a mashup result wrapped in mhub:root gives its items, not the namespace declaration
        String result = "<?xml version=\"1.0\"?><mhub:root xmlns:mhub=\"http://mhub.example/mhub\">"
                + "<entry><t>x</t></entry><entry><t>y</t></entry></mhub:root>";
        JSONArray entries = new JSONArray(JsonUtils.XmlToJson(result, "array"));
        assertEquals("[{\"t\":\"x\"},{\"t\":\"y\"}]", entries.toString());
        // a single item, not wrapped, is the one member
        assertEquals("[{\"t\":\"x\",\"u\":\"y\"}]", JsonUtils.XmlToJson("<entry><t>x</t><u>y</u></entry>", "array"));
    }

    @Test
    void failuresGiveJsonKeys() {
        assertFalse(JsonUtils.isJsonFeed("text/plain", "<a/>".getBytes(StandardCharsets.UTF_8)));
        DamiaException e = assertThrows(DamiaException.class,
                () -> JsonUtils.JsonToXml("{\"a\": ".getBytes(StandardCharsets.UTF_8)));
        // A JSON parse failure is checked by its full key with the suffix, while the XML parse
        // failure below is checked only by its bare id.
        assertEquals("CDHEN1400E.json.loadFailed", e.getMsgKey());
        e = assertThrows(DamiaException.class, () -> JsonUtils.XmlToJson("<a><b></a>", "object"));
        assertEquals("CDHEN1403E", e.getMsgId());
    }
}
