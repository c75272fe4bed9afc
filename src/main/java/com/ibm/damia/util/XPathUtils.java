package com.ibm.damia.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Run XPath using the Jaxen <code>XPath</code> class.  Need to provide some special handling
 * for build-over-build XPath (to have the ability to search outside the actual payload).
 */
public class XPathUtils {
	
	static final String copyright() {
		return
			"\n\n" +
			"Licensed Materials - Property of Example Vendor\n" +
			"Package: com.ibm.damia\n" +
			"(C) Copyright Example Vendor 2007,2008. All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" +
			"\n"
		;

	};

	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(XPathUtils.class);

	/**
	 * XPath suffix that selects the default namespace declaration.
	 */
	public static final String DEFAULT_NSDECL_INDICATOR = 
		"/namespace::*[not(fn:local-name(.))]";
	
	/**
	 * 
	 * @param xpath The Jaxen <code>XPath</code> to evaluate
	 * @param nodeContext the node context
	 * @param stmt  the raw xpath expression
	 * @return the <code>NodeList</code> resulting from the execution.
	 */
	public static NodeList runXPathJaxen(
            XPath xpath, Object nodeContext, String stmt) throws JaxenException {
		return runXPathJaxen(xpath, nodeContext, stmt, null);
	}
	
	/**
	 * Run XPath via the Jaxen <code>XPath</code> class, with some special handling
	 * so that we have the ability to access root-level elements
	 * outside the actual payload document.
	 * 
	 * @param xpath The Jaxen <code>XPath</code> to evaluate
	 * @param nodeContext the node context
	 * @param stmt the raw xpath statement
	 * @param nsPrefixToFind the namespace prefix whose declarations are wanted, or <code>null</code>
	 * @return the <code>NodeList</code> resulting from the execution.
	 * @throws JaxenException
	 */
	public static NodeList runXPathJaxen(
            XPath xpath, Object nodeContext, String stmt, String nsPrefixToFind) throws JaxenException {
		// A few fixed statements are answered directly; anything else, including the same text
		// with different spacing, goes to Jaxen.
		NodeList result = runPayloadXPath(nodeContext,stmt);
		if (result == null) {
			result = new JaxenNodeList(xpath.selectNodes(nodeContext));
		}
		// With a prefix, each result is replaced by the nearest declaration of that prefix.
		if (nsPrefixToFind != null && nsPrefixToFind.length() > 0) {
			return findNSDecls(result,nsPrefixToFind);
		} else { 
			return result;
		}
	}
	
	/**
	 * Returns null when stmt is not one of the fixed forms.
	 */
	private static NodeList runPayloadXPath(Object nodeContext, String stmt) {
		// Attributes come first, then children. Unlike the XPath attribute axis, DOM attributes
		// include namespace declarations, so these are returned too, except xmlns:mhub and an
		// empty default namespace undeclaration.
		if (stmt.equals("./child::node() | ./attribute::node()")) {
			Node ctxtNode = (Node)nodeContext;
			List<Node> nodes = new ArrayList<Node>();
			if (ctxtNode.hasAttributes()) {
				NamedNodeMap attrList = ctxtNode.getAttributes();
				int sz = attrList.getLength();
				for (int i = 0; i < sz; ++i) {
					Node attr = attrList.item(i);
					String attrName = attr.getNodeName();
					if (!attrName.equals("xmlns:mhub")) {
						if (attrName.equals("xmlns")) {
							if (attr.getNodeValue().trim().length() != 0) {
								nodes.add(attr); 
							}
						} else {
							nodes.add(attr);
						}
					}
				}
			}
			NodeList nList = ctxtNode.getChildNodes();
			for (int i = 0, sz = nList.getLength(); i < sz; ++i) {
				nodes.add(nList.item(i));
			}
			return new JaxenNodeList(nodes);
		} else if (stmt.equals("//mhub:v-payload")) {
			Document doc = (nodeContext instanceof Document) ? (Document)nodeContext :
				((Node)nodeContext).getOwnerDocument();
			return doc.getElementsByTagNameNS("http://w3.ibm.com/mhub", "v-payload");
		} else if (stmt.equals("//mhub:v-innerpay")) {
			Document doc = (nodeContext instanceof Document) ? (Document)nodeContext :
				((Node)nodeContext).getOwnerDocument();
			return doc.getElementsByTagNameNS("http://w3.ibm.com/mhub", "v-innerpay");
		} else if (stmt.equals("//mhub:v-outerpay")) {
			Document doc = (nodeContext instanceof Document) ? (Document)nodeContext :
				((Node)nodeContext).getOwnerDocument();
			return doc.getElementsByTagNameNS("http://w3.ibm.com/mhub", "v-outerpay");
		} else if (stmt.equals("//mhub:v-feeditem")) {
			Document doc = (nodeContext instanceof Document) ? (Document)nodeContext :
				((Node)nodeContext).getOwnerDocument();
			return doc.getElementsByTagNameNS("http://w3.ibm.com/mhub", "v-feeditem");
		} else {
			return null;
		}
	}
	
