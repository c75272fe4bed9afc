package com.ibm.damia.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;

/**
 * Conversion between JSON and XML, handed on to org.json. JSON becomes an
 * XML document with the root element "json"; the members of a top-level
 * array become "item" elements. Names that are not valid XML names are
 * made valid.
 */
public class JsonUtils {

	private static final String ROOT = "json";
	private static final String ITEM = "item";

	/**
	 * @return true if the MIME type names JSON (or JavaScript) or the content
	 *         starts with '{' or '['
	 */
	public static boolean isJsonFeed(String mimeType, byte[] content) {
		if (mimeType != null && (mimeType.contains("json") || mimeType.contains("javascript")))
			return true;
		String text = decode(content).trim();
		return text.startsWith("{") || text.startsWith("[");
	}

	/**
	 * Converts a JSON document into UTF-8 XML bytes with a single root element.
	 */
	public static byte[] JsonToXml(byte[] json) throws DamiaException {
		Object value;
		try {
			value = new JSONTokener(decode(json)).nextValue();
		} catch (JSONException e) {
			throw new DamiaException("CDHEN1400E.json.loadFailed", e);
		}
		try {
			String body = (value instanceof JSONArray) ? XML.toString(validNames(value), ITEM)
					: XML.toString(validNames(value));
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + ROOT + ">" + body + "</" + ROOT + ">")
					.getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new DamiaException("CDHEN1401E.json.toXmlFailed", e);
		}
	}

	/**
	 * Converts an XML document into JSON. The content of the root element
	 * becomes a JSON object ("object"), or the members of a JSON array ("array"):
	 * the values of a wrapper's child elements, else the root's content.
	 */
	public static String XmlToJson(String xml, String outputFormat) throws DamiaException {
		JSONObject doc;
		try {
			doc = XML.toJSONObject(xml);
		} catch (JSONException e) {
			throw new DamiaException("CDHEN1403E.json.toJsonFailedWithXml",
					new String[] { e.getLocalizedMessage(), xml });
		}
		dropNamespaceDeclarations(doc);
		String rootName = (doc.length() == 1) ? doc.keys().next() : null;
		Object root = (rootName != null) ? doc.get(rootName) : doc;
		if (!"array".equals(outputFormat))
			return (root instanceof JSONObject) ? root.toString() : doc.toString();
		JSONArray result = new JSONArray();
		// Only a wrapper the engine makes (mhub:root around several items, the root of a JSON
		// source) gives its children; any other root is the one item of the array.
		if (!DamiaConstants.CONSTRUCT_ROOT.equals(rootName) && !ROOT.equals(rootName)) {
			result.put(root);
		} else if (root instanceof JSONObject) {
			JSONObject o = (JSONObject) root;
			for (String key : o.keySet()) {
				Object v = o.get(key);
				if (v instanceof JSONArray)
					result.putAll((JSONArray) v);
				else
					result.put(v);
			}
		} else if (!"".equals(root)) {
			result.put(root);
		}
		return result.toString();
	}

	/**
	 * Namespace declarations are not data: they are removed from every object within v.
	 */
	private static void dropNamespaceDeclarations(Object v) {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			o.keySet().removeIf(key -> key.equals("xmlns") || key.startsWith("xmlns:"));
			for (String key : o.keySet())
				dropNamespaceDeclarations(o.get(key));
		} else if (v instanceof JSONArray) {
			for (Object e : (JSONArray) v)
				dropNamespaceDeclarations(e);
		}
	}

	/**
	 * Decodes JSON bytes: UTF-8 unless a byte-order mark names UTF-16.
	 */
	private static String decode(byte[] b) {
		Charset cs = StandardCharsets.UTF_8;
		int skip = 0;
		if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			skip = 3;
		} else if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
			cs = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
			cs = StandardCharsets.UTF_16LE;
			skip = 2;
		}
		return new String(b, skip, b.length - skip, cs);
	}

	/**
	 * @return a copy of the value in which every object key is a valid XML name
	 */
	private static Object validNames(Object value) {
		if (value instanceof JSONObject) {
			JSONObject in = (JSONObject) value;
			JSONObject out = new JSONObject();
			for (Iterator<String> it = in.keys(); it.hasNext();) {
				String key = it.next();
				out.put(DomUtils.getValidName(key, true), validNames(in.get(key)));
			}
			return out;
		}
		if (value instanceof JSONArray) {
			JSONArray out = new JSONArray();
			for (Object v : (JSONArray) value)
				out.put(validNames(v));
			return out;
		}
		return value;
	}
}
