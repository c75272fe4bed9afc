/*
 * Builds one template element holding a single copy of each distinct element, attribute and
 * non-blank text, comment or processing-instruction path in a parsed XML document, acting as the
 * parse filter so nodes are collected as they stream in. startElement extends the current slash
 * path and records the element; acceptNode records character-level nodes and, for elements, pops
 * the path once the element ends. Both feed addToTemplate, which keeps the first clone per path
 * plus an occurrence count. finishTemplate then links those clones by parent path in first-seen
 * order and resets the per-build maps, while the locally repeating paths are kept for
 * insertLRPAtts to mark on a document later.
 */
package com.ibm.damia.util;

import com.ibm.damia.DamiaException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSParserFilter;

/**
 * Build a multi-entry atom feed template.  It works like a SAX parser,
 * but doesn't generate SAX events.
 */
public class TemplateBuilder implements LSParserFilter {
	
	public static final String LOCALLY_REPEATING_ATTR_NAME = "mhub-locally-repeating";
	
	/**
	 * Slash path of the element currently open, starting at "." for the implicit root; inside
	 * <a><b> it reads ./a/b.
	 */
	private final StringBuilder elemPathBuilder = new StringBuilder();
	
	/**
	 * Every recorded path in the order first seen, so an element's path always comes before the
	 * paths of its attributes and children.
	 */
	private final Set<String> uniqueDocOrderedPaths = new LinkedHashSet<String>();
	
	private final Map<String,Node> templateNodes = new HashMap<String,Node>();
	
	/**
	 * How many times each path was seen; finishTemplate compares an xmlns count with its element's
	 * count.
	 */
	private final Map<String,Long> templateNodeCounts = new HashMap<String,Long>();
	
	/**
	 * Sorted shortest first; a path enters when the same child path opens twice under one open
	 * parent element.
	 */
	private final Set<String> locallyRepeatingPaths;
	
	/**
	 * Stack of open element paths, with activePathsSize as its depth, starting at one for ".".
	 */
	private final List<String> activePaths = new ArrayList<String>();
	
	private int activePathsSize;
	
	/**
	 * For each open parent path, the child paths already opened inside the current instance of
	 * that parent.
	 */
	private final Map<String,Set<String>> parentToChildPaths;
	
	private long prefixId;
	
	/**
	 * Namespace URI to the single prefix used for it across the template; finishTemplate does not
	 * reset it, so insertLRPAtts can still resolve these prefixes.
	 */
	private final Map<String,String> templatePrefixes;

	public TemplateBuilder() {
		elemPathBuilder.append(".");  // <- implicit root element
		activePaths.add(".");
		activePathsSize++;
		this.parentToChildPaths = new HashMap<String,Set<String>>();
		this.templatePrefixes = new HashMap<String,String>();
		locallyRepeatingPaths = new TreeSet<String>(new PathLengthComparator(true));
	}
	
	/**
	 * Parses with this object as the filter, then assembles the template; any failure returns null
	 * instead of throwing.
	 */
	public Element buildTemplate(String xmlString) {
		try {
			Document dom = DomUtils.stringToDom(xmlString, this);
			return finishTemplate(dom.getDocumentElement());
		} catch (DamiaException de) {
			return null;
		} catch (Exception e) {
			new DamiaException("CDHEN0001E.unexpected_internal", e);
			return null;
		}
	}
	
	public Element buildTemplate(byte[] xmlBytes) {
		try {
			Document dom = DomUtils.byteToDom(xmlBytes, this);
			return finishTemplate(dom.getDocumentElement());
		} catch (DamiaException de) {
			return null;
		} catch (Exception e) {
			new DamiaException("CDHEN0001E.unexpected_internal", e);
			return null;
		}
	}
	
	/**
	 * Marks the elements of docEle selected by the locally repeating paths, shortest paths first.
	 * The template's generated prefixes are added to nsDecls so the recorded step names resolve. A
	 * path matching zero or several nodes or a non-element, or whose XPath fails, is skipped.
	 */
	public void insertLRPAtts(Node docEle, Map<String,String> nsDecls) {
		if (locallyRepeatingPaths.isEmpty()) {
			return;
		}
		SimpleNamespaceContext nsContext = new SimpleNamespaceContext(nsDecls);
		for (String uri : this.templatePrefixes.keySet()) {
			nsContext.addNamespace(templatePrefixes.get(uri), uri);
		}
		for (String lrp : locallyRepeatingPaths) {
			try {
				XPath xp = new DOMXPath(lrp);
				xp.setNamespaceContext(nsContext);
				NodeList nl = XPathUtils.runXPathJaxen(xp, docEle, lrp);
				if (nl.getLength() != 1) {
					continue;
				}
				Node n = nl.item(0);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				((Element)n).setAttribute(LOCALLY_REPEATING_ATTR_NAME,"TRUE");
			} catch (JaxenException je) {
			}
		}
	}

