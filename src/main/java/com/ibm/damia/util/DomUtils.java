package com.ibm.damia.util;

import com.ibm.damia.DamiaException;
import com.ibm.damia.DamiaInternalError;
import com.ibm.damia.util.DTD.DamiaDTDResolver;

import java.io.ByteArrayInputStream;
import java.text.StringCharacterIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParserImpl;
import org.apache.xerces.util.XMLChar;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;

/**
 * Miscellaneous functions to manipulate XML documents in string or DOM based
 * format.
 */
public class DomUtils {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.damia\n(C) Copyright Example Corp. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	public static final UserDataHandler UD_HANDLER = new SimpleUserDataHandler();

	private static final Log log = LogFactory.getLog(DomUtils.class);
	public static final String W3C_XML_URI = "http://www.w3.org/XML/1998/namespace";
	public static final String W3C_XMLNS_URI = "http://www.w3.org/2000/xmlns/";

	/**
	 * Passing this as the prefix to renameNode drops the node's namespace and marks the node with
	 * the "UNDECLARE_XMLNS" user data.
	 */
	public static final String REMOVE_NS_URI = ".";

	private static DocumentBuilder builder = null;
	private static DOMImplementationLS domImplLS;
	private static DocumentBuilderFactory factory;

	/**
	 * Initialize static variables
	 */
	static {
		try {
			// This JVM-wide property makes the registry look in the Xerces source, so that the "LS
			// 3.0" request below returns an implementation with load/save support.
			System
					.setProperty("org.w3c.dom.DOMImplementationSourceList",
							"org.apache.xerces.dom.DOMImplementationSourceImpl");
			DOMImplementationRegistry registry = DOMImplementationRegistry
					.newInstance();
			domImplLS = (DOMImplementationLS) registry
					.getDOMImplementation("LS 3.0");
		} catch (Exception e) {
			// A failure here makes the class unusable, so it is raised as an internal error rather
			// than left for later calls to hit.
			log.error("Failed to initalize DomUtils!", e);
			throw new DamiaInternalError(e);
		}
        factory = DocumentBuilderFactory.newInstance();
        if (factory != null) {
            factory.setNamespaceAware(true);
        }
	}

	/**
	 * Convert XML DOM document to string.
	 * 
	 * @param node
	 *            DOM to be converted
	 * @param bStripPI
	 *            flag to indicate whether to strip processing instructions from
	 *            string
	 * @return serialized node, or the escaped value of a text or attribute node
	 */
	public static String DomToXMLString(Node node, boolean bStripPI) {
		if (node == null)
			return null;

		// Text and attribute nodes are not serialized; only their value is returned, escaped.
		if ((node.getNodeType() == Node.TEXT_NODE)
				|| (node.getNodeType() == Node.ATTRIBUTE_NODE))
			return escapeXml(node.getNodeValue(), null).toString();

		// The flag is inverted here, so processing instructions are kept when bStripPI is false.
		return Serialize.DomToXML(node, !bStripPI, null).toString();
	}