	/**
	 * For each node, walks up through owner elements and parents to the first xmlns or
	 * xmlns:prefix attribute. Nodes with none in scope add nothing, and nodes sharing one
	 * declaration each add it again. Null or empty input returns null.
	 */
	public static NodeList findNSDecls(NodeList nl, String nsPrefixToFind) throws JaxenException {
		if (nl == null || nsPrefixToFind == null || nsPrefixToFind.length() == 0) {
			return null;
		}		
		boolean defaultPrefix = nsPrefixToFind.equals("xmlns");		
		String targetPrefixDecl = defaultPrefix ? "xmlns" : "xmlns:" + nsPrefixToFind;
		int sz = nl.getLength();
		List<Node> nodes = new ArrayList<Node>(); 
		for (int i = 0; i < sz; i++) {
			boolean foundIt = false;
			Node n = nl.item(i);
			while (!foundIt && n != null) {
				int nType = n.getNodeType();
				if (nType == Node.ELEMENT_NODE && n.hasAttributes()) {
					NamedNodeMap attrList = n.getAttributes();
					int sz2 = attrList.getLength();
					for (int j = 0; j < sz2; ++j) {
						Node attr = attrList.item(j);
						String attrName = attr.getNodeName();
						if (attrName.equals(targetPrefixDecl)) {
							nodes.add(attr);
							foundIt = true;
							break;
						}
					}
				} else if (nType == Node.ATTRIBUTE_NODE && n.getNodeName().equals(targetPrefixDecl)) {
					nodes.add(n);
					foundIt = true;
				}
				if (!foundIt) {
					n = (nType == Node.ATTRIBUTE_NODE) ? ((Attr)n).getOwnerElement() :
						n.getParentNode();
				}
			}
		}
		return new JaxenNodeList(nodes);
	}
	
	/**
	 * Rewrite XPath built by a user as a bind expression so that absolute paths
	 * are evaluated relative to the context node.
	 * 
	 * @param bindExpr the bind expression with the prefix
	 * @return the potentially modified expression
	 */
	public static String rewriteBindexpXPath(String bindExpr) {
		// Examples: /mhub:entry/title becomes ./title; //mhub:entry/title becomes ./title |
		// ./descendant-or-self::mhub:entry/title; count(//x) becomes
		// count(./descendant-or-self::x).
		if (bindExpr == null) {
			return null;
		}
		// The first two patterns touch only a leading mhub:entry step. The third skips // preceded
		// by a dot or word character, as in .//x or a//x, which are already relative, or by a
		// colon, as in the URL 'http://x', which is no path step.
		String[] xpathPatterns = {
			"((^(\\s)*//mhub:entry)(.*))",
			"((^(\\s)*/mhub:entry)(.*))",
			"(?<!\\.|\\w|:)//(?!mhub:entry)"
		};
		String[] xpathReplaces = {
			".$4 | ./descendant-or-self::mhub:entry$4", ".$4", "./descendant-or-self::"
		};
		ArrayList<String> patterns = new ArrayList<String>();
		ArrayList<String> replacements = new ArrayList<String>();
		for (int i = 0; i < xpathPatterns.length; i++) {
			patterns.add(xpathPatterns[i]);
			replacements.add(xpathReplaces[i]);
		}
		return RegexUtils.preg_replace(patterns, replacements, bindExpr);
	}
	
	/**
	 * Does the xpath have step patterns that are difficult to deal with when constrained
	 * to the part of the document that Damia has access to?  These patterns
	 * step up or sideways in the tree.
	 * 
	 * @param bindExp the bind expression to check
	 * @return true if the xpath uses such steps
	 */
	public static boolean isBindexpXPathUnsupported(String bindExp) {
		// A .. step counts only when delimited, as in ../x or a/.., not inside a dotted name; any
		// upward or sideways axis name matches wherever it appears.
		String stepDelim = "^|$|[\\s]|\\[|\\]|\\(|\\)|/|,";
		String xpathPatterns =
			"((" + stepDelim + ")\\.\\.(" + stepDelim + "))" +
			"|" + 
			"(ancestor::|ancestor-or-self::|parent::|preceding::|" + 
				"preceding-sibling::|following::|following-sibling::)";
		return RegexUtils.preg_match(xpathPatterns, bindExp);
	}

    /**
     * Tells whether or not the given path equals the given prefix path, or
     * starts with it followed by a further step or a predicate.
     *
     * @param p1 the XPath
     * @param p2 the prefix
     *
     * @return whether the path equals or starts with the prefix
     */  
    public static boolean pathEqualsOrStartsWith(String p1, String p2) {
        // The separator check keeps /ab from matching prefix /a, while /a/b and /a[1] do match.
        return p1.equals(p2) || p1.startsWith(p2 + "/") || 
            p1.startsWith(p2 + "[");
    }   
   
    /**
     * Returns the namespace prefix named by a namespace axis step at the end of
     * the XPath, <code>xmlns</code> for the default namespace, or
     * <code>null</code> if no plain prefix could be derived.
     * 
     * @param xp the xpath
     * @return the namespace prefix
     * @see {@link #DEFAULT_NSDECL_INDICATOR}
     */
    public static String getNSPrefixFromXPath(String xp) {
        if (xp == null) {
            return null;
        }
        int pos = xp.lastIndexOf("/" + "namespace::");
        if (pos < 0) {
            return null;
        }
        // Checked only after the namespace step is found, since the default indicator itself
        // contains that step.
        if (xp.endsWith(DEFAULT_NSDECL_INDICATOR)) {
            return "xmlns";
        }
        // /x/namespace::atom yields atom; a remainder holding a predicate, call or quote yields
        // null.
        String prefix = xp.substring(pos + "namespace::".length() + 1); // +1 -> skip slash
        if (prefix.contains("[") || prefix.contains("]") ||
                prefix.contains("(") || prefix.contains(")") ||
                prefix.contains("\"") || prefix.contains("'")) {
            return null;
        }
        return prefix;
    }
   
}