	/**
	 * For an element, this runs after its end tag, so it undoes the step added by startElement.
	 * Other nodes are recorded under their element's path, and blank ones give null. Only CDATA
	 * stays in the parsed DOM, since the template is built from the clones kept here.
	 */
	@Override
	public short acceptNode(Node node) {
		String currPath = getFullPath(node,elemPathBuilder.toString());
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			popPathStep();
		} else if (currPath != null) {
			addToTemplate(node, currPath);
		}
		return (node.getNodeType() == Node.CDATA_SECTION_NODE) ? LSParserFilter.FILTER_ACCEPT :
			LSParserFilter.FILTER_REJECT;
	}

	@Override
	public int getWhatToShow() {
		return -1;
	}

	@Override
	public short startElement(Element ele) {
		elemPathBuilder.append("/");
		elemPathBuilder.append(getStepName(ele));
		String currPath = elemPathBuilder.toString();
		addToTemplate(ele,currPath);
		addActivePath(currPath);
		return LSParserFilter.FILTER_ACCEPT;
	}
	
	/**
	 * Drops the last step, so ./a/b becomes ./a.
	 */
	private void popPathStep() {
		removeActivePath(elemPathBuilder.toString());
		int pos = elemPathBuilder.lastIndexOf("/");
		if (pos >= 0) {
			elemPathBuilder.delete(pos, Integer.MAX_VALUE);
		}
	}
	
	/**
	 * An element keeps the given path. A text or CDATA node under ./a gives ./a/text(). A blank
	 * node or any other node type gives null.
	 */
	private String getFullPath(Node n, String path) {
		if (path == null) {
			return null;
		}
		int nType = n.getNodeType();
		String result = path;
		if (nType != Node.ELEMENT_NODE) {
			if (n.getNodeValue().trim().equals("")) {
				return null;
			}
			switch (nType) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				result += "/text()";
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				result += "/processing-instruction()";
				break;
			case Node.COMMENT_NODE:
				result += "/comment()";
				break;
			default: return null;
			}
		}
		return result; 
	}	
	
	/**
	 * The parent is the top of the open-path stack. If that parent instance already opened this
	 * path, the path repeats locally; for example, <a><b/><b/></a> records ./a/b at the second b.
	 */
	private void addActivePath(String path) {
		String p = (activePathsSize <= 0) ? "." : activePaths.get(activePathsSize - 1);
		Set<String> prevSibs = parentToChildPaths.get(p);
		if (prevSibs != null && prevSibs.contains(path)) {
			locallyRepeatingPaths.add(path);
		} else if (prevSibs == null) {
			prevSibs = new HashSet<String>();
			parentToChildPaths.put(p, prevSibs);
		}
		prevSibs.add(path);
		activePaths.add(path);
		activePathsSize++;
	}
	
	/**
	 * Pops the closing element and clears its child set, so the next instance of that path starts
	 * with no siblings seen and repetition counts only within one instance.
	 */
	private void removeActivePath(String path) {
		String p = activePaths.get(activePathsSize - 1);
		activePaths.remove(--activePathsSize);
		Set<String> childPaths = parentToChildPaths.get(p);
		if (childPaths != null) {
			childPaths.clear();
		}
	}
	
	private void addToTemplate(Node node, String path) {
		if (path == null) {
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			if (node.getNodeValue().trim().equals("")) {
				return;
			}
		}
		long cval = -1;
		if (templateNodes.get(path) == null) {
			templateNodes.put(path,node.cloneNode(false));
			templateNodeCounts.put(path, 1L);
			uniqueDocOrderedPaths.add(path);
		} else {
			cval = templateNodeCounts.get(path);
			if (cval >= 1) {
				templateNodeCounts.put(path,cval + 1L);
			}
		}
		NamedNodeMap atts = node.getAttributes();
		if (atts != null) {
			int sz = atts.getLength();
			for (int i = 0; i < sz; ++i) {
				Node att = atts.item(i);
				String attPath = path + "/@" + att.getNodeName();
				Node existingAtt = templateNodes.get(attPath);
				if (existingAtt == null) {
					uniqueDocOrderedPaths.add(attPath);
					templateNodes.put(attPath, att.cloneNode(true));
					templateNodeCounts.put(attPath,1L);
				} else {
					String attName = att.getNodeName();
					cval = templateNodeCounts.get(attPath);
					if (attName.equals("xmlns")) {
						// default NS <- see if it was undeclared in the past, and if so, treat it
						// as always undeclared.  Assumes undeclared instances will show up before
						// declared instances, so there is no need to undeclare it.
						String existingURI = existingAtt.getNodeValue().trim();
						boolean undecl = existingURI.length() == 0;
						String currURI = att.getNodeValue().trim();
						if (!undecl && currURI.length() == 0) {
							templateNodes.put(attPath, att.cloneNode(true));
						}
					}
					templateNodeCounts.put(attPath, cval + 1L); 
				}
			}
		}
	}
	
	/**
	 * Gives the element a step name whose prefix is fixed per namespace URI, so one element spelt
	 * with different prefixes maps to one path. A new URI keeps its prefix unless it is the
	 * default namespace or that prefix already belongs to another URI; then a numbered damia_ns_
	 * prefix is made. For example, a first <entry xmlns="u"> gives damia_ns_0:entry, and a later
	 * <y:entry xmlns:y="u"> gives damia_ns_0:entry too.
	 */
	private String getStepName(Node n) {
		if (n.getNodeType() != Node.ELEMENT_NODE) {
			return n.getNodeName();
		}
		Element e = (Element)n;
		String name = e.getNodeName();
		String uri = e.getNamespaceURI();
		String prefix = e.getPrefix();
		if (prefix == null) {
			int p = name.indexOf(":");
			if (p >= 0) {
				prefix = name.substring(0, p);
			} else if (uri != null) {
				prefix = "xmlns"; // default NS
			}
		}
		if (uri == null) {
			if (prefix == null) {
				uri = e.lookupNamespaceURI(null);
				if (uri != null && uri.trim().length() > 0) {
					prefix = "xmlns";
				} else {
					uri = null;
				}
			} else {
				uri = e.lookupNamespaceURI(prefix);
			}
		}
		if (uri == null) {
			return name;
		}
		String existingPrefix = templatePrefixes.get(uri);
		if (existingPrefix != null && !existingPrefix.equals(prefix)) {
			prefix = existingPrefix;
			int pos = name.indexOf(":");
			if (pos > 0) {
				name = prefix + ":" + name.substring(pos + 1);
			} else {
				name = prefix + ":" + name;
			}
		} else if (existingPrefix == null) {
			if ("xmlns".equals(prefix)) {
				prefix = "damia_ns_" + prefixId++;
				name = prefix + ":" + name;
			} else if (templatePrefixes.containsValue(prefix)) {
				prefix = "damia_ns_" + prefixId++;
				int pos = name.indexOf(":");
				name = prefix + ":" + name.substring(pos + 1);
			}
		}
		templatePrefixes.put(uri, prefix);
		return name;
	}
	
	/**
	 * Walks the paths in first-seen order, attaching each clone to the clone recorded for its
	 * parent path, or to a shallow copy of the document element when the parent is ".". A parent
	 * path with no recorded node raises CDHEN5040E.
	 */
	private Element finishTemplate(
            Element docElement) throws DamiaException {
		Element parent;
		Node currNode;
		docElement = (Element)docElement.cloneNode(false);
		for (String p : uniqueDocOrderedPaths) {
			currNode = templateNodes.get(p);
			int pos = p.lastIndexOf("/");
			String parentPath = p.substring(0,pos);
			if (currNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				boolean omit = false;
				String attName = currNode.getNodeName();
				// An xmlns declaration is kept only if seen as often as its element, for example 3
				// against 3. Otherwise it is also removed from the element clone, since a shallow
				// element clone copies attributes.
				if (attName.equals("xmlns")) {
					Long count = templateNodeCounts.get(p);
					omit = !count.equals(templateNodeCounts.get(parentPath));
				}
				if (omit) {
					Element owner = (Element)templateNodes.get(parentPath);
					if (owner != null) {
						owner.removeAttribute(attName);
					}
					continue;
				}
			}
			if (parentPath.trim().equals("") || parentPath.equals(".")) {
				if (currNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					docElement.setAttributeNode((Attr)currNode);
				} else {
					docElement.appendChild(currNode);
				}
			} else {
				parent = (Element)templateNodes.get(parentPath);
				if (parent != null) {
					if (currNode.getNodeType() == Node.ATTRIBUTE_NODE) {
						parent.setAttributeNode((Attr)currNode);
					} else {
						parent.appendChild(currNode);
					}
				} else {
					throw new DamiaException("CDHEN5040E.ss.inv.template", 
                            new String[]{parentPath});
				}
			}
		}
		// Back to the implicit root element alone, as the constructor leaves it, for the next build
		activePaths.clear();
		activePaths.add(".");
		// locallyRepeatingPaths and templatePrefixes are left as they are, for a later
		// insertLRPAtts call.
		templateNodes.clear();
		templateNodeCounts.clear();
		parentToChildPaths.clear();
		uniqueDocOrderedPaths.clear();
		elemPathBuilder.replace(0, Integer.MAX_VALUE, ".");
		
		// The template takes the place of the emptied document element, so absolute paths run on it
		// (an EXTRACT of "//name" in a feed-format preview) find its nodes.
		docElement.getOwnerDocument().replaceChild(docElement, docElement.getOwnerDocument().getDocumentElement());
		return docElement;
	}
	
	/**
	 * Orders paths by step count, so ./a/b with 3 steps sorts before ./a/b/c with 4. Ties are
	 * broken alphabetically, so distinct paths never compare equal and all stay in the TreeSet.
	 */
	private class PathLengthComparator implements Comparator<String> {
		int multiplier; // -1 => returns shortest first, 1 => longest first
		
		public PathLengthComparator(boolean shortestFirst) {
			this.multiplier = (shortestFirst) ? -1 : 1;
		}
		
		@Override
		public int compare(String p1, String p2) {
			// path length is approximated by the number of steps, found by
			// splitting on the forward slash
			int len1 = p1.split("/").length;
			int len2 = p2.split("/").length;
			if (len1 < len2) {
				return multiplier;
			} else if (len1 > len2) {
				return -1 * multiplier;
			} else {
				return p1.compareTo(p2);
			}
		}
		
	}

}