	/**
	 * Escape special XML characters in given string
	 * 
	 * @param s
	 *            non null string to be escaped
	 * @param sb
	 *            output buffer to be appended to (or null to create a new one)
	 * @return escaped string
	 */
	public static StringBuilder escapeXml(String s, StringBuilder sb) {
		if (sb == null)
			sb = new StringBuilder();

		// The input must be non-null. All five markup characters are escaped, so the result can go
		// in element content or a quoted attribute, e.g. "a<b" becomes "a&lt;b".
		int l = s.length();
		for (int i = 0; i < l; ++i) {
			char c = s.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\'')
				sb.append("&apos;");
			else
				sb.append(c);
		}
		return sb;
	}

	/**
	 * Convert given string into DOM representation
	 * 
	 * @param inp
	 *            non null input string
	 * @return org.w3c.dom.Document
	 * @throws LSException
	 */
	public static Document stringToDom(String inp) throws LSException {
		return stringToDom(inp, null);
	}

	/**
	 * Convert given string into DOM representation
	 * 
	 * @param inp
	 *            non null input string
	 * @param pFilter
	 *            LSParserFilter to filter the DOM that is created
	 * @return org.w3c.dom.Document
	 * @throws LSException
	 */
	public static Document stringToDom(String inp, LSParserFilter pFilter)
			throws LSException {
		// Each call gets a new parser, so the filter and resource resolver are installed on that
		// parser every time. A null filter means no filtering.
		LSInput lsIn = domImplLS.createLSInput();
		lsIn.setStringData(inp);
		LSParser lsParse = getLSParser();

		lsParse.setFilter(pFilter);
		lsParse.getDomConfig().setParameter("resource-resolver",
				new DamiaDTDResolver(domImplLS));

		return lsParse.parse(lsIn);
	}

	/**
	 * Convert given byte array into DOM
	 * 
	 * @param inp
	 *            byte array input
	 * @return org.w3c.dom.Document
	 * @throws LSException
	 * 
	 */
	public static Document byteToDom(byte[] inp) throws LSException {
		return byteToDom(inp, null);
	}

	/**
	 * Convert given byte array into DOM
	 * 
	 * @param inp
	 *            byte array input
	 * @param pFilter
	 *            LSParserFilter pFilter
	 * @return org.w3c.dom.Document
	 * @throws LSException
	 */
	public static Document byteToDom(byte[] inp, LSParserFilter pFilter)
			throws LSException {
		// Unlike stringToDom, a null input returns null instead of failing.
		if (inp == null)
			return null;

		LSInput lsIn = domImplLS.createLSInput();
		lsIn.setByteStream(new ByteArrayInputStream(inp));
		LSParser lsParse = getLSParser();

		lsParse.setFilter(pFilter);
		lsParse.getDomConfig().setParameter("resource-resolver",
				new DamiaDTDResolver(domImplLS));

		return lsParse.parse(lsIn);
	}

	/**
	 * Create text node(s) from given input strings
	 * 
	 * @param inp
	 * @return text node(s)
	 */
	public static Node[] makeDomNode(String[] inp) {
		Node[] seq = null;

		// All nodes in the result share one new owner document. A null array yields an empty
		// array.
		Document doc = getBuilder().newDocument();
		int n = (inp == null ? 0 : inp.length);
		seq = new Node[n];
		for (int i = 0; i < n; ++i) {
			seq[i] = doc.createTextNode(inp[i]);
		}

		return seq;
	}

	/**
	 * Create text node from given input string
	 * 
	 * @param inp
	 * @return text node
	 */
	public static Node makeDomNode(String inp) {
		// The node belongs to a new document of its own. It must be imported or adopted before it
		// is inserted into another document.
		Document doc = getBuilder().newDocument();
		return doc.createTextNode(inp);
	}

	/**
	 * Create empty Element DOM from given input string
	 * 
	 * @param elmName
	 * @return empty Element DOM
	 */
	public static Element makeElementDomNode(String elmName) {
		return makeElementDomNode(elmName, null);
	}

	/**
	 * Create empty Element DOM from given input string in the given Document
	 * 
	 * @param elmName
	 * @param dom
	 *            Document to create element in (can be null)
	 * @return empty Element DOM
	 */
	public static Element makeElementDomNode(String elmName, Document dom) {
		if (dom == null)
			dom = getBuilder().newDocument();
		// A DOMException, such as one for an invalid name, becomes an unchecked internal error.
		try {
			return dom.createElement(elmName);
		} catch (DOMException d) {
			throw new DamiaInternalError(d);
		}
	}

	/**
	 * Create empty Element DOM with namespace from given input
	 * 
	 * @param namespaceURI
	 * @param elmName
	 * @return empty Element DOM
	 */
	public static Element makeElementNSDomNode(String namespaceURI,
			String elmName) {
		return makeElementNSDomNode(namespaceURI, elmName, null);
	}

	/**
	 * Create empty Element DOM with namespace from given input
	 * 
	 * @param namespaceURI
	 * @param elmName
	 * @param dom
	 *            Document to create element in (can be null)
	 * @return empty Element DOM
	 */
	public static Element makeElementNSDomNode(String namespaceURI,
			String elmName, Document dom) {

		if (dom == null)
			dom = getBuilder().newDocument();
		Element newElm;
		try {
			newElm = dom.createElementNS(namespaceURI, elmName);
		} catch (DOMException d) {
			throw new DamiaInternalError(d);
		}
		return newElm;

	}

	/**
	 * Renames and namespaces given node according to given prefix and URI
	 * 
	 * @param docForNewNode
	 *            document that will contain the renamed node
	 * @param oldNode
	 *            node to be namespaced
	 * @param newName
	 *            node name within namespace
	 * @param newPrefix
	 *            prefix of new namespace
	 * @param nsURI
	 *            URI of new namespace
	 * @return (possibly changed) node
	 * @throws DamiaException
	 */
	public static Node renameNode(Document docForNewNode, Node oldNode,
			String newName, String newPrefix, String nsURI)
			throws DamiaException {

		// Only elements and attributes are renamed. Every other node, and null, is returned
		// unchanged.
		if (oldNode == null)
			return oldNode;
		int nType = oldNode.getNodeType();
		if (nType != Node.ELEMENT_NODE && nType != Node.ATTRIBUTE_NODE)
			return oldNode;

		// With neither a name nor a prefix there is nothing to change. With only a prefix, the
		// local name is kept.
		if ((newName == null) || (newName.length() == 0)) {
			if ((newPrefix == null) || (newPrefix.length() == 0))
				return oldNode;
			newName = oldNode.getLocalName();
		}

		boolean nsDecl = false;
		String nName = oldNode.getNodeName();
		// Namespace declaration attributes always stay in the xmlns namespace, and any requested
		// prefix is ignored for them.
		if (nName.equals("xmlns") || nName.startsWith("xmlns:")) {
			nsDecl = true;
			newPrefix = null;
			nsURI = W3C_XMLNS_URI;
		}

		// Remember the original prefix:namespace
		String[] oldNS = new String[2];
		// Read before renaming, because the rename replaces the node's prefix and namespace.
		getNSPrefixAndURI(oldNode, oldNS);

		// Default the prefix if needed
		if (newPrefix == null) {
			// A null prefix keeps both the old prefix and the old URI.
			newPrefix = oldNS[0];
			// if prefix has not changed then keep the old namespace
			nsURI = oldNS[1];
		} else if (REMOVE_NS_URI.equals(newPrefix)) {
			nsURI = null;
		} else if ((nsURI == null) && "xml".equals(newPrefix))
			nsURI = W3C_XML_URI;

		// For a real prefix without a URI, the URI comes from the node itself or from an in-scope
		// declaration. The pseudo-prefix "xmlns" stands for the default namespace and is looked up
		// as null.
		if (newPrefix != null && !REMOVE_NS_URI.equals(newPrefix)) {
			if (nsURI == null) {
				nsURI = oldNode.getNamespaceURI();
				if (nsURI == null)
					nsURI = oldNode.lookupNamespaceURI(newPrefix
							.equals("xmlns") ? null : newPrefix);
			}

			// An empty URI is accepted only for "xmlns", where it undeclares the default
			// namespace. Any other unresolved prefix is an error.
			if (nsURI == null
					|| (nsURI.length() == 0 && !newPrefix.equals("xmlns"))) {
				if (newPrefix.equals("xmlns")) {
					throw new DamiaException("CDHEN1644E.xml.missingdefaulturi",
							new String[] { newName });
				} else {
					throw new DamiaException("CDHEN1643E.xml.missinguri",
							new String[] { newPrefix, newPrefix + ":" + newName });
				}
			}
		}

		// Invalid characters and ":" become "_", so a prefix can only come from newPrefix.
		newName = getValidName(newName, true);

		// For example, prefix "p" and name "a b" give "p:a_b". The "xmlns" pseudo-prefix means the
		// default namespace, so the name stays unprefixed.
		if (nsURI != null && newPrefix != null && !"xmlns".equals(newPrefix))
			newName = newPrefix + ":" + newName;
		else if (nsDecl)
			newName = "xmlns:" + newName;

		try {
			Node result = docForNewNode.renameNode(oldNode, nsURI, newName);

			// The use of renameNode() doesn't remove the old
			// "xmlns=original-uri"
			// declaration if its an element node, but if we re-set the
			// new one, then it will remove the old one. The new one needs
			// to be emptied though since we no longer want it.
			if (nType == Node.ELEMENT_NODE && oldNS[0] != null
					&& REMOVE_NS_URI.equals(newPrefix)
					&& "xmlns".equals(oldNS[0])) {
				Element e = (Element) result;
				if (e.hasAttribute("xmlns")) {
					e.setAttribute("xmlns", "");
				}
			}

			// Mark the node so that its namespace can be undeclared later
			// while keeping any embedded ones.
			if (REMOVE_NS_URI.equals(newPrefix)) {
				result.setUserData("UNDECLARE_XMLNS", Boolean.TRUE, UD_HANDLER);
			}

			// Remove old "xmlns:prefix" but only if it's an element
			// and it's not renaming it to be the old value.
			if (nType == Node.ELEMENT_NODE && oldNS[0] != null
					&& !"xmlns".equals(oldNS[0]) && !oldNS[0].equals(newPrefix)) {
				((Element) result).removeAttribute("xmlns" + ":" + oldNS[0]);
			}

			return result;
		} catch (DOMException de) {
			// Only name and namespace errors are mapped to message codes. Other DOM errors
			// propagate unchanged.
			if (de.code == org.w3c.dom.DOMException.INVALID_CHARACTER_ERR) {
				throw new DamiaException("CDHEN1641E.xml.invnodename",
						new String[] { newName });
			} else if (de.code == org.w3c.dom.DOMException.NAMESPACE_ERR) { // prefix
																	// vs
																	// uri?
				throw new DamiaException("CDHEN1642E.xml.invuriforprefix",
						new String[] { newName, nsURI == null ? "" : nsURI,
								newPrefix == null ? "" : newPrefix });
			} else
				throw de;
		}

	}

	/**
	 * Get the namespace prefix and URI for the given node
	 * 
	 * @param n
	 *            DOM Node that may contain namespace
	 * @param prefixAndURI
	 *            array that will contain the prefix and URI of variuable n.
	 *            String array of size 2 that will be loaded with the prefix
	 *            (index 0) and URI (index 1).
	 */
	public static void getNSPrefixAndURI(Node n, String[] prefixAndURI) {
		// An array with fewer than two slots is left untouched without any error. The node must be
		// non-null.
		if (prefixAndURI == null || prefixAndURI.length < 2)
			return;

		// Cleared first so that values from an earlier call do not survive an early return.
		prefixAndURI[0] = null;
		prefixAndURI[1] = null;

		String nName = n.getNodeName();
		// Namespace declarations report no prefix and the xmlns namespace URI, matching how
		// renameNode treats them.
		if (nName.equals("xmlns") || nName.startsWith("xmlns:")) {
			prefixAndURI[0] = null;
			prefixAndURI[1] = W3C_XMLNS_URI;
			return;
		}

		String prefix = n.getPrefix();
		String nsURI = n.getNamespaceURI();
		if (prefix == null) {
			// Nodes created without namespace support have no prefix, so it is taken from the
			// qualified name. A leading ":" (pos 0) is not treated as a prefix.
			int pos = nName.indexOf(":");
			if (pos > 0)
				prefix = nName.substring(0, pos);
			else if (nsURI != null)
				prefix = "xmlns"; // Default namespace must have some value
		}

		if (prefix != null && nsURI == null) {
			// The "xmlns" pseudo-prefix is looked up as null, which finds the default namespace.
			nsURI = n
					.lookupNamespaceURI("xmlns".equals(prefix) ? null : prefix);
			if (nsURI != null && nsURI.length() == 0)
				nsURI = null; // Treat zero length as no value
		}

		prefixAndURI[0] = prefix;
		prefixAndURI[1] = nsURI;
	}

	/**
	 * Return first named tag in given element
	 * 
	 * @param parent
	 *            DOM element
	 * @param name
	 *            name of element inside parent to find
	 * @return element if found, else null
	 */
	public static Element getFirstElementsByTagName(Element parent, String name) {
		if (name == null)
			return null;

		// Matches descendants at any depth by qualified tag name, in document order, and not only
		// direct children. The parent must be non-null.
		NodeList nl = parent.getElementsByTagName(name);
		if ((nl != null) && (nl.getLength() > 0))
			return (Element) nl.item(0);
		else
			return null;
	}

	/**
	 * Get the string contents of a CDATA tag that is under the given element.
	 * <ul>
	 * <li>If childTag is provided, look for a child tag of that name under this
	 * element: <tt>&lt;childTag&gt;&lt;!CDATA[' xyz ]&gt;&lt;/childTag&lt;</tt>
	 * </ul>
	 * If the childTag is not provided <b>and</b> this element is already
	 * <tt>&lt;childTag&gt;&lt;!CDATA[xyz]&gt;&lt;/childTag&gt;</tt> then return
	 * its content.
	 * 
	 * @param ele
	 *            DOM to look for element in
	 * @param childTag
	 *            child element in ele to look for (or null)
	 * @return string contents of CDATA, or null
	 */
	public static String getCDataContent(Element ele, String childTag) {
		NodeList nodeList = null;
		if (childTag != null) {
			// Only the first matching descendant is examined, even if later ones hold CDATA.
			ele = (Element) ele.getElementsByTagName(childTag).item(0);
			if (ele == null)
				return null;
		}

		// Only the first CDATA section is returned. Plain text children are ignored, which relies
		// on parsers keeping CDATA sections as nodes (see getLSParser).
		nodeList = ele.getChildNodes();
		int n = nodeList.getLength();
		for (int i = 0; i < n; ++i) {
			Node childNode = nodeList.item(i);
			if (Node.CDATA_SECTION_NODE == childNode.getNodeType())
				return childNode.getNodeValue();
		}
		return null;

	}

	/**
	 * Validate that all "LITERAL" elements in the expr node don't have
	 * something like <LITERAL><b>Something</b></LITERAL>
	 * instead of <LITERAL><![CDATA[Something]]></LITERAL>
	 * 
	 * @param ele
	 * @return 0 is okay, -1 error
	 */
	public static int validateExprLiterals(Element ele) {
		NodeList nodeList = ele.getElementsByTagName("LITERAL");
		// Stops at the first LITERAL without a CDATA child. An empty CDATA section yields "" and
		// passes, while an element with no children fails.
		int n = nodeList.getLength();
		for (int i = 0; i < n; ++i) {
			String s = DomUtils.getCDataContent((Element) nodeList.item(i),
					null);
			if (s == null)
				return -1;
		}
		return 0;

	}

	/**
	 * Return a new namespace aware DOM DocumentBuilder.
	 * 
	 * @return DocumentBuilder
	 */
	public static DocumentBuilder getNewDocBuilder() {
		try {
			// A new builder is made on every call so that no DocumentBuilder is shared between
			// callers.
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DamiaInternalError(e);
		}
	}

	/**
	 * Given a name, work out if it's a valid XML element name and return the
	 * name with only valid characters. XML Element naming rules can be found at
	 * http://www.w3.org/TR/REC-xml/#sec-common-syn
	 * 
	 * @param keyName
	 *            Unknown name for an XML element
	 * @param keepFirstChar
	 * 				If true, a first character that cannot start a name is kept
	 * 				(or replaced with "_") after a leading "_". Otherwise it is
	 * 				replaced by the leading "_". Other invalid characters and
	 * 				":" are replaced with "_".
	 * @return value A new name for the element, one that is valid
	 */
	public static String getValidName(String keyName, boolean keepFirstChar) {
		String result = null;
		// Names that are already valid and contain no ":" are returned as is, as are null and "".
		if ((keyName != null) && (keyName.length() != 0)
				&& ((XMLChar.isValidName(keyName) == false)
				|| (keyName.contains(":")))) {
			StringBuilder newName = new StringBuilder();
			StringCharacterIterator iterator = new StringCharacterIterator(
					keyName);
			char character = iterator.current();

			// For example, "1abc" becomes "_1abc" when keepFirstChar is true and "_abc" when it is
			// false. "a:b" and "a b" both become "a_b".
			if (XMLChar.isNameStart(character)) {
				newName.append(character);
				character = iterator.next();
			} else {
				newName.append("_");
				if (!keepFirstChar) {
					character = iterator.next();
				}
			}
			while (character != StringCharacterIterator.DONE) {
				if (character == ':')
					newName.append("_");
				else if (XMLChar.isName(character)) {
					newName.append(character);
				} else {
					newName.append("_");
				}
				character = iterator.next();
			}

			if (XMLChar.isValidName(newName.toString())) {
				result = newName.toString();
			} else {
				// Fallback used when the rewritten name still fails validation.
				result = "mhub_element";
			}
			if (log.isDebugEnabled())
				log.debug("Original name '" + keyName
						+ "' changed to XML element name '" + result + "'");
		} else {
			return keyName;
		}
		return result;
	}

	/**
	 * Get the DocumentBuilder to use. This returns a new namespace aware
	 * DocumentBuilder.
	 * 
	 * @return DocumentBuilder
	 */
	private static DocumentBuilder getBuilder() {
		return getNewDocBuilder();
	}

	private static LSParser getLSParser() throws DOMException {
		// The synchronous parser that createLSParser gives, whose parse() returns the finished
		// Document, but one that keeps an empty CDATA section as a node too (see PurifyXML).
		LSParser lsParser = new DOMParserImpl(
				"org.apache.xerces.parsers.XIncludeAwareParserConfiguration", null) {
			public void endCDATA(Augmentations augs) throws XNIException {
				if (fCurrentCDATASection == null && fCurrentCDATASectionIndex == -1)
					characters(new XMLString(), augs);
				super.endCDATA(augs);
			}
		};
		// CDATA sections are kept as separate nodes, which getCDataContent depends on.
		lsParser.getDomConfig().setParameter("cdata-sections", Boolean.TRUE);
		// External general and parameter entities are not loaded while parsing.
		lsParser.getDomConfig().setParameter(
				"http://xml.org/sax/features/external-general-entities",
				Boolean.FALSE);
		lsParser.getDomConfig().setParameter(
				"http://xml.org/sax/features/external-parameter-entities",
				Boolean.FALSE);
		return lsParser;
	}
}
