package com.ibm.damia.util;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Serialize {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * Serializes a list of items as an XML document
     * @param itemCollection the items that need to be serialized as
     *                       a String
     * @return the serialized items
     * @throws DamiaException If items within the list cannot be serialized
     */
    public static String getSerializedDamiaSequence(List<DamiaItem> itemCollection) throws DamiaException {
        final StringBuilder resultDoc = new StringBuilder();
    
        resultDoc.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    
        // Items are concatenated after the declaration with no wrapping element. An empty list
        // yields only the declaration line.
        for (DamiaItem item : itemCollection) {
            resultDoc.append(item.getSerializedValue());
        }

        return resultDoc.toString();
    }

    /** 
     * Convert an array of bytes to a string of hex digits.
     * @param bytes an array of bytes.
	 * @return a string version of the hex digits.
	 */
	private static String bin2hex(byte[] bytes) {
		if(bytes == null) {
			return null;			
		}

		StringBuilder sb = new StringBuilder(2*bytes.length);

		for(int b: bytes) {
			sb.append(Integer.toHexString(b));
		}
		return sb.toString();
	}

	
    /**
     * Serialize variable mapping preview data to caller
     * @param inseq the list of in scope sequence variables
     * @param tupleArray an ArrayList of DamiaTuple(s)
     * @param numOfItems the returned number of items for each sequence variable
     * @return a serialized format of the de-referenced tuple data
     * @throws DamiaException If items cannot be serialized
     */
    private static String serializePreviewTuple(String inseq[], int numOfItems, ArrayList<DamiaTuple> tupleArray)
        throws DamiaException {
        String seqvar;
        DamiaTuple tuple;
        Iterator<DamiaSequence> itr;
        DamiaSequence seq;
        StringBuilder sb = new StringBuilder();

        int nTuples = tupleArray.size();
        for (int i = 0; i < nTuples; i++) {
            // numOfItems caps both the number of tuples and the items written per sequence. 0
            // writes none, and a negative value writes all.
            if (i == numOfItems)
                break;
            
            tuple = tupleArray.get(i);
            sb.append("<tuple num=\"").append(i).append("\">");
            if (inseq != null) {
                int nSeqs = inseq.length;
                for (int j = 0; j < nSeqs; j++) {
                    seqvar = inseq[j];
                    // a sequence the tuple lacks (one side of a union, say) is shown empty
                    sb.append(serializePreviewSequence(seqvar, tuple.hasSequence(seqvar) ? tuple.getSequence(seqvar) : new DamiaSequence(seqvar), numOfItems));                
                }
            } else {
                itr = tuple.iterator();
                while (itr.hasNext()) {
                    seq = itr.next();
                    seqvar = seq.getName();
                    sb.append(serializePreviewSequence(seqvar, seq, numOfItems));
                }                
            }
            sb.append("</tuple>");
        }

        return sb.toString();
    }
    
    /**
     * Serializes the sequences of each tuple as feed results with a template
     * @param inseq the list of in scope sequence variables
     * @param bufferSize the returned number of tuples and of items for each sequence variable
     * @param tupleArray an ArrayList of DamiaTuple(s)
     * @param nsDecls namespace declarations passed to the template builder
     * @return a serialized String formatted to feed the caller
     * @throws DamiaException
     */
    private static String feedSerializePreviewTuple(String inseq[], int bufferSize, ArrayList<DamiaTuple> tupleArray, Map<String, String> nsDecls)
    throws DamiaException {
        String seqvar;
        DamiaTuple tuple;
        Iterator<DamiaSequence> itr;
        DamiaSequence seq;
        StringBuilder sb = new StringBuilder();

        int nTuples = tupleArray.size();
        for (int i = 0; i < nTuples;  i++) {
            tuple = tupleArray.get(i);
            // bufferSize caps both the tuples and the items in each sequence's data. A negative
            // value never stops this loop.
            if (i == bufferSize)
                break;
            if (inseq != null) {
                int nSeqs = inseq.length;
                for (int j = 0; j < nSeqs; j++) {
                    seqvar = inseq[j];
                    sb.append(feedSerializePreviewSequence(seqvar, tuple.hasSequence(seqvar) ? tuple.getSequence(seqvar) : new DamiaSequence(seqvar), bufferSize, nsDecls));                
                }
            } else {
                itr = tuple.iterator();
                while (itr.hasNext()) {
                    seq = itr.next();
                    seqvar = seq.getName();
                    sb.append(feedSerializePreviewSequence(seqvar, seq, bufferSize, nsDecls));
                }                
            }
            
        }
        
        return sb.toString();
    }

    
    /**
     * Serialize an item sequence for caller preview mode
     * @param seqvar
     * @param seq
     * @param numOfItems the size of how much data to return to the caller
     * @return the serialized string format of the item sequence
     */
    private static String serializePreviewSequence(String seqvar, DamiaSequence seq, int numOfItems) {
        DamiaItem item;
        Iterator<DamiaItem> itr;
        StringBuilder sb = new StringBuilder();

        sb.append("<seq alias=\"").append(seqvar).append("\">");
        int num = 0;
        itr = seq.iterator();
        while (itr.hasNext()) {
            // A negative numOfItems never matches, so every item is written.
            if (num == numOfItems)
                break;
            item = itr.next();
            sb.append("<item>").append(previewValue(item)).append("</item>");
            num++;
        }
        sb.append("</seq>");

        return sb.toString();
    }
    
    /** An item's markup; an atomic value is text, escaped as the full run escapes it. */
    private static String previewValue(DamiaItem item) {
        if (item.isAtomic())
            return DomUtils.escapeXml(item.getSerializedValue(), null).toString();
        return item.getSerializedValue();
    }

    private static String feedSerializePreviewSequence(String seqvar, DamiaSequence seq, int numOfItems, Map<String, String> nsDecls) {
        DamiaItem item;
        String itemValue;
        Iterator<DamiaItem> itr;
        StringBuilder sb = new StringBuilder("<result><mhub-data>");
        StringBuilder sb_template = new StringBuilder("<template>");
        Node seqTemplate;
        TemplateBuilder tBuilder;
        
        itr = seq.iterator();
        int num = 0;
        while (itr.hasNext()) {
            item = itr.next();
            // Each item's value is fetched once and reused for both buffers.
            itemValue = previewValue(item);
            // Every item goes into the template, but only the first numOfItems go into the data. A
            // negative limit puts none into the data.
            if (num < numOfItems)
                sb.append(itemValue);
            
            sb_template.append(itemValue);
            num++;
        }

        sb.append("</mhub-data>");
        sb_template.append("</template>");
        
        //Generate template here and LRPAttributes
        tBuilder = new TemplateBuilder();
        seqTemplate = tBuilder.buildTemplate(sb_template.toString());
        sb_template = null;
        
        if (seqTemplate == null) {
            // copy the data between "<result><mhub-data>" and "</mhub-data>" into the template
            StringBuilder itemData = new StringBuilder();
            // The copy skips the 19 characters of "<result><mhub-data>" at the start and the 12 of
            // "</mhub-data>" at the end, leaving only the item data to serve as the template.
            itemData.append(sb, 19, sb.length() - 12);
            sb.append("<mhub-meta><template>");
            sb.append(itemData.toString());
            sb.append("</template></mhub-meta>");
        }
        else {
            //Insert LRPAttributes and mark optional elements        	
            tBuilder.insertLRPAtts(seqTemplate, nsDecls);
            
            sb.append("<mhub-meta>");
            
            //Serialize Template Node
            Serialize.DomToXML(seqTemplate, false, sb);
            sb.append("</mhub-meta>");
        }

        sb.append("</result>");
        
        return sb.toString();
    }

    /**
     * Serializes variable previews for the caller
     * @param inseq
     * @param tupleArray an ArrayList of DamiaTuple(s)
     * @param numOfItems the returned number of items for each sequence variable
     * @return a serialized stream of data to feed the caller
     * @throws DamiaException
     */
    public static String getSerializedPreview(String[] inseq, int numOfItems, ArrayList<DamiaTuple> tupleArray)
        throws DamiaException {
        StringBuilder sb = new StringBuilder();

        sb.append("<preview>");
        sb.append(serializePreviewTuple(inseq, numOfItems, tupleArray));
        sb.append("</preview>");

        return sb.toString();
    }
    
    /**
     * Serializes variable previews as feed results for the caller
     * @param tupleArray an ArrayList of DamiaTuple(s)
     * @param numOfItems the returned number of items for each sequence variable
     * @param nsDecls namespace declarations passed to the template builder
     * @return a serialized stream of data to feed the caller
     * @throws DamiaException
     */
    public static String getFeedSerializedPreview(String[] inseq, int numOfItems, ArrayList<DamiaTuple> tupleArray, Map<String, String> nsDecls)
    throws DamiaException {
        // No element wraps the result: it is one <result> element per sequence of each tuple, in
        // order.
        return feedSerializePreviewTuple(inseq, numOfItems, tupleArray, nsDecls);
    }

	private static final String XMLNS = "xmlns";
	private static final String XMLNS_COLON = "xmlns:";
	public static final String UNDECLARE_DEFAULT_URI = "UNDECLARE_XMLNS";

	/**
	 * Declaration stacks. dDeclTracker holds prefixes newly put in scope, which are removed when
	 * their element closes. cDeclTracker holds prefix and old URI pairs that were rebound, which
	 * are restored. The entries from one start tag form one block, opened by a null marker.
	 */
	private final List<String> dDeclTracker = new ArrayList<String>();
	private final List<String> cDeclTracker = new ArrayList<String>();
	// Use trackedId to denote when top of trackedList contains relevant data 
	private int dDeclTrackerSize = -1;
	/**
	 * The tracked id is the ancestor index owning the top block, or -1. Each size field is the
	 * index of its top entry, so -1 means empty.
	 */
	private int dDeclTrackedId = -1;
	private boolean dDeclTrackInfoAdded = false;
	private int cDeclTrackerSize = -1;
	private int cDeclTrackedId = -1;
	private boolean cDeclTrackInfoAdded = true;
	private final String[] tmpNSInfo = new String[2];
	private final List<Node> wrkList = new ArrayList<Node>();
	private final List<Node> ancestors = new ArrayList<Node>();
	int workingCnt = -1;
	int ancestorCnt = -1;
	
	public static StringBuilder DomToXML(Node node, boolean xmlHeader, StringBuilder sb) { 
		if(sb == null) {
			sb = new StringBuilder();
		}

		if(xmlHeader) {
			sb.append("<?xml version=\"1.0\"?>");
		}
		
		// A fresh instance is used per call because the tracking stacks are instance state. The
		// empty prefix map means every namespace is declared where it is first used.
		Serialize serializer = new Serialize();
		return serializer.DomToXML(node, sb, new HashMap<String, String>());
	}

	public StringBuilder DomToXML(Node node, StringBuilder sb,
	    Map<String, String> inScopePrefixes) {
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE: {
			NodeList nl = node.getChildNodes();
			int sz = nl.getLength();
			for (int i = 0; i < sz; i++) {
				DomToXML(nl.item(i), sb, inScopePrefixes);
			}
			break;
		}
		case Node.ELEMENT_NODE: {
			serializeElement(node, sb, inScopePrefixes);
			break;
		}
		case Node.TEXT_NODE: {
			DomUtils.escapeXml(node.getNodeValue(), sb);
			break;
		}
		case Node.CDATA_SECTION_NODE: {
			sb.append("<![CDATA[");
			sb.append(node.getNodeValue());
			sb.append("]]>");
			break;
		}
		// A lone attribute is scoped like an empty element: any declaration it needs is written
		// and then dropped from scope straight after.
		case Node.ATTRIBUTE_NODE: {
			dDeclTrackInfoAdded = false;
			cDeclTrackInfoAdded = false;

			serializeAttribute(node, sb, inScopePrefixes);

			if(dDeclTrackInfoAdded) {
				dDeclTrackedId = -1;
			}
			if(cDeclTrackInfoAdded) {
				cDeclTrackedId = -1;
			}

			popNodeNSDecls(inScopePrefixes, -1);
			break;
		}
        case Node.COMMENT_NODE: {
			sb.append("<!--");
			DomUtils.escapeXml(node.getNodeValue(), sb);
			sb.append("-->");
			break;
		}
		default:{
			DomUtils.escapeXml(node.getNodeValue(), sb);
		}
		}

		return sb;
	}

	@SuppressWarnings("unchecked")
	private void serializeElement(Node ele, StringBuilder sb,
	    Map<String, String> inScopePrefixes) {

		Node node = ele;
		Node parent = null;
		String nodeName = null;

        // Nested DomToXML calls below (user-data nodes, text) share these stacks. Recording the
        // bottoms makes this call unwind only the entries above them.
        int ancestorStackBottom = ancestorCnt;
        int workStackBottom = workingCnt;

		wrkList.add(node);
		workingCnt++;

		while(workingCnt > workStackBottom) {
			node = wrkList.get(workingCnt);

			// Before a node is written, every open ancestor that is not its parent is closed. This
			// is where the end tags of finished sibling subtrees are written.
			while( (ancestorCnt > ancestorStackBottom)
				   && (node.getParentNode() != ancestors.get(ancestorCnt)) ) {
				parent = ancestors.remove(ancestorCnt);
				finishSerialization(parent, sb, inScopePrefixes, ancestorCnt--);
			}

			nodeName = node.getNodeName();
			// Add LRP attributes and text nodes
			final Object userData = node.getUserData(nodeName);
			
			if(userData != null) {
				final List<Node> nl = (List<Node>)userData;
				boolean doneWithNode = nl.isEmpty();
				if(!doneWithNode) {
					if(nl.get(0).getNodeType() != Node.ATTRIBUTE_NODE) {
						for(Node n: nl) {
							DomToXML(n, sb, inScopePrefixes);
						}
						doneWithNode = true;
					}
				}
				if(doneWithNode) {
					wrkList.remove(workingCnt--);
					continue;
				}
			}			

			if(node.getNodeType() != Node.ELEMENT_NODE) {
				DomToXML(node, sb , inScopePrefixes);
				wrkList.remove(workingCnt--);
				continue;
			}

			sb.append("<");
			sb.append(nodeName);

			// Clearing the flags makes every declaration emitted for this start tag land in one
			// new block.
			dDeclTrackInfoAdded = false;
			cDeclTrackInfoAdded = false;

			if(userData != null) {
				serializeAttributeList((List<Attr>)userData, sb, inScopePrefixes);
			} else {
				serializeAttributeList(node.getAttributes(), sb, inScopePrefixes);
			}

			// tmpNSInfo is shared scratch that each attribute refills. The element's own prefix
			// and URI are therefore fetched after the attributes and read straight away.
			DomUtils.getNSPrefixAndURI(node, tmpNSInfo);
			
			declareNSDeclIfMissing(node, tmpNSInfo[0], tmpNSInfo[1], sb, inScopePrefixes);

			final NodeList children = node.getChildNodes();
			
			// A node with no children self-closes. Its declarations get id -1 and are popped at
			// once, so they never reach its siblings.
			if(children.item(0) == null) {
				sb.append("/>");
				
				wrkList.remove(workingCnt--);

				if(dDeclTrackInfoAdded) {
					dDeclTrackedId = -1;
				}
				if(cDeclTrackInfoAdded) {
					cDeclTrackedId = -1;
				}

				popNodeNSDecls(inScopePrefixes, -1);
				continue;
			} else {
				sb.append(">");
			}

			wrkList.remove(workingCnt--);

			// Children are pushed last to first, so the first child is on top and is written
			// first.
			for(int i = children.getLength() - 1; i >= 0; i--) {
				wrkList.add(children.item(i));
				workingCnt++;
			}
			
			ancestors.add(node);
			ancestorCnt++;

			// The block is tagged with this element's ancestor index as a decimal string, because
			// the trackers hold strings. finishSerialization pops it when the end tag is written.
			if(dDeclTrackInfoAdded) {
				dDeclTrackedId = ancestorCnt;
				dDeclTracker.add(""+ancestorCnt);
				dDeclTrackerSize++;
			}
			if(cDeclTrackInfoAdded) {
				cDeclTrackedId = ancestorCnt;
				cDeclTracker.add(""+ancestorCnt);
				cDeclTrackerSize++;
			}
		}

		while(ancestorCnt > ancestorStackBottom) {
			parent = ancestors.remove(ancestorCnt);
			finishSerialization(parent, sb, inScopePrefixes, ancestorCnt--);
		}
	}
	
	private void serializeAttributeList(NamedNodeMap attrList, StringBuilder sb,
	    Map<String, String> inScopePrefixes) {
		// Non-element nodes have no attribute map, so null counts as empty.
		int sz = attrList == null ? 0 : attrList.getLength();

		for (int i = 0; i < sz; i++) {
			Attr att = (Attr)attrList.item(i);
			final String attName = att.getNodeName();
			if (attName.equals(XMLNS) || attName.startsWith(XMLNS_COLON)) {
				serializeNSDecl(att, sb, inScopePrefixes);
			} else {
				serializeAttribute(att, sb, inScopePrefixes);
			}
		}
	}

	private void serializeAttributeList(List<Attr> attrList, StringBuilder sb,
	    Map<String, String> inScopePrefixes) {
		if(attrList.isEmpty()) {
			return;
		}
		
		for (Attr att : attrList) {
			final String attName = att.getNodeName();
			if (attName.equals(XMLNS) || attName.startsWith(XMLNS_COLON)) {
				serializeNSDecl(att, sb, inScopePrefixes);
			} else {
				serializeAttribute(att, sb, inScopePrefixes);
			}
		}
	}

	private void serializeNSDecl(Node attr, StringBuilder sb,
	    Map<String, String> inScopePrefixes) {
		String prefix = null;
		String attName = attr.getNodeName();
		if (attName.equals(XMLNS)) {
			prefix = XMLNS;
		} else {
			// Strips the 6 characters of "xmlns:", so "xmlns:a" gives prefix "a".
			prefix = attName.substring(6);
		}
		// Declarations already on the element go through the same check, so any that repeat the
		// in-scope binding are dropped.
		declareNSDeclIfMissing(null, prefix, attr.getNodeValue(), sb, inScopePrefixes);
	}

	private void serializeAttribute(Node attr, StringBuilder sb, Map<String, String> inScopePrefixes) {
		DomUtils.getNSPrefixAndURI(attr, tmpNSInfo);

		declareNSDeclIfMissing(attr, tmpNSInfo[0], tmpNSInfo[1], sb, inScopePrefixes);
		sb.append(" ");
		sb.append(attr.getNodeName());
		sb.append("=\"");
		DomUtils.escapeXml(attr.getNodeValue(), sb);
		sb.append("\"");
	}

	private void declareNSDeclIfMissing(Node node, String prefix, String nsURI, StringBuilder sb,
	    Map<String, String> inScopePrefixes) {
		// A node with no namespace emits xmlns="" only when it is flagged with
		// UNDECLARE_DEFAULT_URI and a default namespace is in scope. Otherwise nothing is
		// declared.
		if(nsURI == null && node != null) {
			if(node.getUserData(UNDECLARE_DEFAULT_URI) != null
				&& inScopePrefixes.containsKey(XMLNS)) {
				nsURI = "";
				prefix = XMLNS;
			} else {
				return;
			}
		}
		// The xml prefix is never declared, and the default namespace is keyed as "xmlns". A
		// prefix already bound to the same URI is not written again. A prefix bound to a different
		// URI is written and its old URI saved for restoring. Only brand-new prefixes are queued
		// for removal.
		if(prefix != null && !"xml".equals(prefix)) {
			boolean declareIt = true;
			boolean clobbered = false;

			String oldURI = inScopePrefixes.get(prefix);
			if(oldURI != null) {
				if(oldURI.equals(nsURI)) {
					declareIt = false;
				} else {
					clobbered = true;
					if(!cDeclTrackInfoAdded) {
						cDeclTracker.add(null);
						cDeclTrackInfoAdded = true;
						cDeclTrackerSize++;
					}
					cDeclTracker.add(prefix);
					cDeclTracker.add(oldURI);
					cDeclTrackerSize += 2;
				}
			}
			if(!declareIt) {
				return;
			}
			sb.append(" ");
			if(!prefix.equals(XMLNS)) {
				sb.append(XMLNS_COLON);
			}
			sb.append(prefix);
			sb.append("=\"");
			DomUtils.escapeXml(nsURI, sb);
			sb.append("\"");

			if(!clobbered) {
				if(!dDeclTrackInfoAdded) {
					dDeclTracker.add(null);
					dDeclTrackInfoAdded = true;
					dDeclTrackerSize++;
				}
				dDeclTracker.add(prefix);
				dDeclTrackerSize++;
			}
			inScopePrefixes.put(prefix, nsURI);
		}
	}

	private void finishSerialization(Node n,  StringBuilder sb,
	    Map<String, String> inScopePrefixes, int trackingId) {
		sb.append("</");
		sb.append(n.getNodeName());
		sb.append(">");
		popNodeNSDecls(inScopePrefixes, trackingId);
	}

	/**
	 * Pops the declaration block whose owner id equals trackingId. An attribute or an empty
	 * element owns id -1, and its block is popped right after its tag is written. A d-block on the
	 * stack reads [null, prefix..., id] and a c-block reads [null, prefix, oldURI, ..., id].
	 * skipLast drops the id string on top, the null marker ends the block, and the id below it
	 * becomes the tracked one.
	 */
	private void popNodeNSDecls(Map<String, String> inScopePrefixes, int trackingId) {
		String pfx = null;

		if(trackingId == dDeclTrackedId) {
			boolean skipLast = !(trackingId == -1);
			while(dDeclTrackerSize >= 0) {
				pfx = dDeclTracker.remove(dDeclTrackerSize--);
				if(skipLast) {
					skipLast = false;
				} else if(pfx != null) {
					inScopePrefixes.remove(pfx);
				} else {// null entry marks the beginning of the decl tracking block
					break;
				}
			}
			if(dDeclTrackerSize >= 0) {
				dDeclTrackedId = Integer.parseInt(dDeclTracker.get(dDeclTrackerSize));
			}
			else {
				dDeclTrackedId = -1;
			}
		}

		String uri = null;
		if(trackingId == cDeclTrackedId) {
			boolean skipLast = !(trackingId == -1);
			while(cDeclTrackerSize >= 0) {
				// Pairs were pushed prefix first, so the URI comes off before its prefix.
				uri = cDeclTracker.remove(cDeclTrackerSize--);
				if(skipLast) {
					skipLast = false;
				} else if (uri != null) {
					pfx = cDeclTracker.remove(cDeclTrackerSize--);
					inScopePrefixes.put(pfx, uri);
				} else {
					break;
				}
			}
			if(cDeclTrackerSize >= 0) {
				cDeclTrackedId = Integer.parseInt(cDeclTracker.get(cDeclTrackerSize));
			}
			else {
				cDeclTrackedId = -1;
			}
		}
	}	
}
