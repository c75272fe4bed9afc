/*
 * Builds one XML result per input tuple from a template document and attaches it to the tuple as a
 * sequence named by outvar. open validates the settings and parses the template once. It also
 * compiles one Jaxen XPath per template path used by substitutions, renames and namespace
 * declarations, caching them in xpathObjMap. next pulls a tuple from the input operator and takes
 * one of two paths. In container mode it gathers the mapped sequences' nodes and attributes into a
 * DamiaContainer. Otherwise it copies the template, replaces each matched node with its sequence
 * items, then propagates changed namespace URIs and applies renames; open must precede next, and
 * close and destroy release the input operator and caches.
 */
package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaContainer;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.XPathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;

import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;

public class Construct extends BaseOperator {
	 
	 static final String copyright() {
		    return "\n\nLicensed Materials - Property of Acme Works\nPackage: com.ibm.damia\n(C) Copyright Acme Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n";
	 }
	
	 private static final long serialVersionUID = -2820610651378214355L;
	
	/**
	 * Prefix scopes understood by renameNode: SELF limits a prefix change to the renamed node,
	 * while SUBTREE_URI also moves descendants that share the node's old namespace URI to the new
	 * prefix.
	 */
	private static final String RENAME_SELF = "SELF";
	private static final String RENAME_SUBTREE_URI = "SUBTREE_URI";
	
	private BaseOperator inop = null;
	private String outdoc = null;
	private String outvar = null;
	/**
	 * Maps a template XPath to the name of the sequence whose items replace the nodes it selects;
	 * in container mode each key carries a "$variable" suffix that open strips.
	 */
	private Map<String,String> substitutions = null;
	// The key in this Map is the template path to a namespace declaration,
	// the value is the prefix of that declaration.
	private Map<String,String> nsSubstitutions = null;
	/**
	 * Template paths whose replacement variable was passed as a nested variable to
	 * setSubstitutions; renameNode keeps a matching namespace declaration for these paths instead
	 * of removing it.
	 */
	private Set<String> sipSubstitutions = null;
	/**
	 * Maps a namespace-declaration substitution path to the XPath of the element that owns the
	 * declaration, so the compiled query selects that owner element.
	 */
	private transient Map<String,String> nsDeclRepOwnerPaths = null;
	/**
	 * Each value holds four entries: the sequence name giving the new name, the sequence name
	 * giving the new prefix, the prefix scope, and the old prefix, which is non-null only for
	 * namespace declaration renames.
	 */
	private Map<String,String[]> nodeRenames = null;
	/**
	 * Owner element XPaths for namespace declaration renames, keyed like nsDeclRepOwnerPaths.
	 */
	private transient Map<String,String> nsDeclRenameOwnerPaths = null;
	/**
	 * Parsed once at the first open and reused afterwards; constructCopy imports a fresh copy of
	 * its root for every tuple, so this template itself is not edited there.
	 */
	private Document outdocAsDom = null;
	private transient DocumentBuilder dBuilder = null;
	/**
	 * Compiled XPath per template path; rebuilt by open and dropped by close.
	 */
	private transient Map<String,XPath> xpathObjMap;
	/**
	 * Namespace context taken from one compiled XPath and handed to every container built.
	 */
	private transient NamespaceContext nsContext;
	private boolean asContainer = false;
	/**
	 * Containers handed out in container mode, kept so destroy can release each one.
	 */
	private transient List<DamiaContainer> containers;
	private boolean returnAtLeastOneTuple = false;
	/**
	 * Armed from returnAtLeastOneTuple in open and cleared after the first result, so an input
	 * that ends at once still yields one tuple.
	 */
	private transient boolean needOneMoreTuple;
	private boolean wrapAttsAndText = false;
	private List<String> repVarsInTemplateOrder = null;
	/**
	 * Template namespace declarations keyed "prefix:ownerPath" with the URI as value; the key
	 * prefix "xmlns" marks a default namespace declaration.
	 */
	private Map<String,String> userNSDecls = null;
	/**
	 * Paths of template default namespace declarations that no substitution or rename targets;
	 * after each copy their URI is pushed down the owner's subtree.
	 */
	private transient Set<String> defaultNSDeclsToPropagate = null;
	private String origTemplatePath = null;
	/**
	 * Per-declaration-name merge of namespace declarations across several sequences in container
	 * mode; a null value marks a name seen with conflicting URIs.
	 */
	private transient Map<String,Attr> tempPrefixToNSDeclMap;
	
	public void setInop(BaseOperator inop) {
		this.inop = inop;
	}

	public void setOutdoc(String doc) {
		this.outdoc = FunctionUtils.stripslashes(doc);
	}

	public void setOutvar(String var) {
		this.outvar = var;
	}

	public void setContainerMode(boolean asContainer) {
		this.asContainer = asContainer;
	}
	
	public void setOneTupleMinimum(boolean atLeastOne) {
		this.returnAtLeastOneTuple = atLeastOne;
	}
	
	public void setAttributeAndTextWrapping(boolean wrap) {
		this.wrapAttsAndText = wrap;
	}

	public void setRepVarsInTemplateOrder(List<String> repVars) {
		this.repVarsInTemplateOrder = repVars;
	}
	
	public void setSubstitutions(Map<String,String> subs) {
		setSubstitutions(subs,null);
	}

	/**
	 * Besides storing the map, records for each path whether its variable is nested and, when the
	 * XPath names a namespace prefix, that prefix, which marks the path as a namespace declaration
	 * replacement.
	 */
	public void setSubstitutions(Map<String,String> subs, List<String> nestedICVars) {
		this.substitutions = subs;
		for (String tPath : subs.keySet()) {
	         String repVar = subs.get(tPath);
	         if (nestedICVars != null && nestedICVars.contains(repVar)) {
		       if (sipSubstitutions == null)
		    	   sipSubstitutions = new HashSet<String>();
		       sipSubstitutions.add(tPath);
	         }
	         String nsPrefix = XPathUtils.getNSPrefixFromXPath(tPath);
	         if (nsPrefix != null) {
	        	 if (nsSubstitutions == null)
	        		nsSubstitutions = new HashMap<String,String>();
	        	nsSubstitutions.put(tPath, nsPrefix);
	        }
		}
	}
	
	/**
	 * A reverse-ordered TreeMap iterates deeper paths before their ancestors when one path is a
	 * prefix of another, e.g. "/a/b" comes before "/a"; a null argument leaves the current renames
	 * in place.
	 */
	public void setRenames(Map<String,String[]> renames) {
		if (renames != null) {
			nodeRenames = new TreeMap<String,String[]>(Collections.reverseOrder());
			nodeRenames.putAll(renames);
		}
		
		
	}
	
	public void setUserNSDecls(Map<String,String> decls) {
		this.userNSDecls = decls;
	}
	
	public void setOriginalTemplatePath(String tPath) {
		this.origTemplatePath = tPath;
	}

	@Override
	public void close() {
		// Dropping the XPath cache makes the next open compile fresh XPath objects.
		inop.close();
		if (xpathObjMap != null) {
			xpathObjMap.clear();
			xpathObjMap = null;
		}
	}

	@Override
	public void destroy() {		
		if (this.inop != null) 
			this.inop.destroy();
		if (this.containers != null) {
			for (DamiaContainer dc : this.containers)
				dc.destroy();
			this.containers.clear();
			this.containers = null;
		}
		if (this.nsDeclRepOwnerPaths != null) {
			this.nsDeclRepOwnerPaths.clear();
			this.nsDeclRepOwnerPaths = null;
		}
		if (this.nsDeclRenameOwnerPaths != null) {
			this.nsDeclRenameOwnerPaths.clear();
			this.nsDeclRenameOwnerPaths = null;
		}
		if (this.defaultNSDeclsToPropagate != null) { 
			this.defaultNSDeclsToPropagate.clear();
			this.defaultNSDeclsToPropagate = null;
		}
		if (this.tempPrefixToNSDeclMap != null) { 
			this.tempPrefixToNSDeclMap.clear();
			this.tempPrefixToNSDeclMap = null;
		}		
		this.dBuilder = null;
		this.nsContext = null;		
	}


	@Override
	public DamiaTuple next() throws DamiaException {

	    // Pulls exactly one input tuple per call, so each output result corresponds to one input
	    // tuple.
	    DamiaTuple intup = this.inop.next();
		// At end of stream a result is still built once if the one-tuple minimum is still pending;
		// otherwise the end marker is passed on.
		if (intup == DamiaConstants.DAMIA_EOS && !needOneMoreTuple) return intup;
		
		DamiaSequence sequence = new DamiaSequence(outvar);
		DamiaItem vitem = (this.asContainer) ? constructContainer(intup) : constructCopy(intup);
		sequence.addItem(vitem);
		
		// The end marker is swapped for a new tuple so the shared marker object is not given the
		// output sequence.
		if (intup == DamiaConstants.DAMIA_EOS)
			intup = new DamiaTuple();		
		intup.addSequence(sequence);
		this.needOneMoreTuple = false;

	    return intup;
	}

	@Override
	public void open() throws DamiaException {



		// Each required setting is checked before the input operator is opened, so a misconfigured
		// operator fails without opening its input.
		if (this.inop == null)
			throw new DamiaException("CDHEN0060E.noinpop");


		if (this.outvar == null)
			throw new DamiaException("CDHEN0120E.nooutseq");


		if (this.outdoc == null)
			throw new DamiaException("CDHEN0110E.nooutdoc");


		if (this.substitutions == null)
			throw new DamiaException("CDHEN1050E.construct.submissing");
		
		// Rearmed on every open, so each run can yield its minimum tuple again.
		this.needOneMoreTuple = this.returnAtLeastOneTuple;

		this.inop.bindIn(this.bindxprs);
		this.inop.open();

		if (this.asContainer)
			this.containers = new ArrayList<DamiaContainer>();
		
		// open the components
		try {
			// The template is parsed only when no parsed copy exists yet, so a reopen reuses the
			// earlier parse.
			if (this.outdocAsDom == null)
				this.outdocAsDom = DomUtils.stringToDom(this.outdoc);
			this.dBuilder = DomUtils.getNewDocBuilder();
		} catch (LSException e) {
			throw new DamiaException("CDHEN1030E.construct.otmplparserr",new String[] { e.getMessage()});
		}
		
		// setup the XPath objects for queries based upon the substitutions map
		// use the context namespace map...add the namespaces
		// pls note that all XPath expressions are relative to the output document <outdoc> root

		boolean atLeastOneXPath = false;
		
		try {
			// Must exist before preLoadNSDeclInfo runs, because that method stores XPath objects
			// into it.
			this.xpathObjMap = new HashMap<String,XPath>();
			// First pass to prepare for cross-context namespace declarations,
			// and create the appropriate XPath objs in the map.
			preLoadNSDeclInfo();
	
		for (String replacement: this.substitutions.keySet()) {
			if (replacement == null)
				throw new DamiaException("CDHEN1040E.construct.replacemissing");
			
			// Strips the variable suffix, e.g. "/root/item$x" becomes "/root/item"; in this mode
			// the loop stops after the first key, so only one XPath is compiled.
			if (asContainer) {
				// this replacement looks like originalxpath$variablename <- remove the variable name
				int pos = replacement.lastIndexOf("$");
				replacement = replacement.substring(0,pos);
			}
	
			// For a namespace declaration substitution the query runs on the owner element path,
			// while the map key stays the template path so constructCopy can look it up.
			String xp = 
				(this.nsDeclRepOwnerPaths == null) ? 
						null : this.nsDeclRepOwnerPaths.get(replacement);
			if (xp ==  null) 
				xp = replacement;			
			if (!this.xpathObjMap.containsKey(replacement))
			   this.xpathObjMap.put(replacement,createXPObject(xp));
			atLeastOneXPath = true;
			if (asContainer)
				break;
		}

		// Second pass to prepare for renames.
		if (nodeRenames != null && !nodeRenames.isEmpty()) {
			for (String renamePath : nodeRenames.keySet()) {
				if (!this.xpathObjMap.containsKey(renamePath))
					this.xpathObjMap.put(renamePath,createXPObject(renamePath));
				atLeastOneXPath = true;;
			}
		}
		
		// Every XPath was given the same execution-context namespaces, so the context of any one
		// of them serves all containers.
		if (atLeastOneXPath) 
			this.nsContext = this.xpathObjMap.values().iterator().next().getNamespaceContext();
		
		
		} catch (JaxenException je) {
			throw new DamiaException("CDHEN1020E.construct.invalidreplxpath", new String[] { je.getMessage() });
		}
	}
	
	/**
	 * Compiles the expression and registers every prefix-to-URI pair from the execution context,
	 * so prefixed template paths resolve.
	 */
	private XPath createXPObject(String xp) throws JaxenException {
		XPath xpObj = new DOMXPath(xp);
		Map<String,String> map = this.exeContext.getNSMap();
		for (Iterator<Map.Entry<String,String>> itns = map.entrySet().iterator(); itns.hasNext();) {
			Map.Entry<String,String> entry1 = itns.next();
            xpObj.addNamespace(entry1.getKey(), entry1.getValue());
		}			
		return xpObj;
	}
	
	private void preLoadNSDeclInfo() throws JaxenException {
		
		if (this.userNSDecls != null) {
			// Collect the default namespace declarations of the template whose URI
			// may need to be propagated to their owner's subtree, unless they are
			// already the target of a replacement or a rename.
			
			for (String key : this.userNSDecls.keySet()) {
				// Keys have the form "prefix:ownerPath"; only keys whose prefix is "xmlns", the
				// default namespace declarations, are considered here.
				int pos = key.indexOf(":");
				String prefix = key.substring(0,pos);
				String tPath;
			    if (!"xmlns".equals(prefix)) continue; 
		        String ownerPath = key.substring(pos + 1);
		        // Builds the path of the owner's unnamed namespace node, e.g. "/a/b" yields
		        // "/a/b/namespace::*[not(fn:local-name(.))]", while the XPath compiled for it
		        // selects the owner element "/a/b".
		        tPath = ownerPath + "/namespace::*[not(fn:local-name(.))]";
		        if (substitutions.containsKey(tPath) || 
					(nodeRenames != null && nodeRenames.containsKey(tPath)))
				   continue;
		        if (this.defaultNSDeclsToPropagate == null)
		        	this.defaultNSDeclsToPropagate = new HashSet<String>();
		        
		        this.defaultNSDeclsToPropagate.add(tPath);
                if (!this.xpathObjMap.containsKey(tPath))
                       this.xpathObjMap.put(tPath,createXPObject(ownerPath));

			}
			
			// Now prepare for Namespace declaration replacements
			if (this.nsSubstitutions != null)				
				for (String tPath :  this.nsSubstitutions.keySet()) {
					// The owner path is everything before the last "/namespace::", e.g.
					// "/a/namespace::p" gives "/a".
					String ownerXP = tPath.substring(0,tPath.lastIndexOf("/namespace::"));
					if (!this.xpathObjMap.containsKey(tPath))
						this.xpathObjMap.put(tPath,createXPObject(ownerXP));
					if (this.nsDeclRepOwnerPaths == null)
						this.nsDeclRepOwnerPaths = new HashMap<String,String>();
					this.nsDeclRepOwnerPaths.put(tPath,ownerXP);
				}
		}
		
		// Rename preparation runs whether or not user namespace declarations exist.
		if (this.nodeRenames == null) return;
		// Now prepare for renames of namespace declarations, which may
		// require propagating the prefix change within the subtree of
		// the owner of the namespace declaration.
		for (String tPath: this.nodeRenames.keySet()) {
			String[] renameInfo = this.nodeRenames.get(tPath);
			if (renameInfo == null) continue;
			String prefix = renameInfo[3];
			// only namespace declaration renames carry the old prefix
			if (prefix == null) continue;
			String ownerXP = tPath.substring(0,tPath.lastIndexOf("/namespace::"));
			if (!this.xpathObjMap.containsKey(tPath))
			   this.xpathObjMap.put(tPath,createXPObject(ownerXP));
			if (this.nsDeclRenameOwnerPaths == null)
				this.nsDeclRenameOwnerPaths = new HashMap<String,String>();
			this.nsDeclRenameOwnerPaths.put(tPath, ownerXP);

	    }
		
	}
	
	/**
	 * Gathers non-attribute nodes and attributes from every substitution sequence into one
	 * container. With several sequences, namespace declaration attributes are merged by name: the
	 * first one is kept, and a later one with a different URI turns the entry to null, dropping
	 * it. A default declaration is only kept when every sequence carried one. For example, if
	 * sequence A has xmlns="u1" and sequence B has no default declaration, the default declaration
	 * is left out.
	 */
	private DamiaItem constructContainer(DamiaTuple tuple) throws DamiaException {
		List<Node> inputNodes = new ArrayList<Node>();
		List<Attr> inputAtts =new ArrayList<Attr>();
		int numSeqs = this.substitutions.size();
		boolean excludeDefaultURIDecls = false;
		
		// The merge map is reused across tuples and only created when more than one sequence is
		// mapped.
		if (this.tempPrefixToNSDeclMap != null)
			this.tempPrefixToNSDeclMap.clear();
		else if (numSeqs > 1)
            this.tempPrefixToNSDeclMap = new HashMap<String,Attr>();
		
		for (String var : this.substitutions.values()) {
			DamiaSequence sequence = getSequenceFromTuple(var,tuple);
			boolean seqHasDefaultNSDecl = false;
			int sz = sequence.numItems();
			for (int i=0; i<sz; i++) {
				// Wrapping may turn an attribute or text item into an element, which then goes to
				// the node list.
				Node n = wrapNodeIfNeeded(this.outdocAsDom,sequence.getItem(i).getNodeFromItem(),var);
				if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
					if (numSeqs > 1) {
						String attName = n.getNodeName();
						if (attName.equals(XMLConstants.XMLNS_ATTRIBUTE) ||
								attName.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":") ) {
							// set once any default namespace declaration is seen in this sequence
							seqHasDefaultNSDecl |= attName.equals(XMLConstants.XMLNS_ATTRIBUTE);
							String  currURI = n.getNodeValue();
							Attr existingDecl = null;
							if (this.tempPrefixToNSDeclMap.containsKey(attName)) {
								existingDecl = this.tempPrefixToNSDeclMap.get(attName);
								String existingURI =
									(existingDecl != null) ? existingDecl.getNodeValue() : null;
								if (existingURI != null && !existingURI.equals(currURI))
									// conflicting URIs for the same prefix: the declaration is dropped
									this.tempPrefixToNSDeclMap.put(attName,null);
							} else 
								this.tempPrefixToNSDeclMap.put(attName,(Attr) this.outdocAsDom.importNode(n,true));							
						} else 
							inputAtts.add((Attr) this.outdocAsDom.importNode(n,true));
					} else
						inputAtts.add((Attr) this.outdocAsDom.importNode(n,true));
				} else {
					inputNodes.add(n);
				}
			}
			// One sequence without a default namespace declaration is enough to exclude all
			// default declarations from the merged set.
			if (!seqHasDefaultNSDecl)
				excludeDefaultURIDecls = true;
		}
		
		if (this.tempPrefixToNSDeclMap != null && !this.tempPrefixToNSDeclMap.isEmpty())
			for (Attr nsdecl : this.tempPrefixToNSDeclMap.values()) 
				if (nsdecl != null && 
					(!excludeDefaultURIDecls || !nsdecl.getNodeName().equals(XMLConstants.XMLNS_ATTRIBUTE))) {
							inputAtts.add(nsdecl);
				}

		DamiaContainer dc = new DamiaContainer(inputNodes,inputAtts,this.outdocAsDom,this.nsContext);
		this.containers.add(dc);

		return dc;		
	}


	/**
	 * Produces the substituted copy of the template for one tuple. All XPath matches are gathered
	 * before any node is changed, so every path is evaluated against the unmodified copy.
	 * Attribute and namespace declaration matches get their value replaced. Other matches are
	 * replaced in place by the sequence items. Namespace URI propagation and renames run last, on
	 * the substituted document.
	 */
	private DamiaItem constructCopy(DamiaTuple tuple) throws DamiaException {

		Node docElement;
		Map<String,Node> nsDeclsToPropagate = null;
		boolean haveRenames = (this.nodeRenames != null && !this.nodeRenames.isEmpty());
		Map<String,List<Node>> nodesToRename = null;
		try {
			
			// work on a fresh copy of the template for every tuple
			Document dom = this.dBuilder.newDocument();
			docElement = this.outdocAsDom.getDocumentElement();
			docElement = dom.importNode(docElement,true);
			dom.appendChild(docElement);	    
						        

			// run an xpath query on the cloned document for every substitution  
			Map<String,NodeList> nodesToReplace = new HashMap<String,NodeList>();

			for (String subXPath: this.substitutions.keySet()) {
				String nsPrefixToFind = (this.nsSubstitutions == null) ? null : this.nsSubstitutions.get(subXPath);
				nodesToReplace.put(subXPath,
						XPathUtils.runXPathJaxen(this.xpathObjMap.get(subXPath), dom, subXPath,nsPrefixToFind));
			}

			// Rename targets are captured before substitution for the same reason, because
			// substitution removes the template nodes that paths would match.
			if (haveRenames) {
				// keep track of the template nodes which are rename targets
				nodesToRename = preLoadRenameTargetNodes(dom);
			}
			
			
			
			for (String replacement: nodesToReplace.keySet()) {
				String seqName = this.substitutions.get(replacement);
				DamiaSequence sequence = getSequenceFromTuple(seqName,tuple);
				NodeList nodes = nodesToReplace.get(replacement);
				int n = (nodes == null) ? 0 : nodes.getLength();
				for (int i=0; i< n; i++) {
					Node repNode = nodes.item(i);
					int repNodeType = repNode.getNodeType();
					// Attributes and namespace declarations get their value replaced,
					// other nodes are replaced by the sequence items.
					if (repNodeType == Node.ATTRIBUTE_NODE) {

						// The old value is kept so a changed namespace URI can later be propagated
						// under the key "path=oldValue".
						String oldValue = repNode.getNodeValue();
						String newValue = null;
						// This check also strips empty text items from the sequence, so the
						// single-item branch sees the one remaining item.
						if (seqHasMoreThanOneNonEmptyItem(sequence))	
							throw new DamiaException("CDHEN1010E.construct.attrseqtoobig");
						else if (sequence.numItems() == 1) {
							DamiaItem seqItem = sequence.getItem(0);
							newValue = seqItem.getStringValue();
							// A prefixed namespace declaration cannot be bound to an empty URI, so
							// a blank value for an "xmlns:" attribute is rejected; a default
							// declaration may be emptied.
							if (  newValue.trim().length() == 0) {
								String attName = repNode.getNodeName();
								if (attName.startsWith("xmlns:"))
									throw new DamiaException("CDHEN1642E.xml.invuriforprefix",
												new String[] {attName,newValue, attName.substring(6)});
							}
							repNode.setNodeValue(newValue);
						}
						else {
							String attName = repNode.getNodeName();
							if (attName.startsWith("xmlns:"))
								throw new DamiaException("CDHEN1642E.xml.invuriforprefix",
											new String[] {attName,"", attName.substring(6)});
							// An empty sequence empties an ordinary attribute, but an "xmlns:"
							// declaration is rejected as above.
							newValue = ""; // seq has no item at all in this case
							repNode.setNodeValue(newValue);
						}
						
						// Rename targets that are also substitution paths are collected here,
						// after their value is set, rather than by preLoadRenameTargetNodes.
						if (haveRenames && this.nodeRenames.containsKey(replacement)) {
							List<Node> nl = nodesToRename.get(replacement);
							if (nl == null) {
								nl = new ArrayList<Node>();
					 			nodesToRename.put(replacement,nl);
					 		}
					 		nl.add(repNode);
						}
						
						
						if (this.userNSDecls != null && 
								repNodeURINeedsPropagation(replacement,repNode,oldValue,newValue)) {
							if (nsDeclsToPropagate == null)
								nsDeclsToPropagate = new TreeMap<String,Node>(Collections.reverseOrder());
							nsDeclsToPropagate.put(replacement + "=" + oldValue, repNode);
						}
					} else {
						// A Text or CDATA node whose replacement sequence consists only of
						// attribute items gets the concatenated item values as its new value.
						if (repNodeType == Node.TEXT_NODE || repNodeType == Node.CDATA_SECTION_NODE) {
						  // For example, a sequence of two attribute items with values "a" and "b"
						  // turns the text into "ab"; an empty sequence or any non-attribute item
						  // falls through to node replacement.
						  int numVals = sequence.numItems();
						  boolean replaceTextValue =  (numVals >  0);
						  StringBuilder newTextValue  = new StringBuilder();
						  
						  for (int att=0; att < numVals; att++) { 

							  DamiaItem dIt = sequence.getItem(att);
							  if (!dIt.isNode()|| Node.ATTRIBUTE_NODE != dIt.getNodeFromItem().getNodeType()) {
								 replaceTextValue = false;
								 break;
							  } else 
								 newTextValue.append(sequence.getItem(att).getStringValue());
						  }	  
						  if (replaceTextValue) {
						    repNode.setNodeValue(newTextValue.toString());
						    continue;
						  }
						}
	                    // Node replacement needs the parent, since new nodes are inserted before
	                    // the template node, which is then removed.
	                    Node repParent = repNode.getParentNode();
	   			        Node repPrev = null;	                
					    if (repParent == null)
						    throw new DamiaException("CDHEN1070E.construct.nullrepparent", 
								   new String[] { repNode.getNodeName() });
					
	                    // insert the node data from the sequence this replacement maps to
					    for (int itemnum = 0; itemnum < sequence.numItems(); itemnum++) {
							  Node element = 
								wrapNodeIfNeeded(dom,sequence.getItem(itemnum).getNodeFromItem(),seqName);

					      // if an adjacent Text node exists, modify it, otherwise insert a new one
					      repPrev = repNode.getPreviousSibling();
						  if (repPrev != null && repPrev.getNodeType() == Node.TEXT_NODE &&
					        	  element.getNodeType() == Node.TEXT_NODE) 
							  repPrev.setNodeValue(repPrev.getNodeValue() + element.getNodeValue());
 						  else {
	                        // create a node of the correct type
					    	Node newNode = dom.importNode(element, true);
					        // figure out if this is an attribute, or an element/pi/cdata etc
					        if (newNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					        	// Attribute items become attributes of the parent element, or of
					        	// the document root when the parent is not an element.
					        	if (repParent != null && repParent.getNodeType() == Node.ELEMENT_NODE)
					        		((Element) repParent).setAttributeNS(newNode.getNamespaceURI(),newNode.getNodeName(),newNode.getNodeValue());
					        	else
					        		// place it on the root element
					        		repParent.getOwnerDocument().getDocumentElement().setAttributeNS(newNode.getNamespaceURI(),newNode.getNodeName(),newNode.getNodeValue());
					        }  else
					              repParent.insertBefore(newNode, repNode);

							  // renames apply to the inserted nodes that replace the template node
							  if (haveRenames && this.nodeRenames.containsKey(replacement)) {
							 		List<Node> nl = nodesToRename.get(replacement);
							 		if (nl == null) {
							 			nl = new ArrayList<Node>();
							 			nodesToRename.put(replacement,nl);
							 		}
							 		nl.add(newNode);
							 		
							  }
					    }                   		
					 }
							
							// The template node is removed after all items are inserted; if text
							// nodes now sit on both sides of the gap they are joined, e.g. "x" and
							// "y" become "xy".
							repPrev = repNode.getPreviousSibling();
							repParent.removeChild(repNode);
							// if there was an text node before and after the space,
							// join them together.
							if (repPrev != null && repPrev.getNodeType() == Node.TEXT_NODE &&
								repPrev.getNextSibling() != null &&
								repPrev.getNextSibling().getNodeType() == Node.TEXT_NODE) {
								repPrev.setNodeValue(repPrev.getNodeValue() + repPrev.getNextSibling().getNodeValue());
								repParent.removeChild(repPrev.getNextSibling());
							}					
										
					}
				} // for template references of same seq
			} // for template sequence substitutions
		
		
			// Namespace declarations and renames are handled once the substitutions are done
			if (haveRenames || this.userNSDecls != null)		      
					handleNSDeclsAndRenames(dom,tuple,nsDeclsToPropagate,haveRenames,nodesToRename);


			// The result item wraps the root element of the per-tuple copy.
			Node itemValue = dom.getDocumentElement();

 			return new DamiaItem( itemValue );
		}
		catch (JaxenException e) {
			throw new DamiaException("CDHEN1020E.construct.invalidreplxpath",
						e);
		}
		
	}		
	

	/**
	 * Finds, in the fresh copy, the nodes each rename path selects, skipping paths that are also
	 * substitutions and paths with no match; the old prefix is passed as the namespace prefix to
	 * look for.
	 */
	private Map<String,List<Node>> preLoadRenameTargetNodes(Document dom) throws JaxenException {
		Map<String,List<Node>> nodesToRename
			= new HashMap<String,List<Node>>();
		for (String tPath : this.nodeRenames.keySet()) {
				// rename targets that are also substitutions are collected while substituting
			    if (this.substitutions.containsKey(tPath))
			    	continue;			   
				String nsPrefixToFind = this.nodeRenames.get(tPath)[3];	
				XPath xpathObj = this.xpathObjMap.get(tPath);				
				NodeList templateNodes = 
					XPathUtils.runXPathJaxen(xpathObj, dom, tPath, nsPrefixToFind);
				int sz = (templateNodes == null) ? 0 : templateNodes.getLength();
				if (sz == 0) continue;
				List<Node> nList = new ArrayList<Node>(sz);
				for (int i=0; i<sz; i++)
					nList.add(templateNodes.item(i));
				nodesToRename.put(tPath,nList);
		}
		return nodesToRename;
	}
	

	
	/**
	 * True only for a path containing "/namespace::" after position 0 whose node is the default
	 * "xmlns" declaration, or an "xmlns:" declaration whose value changed; any other attribute
	 * returns false.
	 */
	private boolean repNodeURINeedsPropagation(String tPath,Node repNode,
												String oldValue,String newValue) {
		int pos = tPath.lastIndexOf("/namespace::");
		if (pos <= 0) return false;
		String attName = repNode.getNodeName();
		if (!XMLConstants.XMLNS_ATTRIBUTE.equals(attName))
			if (attName.startsWith("xmlns:")) {
				if (newValue.equals(oldValue))
					return false;
			}
			else
				return false;
		
		return true;
	}
	
	/**
	 * Only active when wrapping is on, and only for attribute, text and CDATA nodes. The wrapper
	 * is named after the parent or owner element's local name with the "mhub:" prefix. A node with
	 * no parent gets "mhub:genval" plus the variable's 1-based position in repVarsInTemplateOrder.
	 * For example, the second listed variable gives "mhub:genval2", and an unlisted one gives
	 * "mhub:genval0", since indexOf returns -1.
	 */
	private Node wrapNodeIfNeeded(Document dom,Node node,String seqName) {
		if (!this.wrapAttsAndText) return node;
		int nType = node.getNodeType();

		if (nType != Node.ATTRIBUTE_NODE 
			 && nType != Node.TEXT_NODE && nType != Node.CDATA_SECTION_NODE)
			return node;
		Node parent = (nType == Node.ATTRIBUTE_NODE) ? ((Attr) node).getOwnerElement() : node.getParentNode(); 
		String wrapperElemName = null;
		if (parent == null) 
			// for standalone nodes without a parent
			wrapperElemName = (this.repVarsInTemplateOrder == null) ? "mhub:genval" : "mhub:genval" + String.valueOf(this.repVarsInTemplateOrder.indexOf(seqName) + 1);
		else
			wrapperElemName = "mhub:" + parent.getLocalName();
		Element wrapperElem = DomUtils.makeElementNSDomNode("http://w3.ibm.com/mhub", 
															wrapperElemName, dom); 
		node = dom.importNode(node, true);
		// An attribute is attached to the wrapper as an attribute, while text and CDATA only pass
		// their value as the wrapper's text content.
		if (nType ==  Node.ATTRIBUTE_NODE)
			wrapperElem.setAttributeNode((Attr) node);
		else
			wrapperElem.setTextContent(node.getNodeValue());
		return wrapperElem;
	}
	

	/**
	 * Runs after substitution in a fixed order. It first looks up the unreplaced default
	 * declarations in the current copy, keyed "path=currentURI". It then pushes every recorded URI
	 * change down the owners' subtrees. Finally it applies the renames, which resolve prefixes
	 * against the declarations as updated for this tuple.
	 */
	private void handleNSDeclsAndRenames(Document dom, DamiaTuple tuple,
			Map<String,Node> nsDeclsToPropagate,boolean haveRenames,Map<String,List<Node>> nodesToRename) 
			  throws DamiaException, JaxenException {
		

		if (this.defaultNSDeclsToPropagate != null) {
		     if (nsDeclsToPropagate == null)
			   nsDeclsToPropagate = new TreeMap<String,Node>(Collections.reverseOrder());
		     for (String tPath : this.defaultNSDeclsToPropagate) {
	 	       NodeList nl = XPathUtils.runXPathJaxen(this.xpathObjMap.get(tPath), dom,tPath,
		    		   														XMLConstants.XMLNS_ATTRIBUTE); 
		       if (nl != null  &&  nl.getLength() > 0) {
	              // Only the first default namespace node found under the owner is propagated.
	              Node nsNode = nl.item(0);
	              nsDeclsToPropagate.put(tPath + "=" + nsNode.getNodeValue(), nsNode);
		       }
 		     }
		}	
		
		if (nsDeclsToPropagate != null)
		 propagateURIChanges(nsDeclsToPropagate,nodesToRename);	
		
		// Without renames the work ends after URI propagation.
		if (!haveRenames) return; 
		
		// do renames on the document with the updated NSs
		Map<String,String> updatedUserNSDecls = getUpdatedNSDecls(tuple);

		for (String tPath : this.nodeRenames.keySet()) {
			String[] renameInfo = this.nodeRenames.get(tPath);
			// The new name and new prefix are read from the tuple's sequences; entry 2 is the
			// prefix scope used as given.
			if (renameInfo != null) 
				renameNodes(tPath, nodesToRename.get(tPath), 
						 getStringFromSequence(	renameInfo[0],tuple), getStringFromSequence(renameInfo[1],tuple),renameInfo[2],updatedUserNSDecls);
		}		
		
		return;
	}

	/**
	 * Returns the template's declarations as they stand for this tuple, keyed "prefix:ownerPath".
	 * Substituted URIs overwrite their entries, and renamed declarations move to the new prefix.
	 * For example, "p:/a" mapped to "u" with a rename to prefix "q" becomes "q:/a" mapped to "u".
	 * Reverse key order lets renameNode meet deeper owner paths first.
	 */
	private Map<String,String> getUpdatedNSDecls(DamiaTuple tuple)
	                                           throws DamiaException {
		
		if (this.userNSDecls == null)
           return null;

		Map<String,String> nsDecls = new TreeMap<String,String>(Collections.reverseOrder());
		nsDecls.putAll(this.userNSDecls);

		if (this.nsDeclRepOwnerPaths != null)
			for (String templatePath : this.nsDeclRepOwnerPaths.keySet()) {
				String inVar = this.substitutions.get(templatePath);
				String nsURI = getStringFromSequence(inVar,tuple);
				String nsPrefix = this.nsSubstitutions.get(templatePath);
				String xp = this.nsDeclRepOwnerPaths.get(templatePath);
				nsDecls.put(nsPrefix + ":" + xp, nsURI);
			}
		if (this.nsDeclRenameOwnerPaths == null) 
			return nsDecls;
		
		for (String templatePath : this.nsDeclRenameOwnerPaths.keySet()) {
			String[] renameInfo = this.nodeRenames.get(templatePath);
			String newPrefix = getStringFromSequence(renameInfo[0],tuple);
			// A rename without a non-empty new prefix leaves that declaration under its old
			// prefix.
			if (newPrefix == null) continue;
			String ownerXP = this.nsDeclRenameOwnerPaths.get(templatePath);
			String nsURI = nsDecls.remove(renameInfo[3] + ":" + ownerXP);
			if (nsURI != null)
				nsDecls.put(newPrefix + ":" + ownerXP,nsURI);
		}
		
		return nsDecls;
	}
	

	/**
	 * Returns null for a missing or empty name, a missing or empty sequence, or a sequence whose
	 * items all have null or empty string values.
	 */
	private String getStringFromSequence(String seqName,DamiaTuple tuple) throws DamiaException {
		if (seqName ==  null || seqName.length() == 0)
			   return null;	
		   
		   DamiaSequence seq = getSequenceFromTuple(seqName,tuple);
		   if (seq == null || seq.numItems() == 0)
			   return null;
		   // return the first non-empty string value;
		   //   EMPTY STRING should be the same thing as null (absent namespace URI)
		   int sz = seq.numItems();
		   for (int i=0; i<sz; i++) {
			   String s = seq.getItem(i).getStringValue();
			   if (s != null && s.length() > 0)
				   return s;
		   }
		   return null; // seq is fully populated with null or EMPTY STRING values...
	}
	
	
	/**
	 * Looks in the tuple first, then in the bound expressions. A name found in neither fails when
	 * a tuple is given, and yields a new empty sequence when the tuple is null.
	 */
	private DamiaSequence getSequenceFromTuple(String seqName,DamiaTuple tuple) throws DamiaException {
		DamiaSequence resultSeq = (tuple != null) ? tuple.getSequence(seqName) : null;
		if (resultSeq == null) {
			// fall back on the bound expressions
			if ( this.bindxprs != null)
				resultSeq = this.bindxprs.get(seqName);
			
			if (resultSeq == null) {
				if (tuple != null)
				    throw new DamiaException("CDHEN1050E.construct.submissing");
				else
					resultSeq = new DamiaSequence(seqName);
			}
		}
		return resultSeq;
	}
	
	/**
	 * Ignores text items with empty content. It returns true as soon as a second non-empty item is
	 * found, leaving the sequence untouched. Otherwise it rewrites the sequence to hold only the
	 * non-empty item, if any. For example, items "" and "v" become just "v", and the method
	 * returns false.
	 */
	private boolean seqHasMoreThanOneNonEmptyItem(DamiaSequence seq) throws DamiaException {
		int sz = seq.numItems();
		if (sz <= 1) return false;
		// keep only the single non-empty item, dropping empty Text node items
		DamiaItem nonEmpty = null;
		for (int i=0;i<sz;i++) {
			DamiaItem currItem = seq.getItem(i);
			Node n = currItem.getNodeFromItem();
			if (n.getNodeType() == Node.TEXT_NODE && 
					n.getTextContent().length() == 0)
					continue;
			if (nonEmpty != null)
			    return true;	
			nonEmpty = currItem;		
		}
		
		// Erase and reinitialize with the non-empty item, if any
		seq.clear();
		if (nonEmpty != null)
		    seq.addItem(nonEmpty);
		return false;
	}
	
	
	/**
	 * Walks each changed declaration's owner subtree breadth-first through a worklist, where
	 * currPos reads and maxPos tracks the last queued element. Nodes bound to the old URI under
	 * the declaration's prefix move to the new URI. A descendant repeating the declaration with
	 * the old URI loses it, as it is now redundant. A descendant redeclaring the prefix with
	 * another URI is skipped together with its whole subtree, because its children are never
	 * queued.
	 */
	private void propagateURIChanges(Map<String,Node> nsDeclsToPropagate,Map<String,List<Node>> nodesToRename) 
	     throws DamiaException {
		String newURI = null;
		String oldURI = null;
		String prefix = null;
		String[] prefixAndURI = new String[2];
		 List<Element> wrkList = new ArrayList<Element>();

		int maxPos = 0;
		int currPos = -1;
		for (String uriKey: nsDeclsToPropagate.keySet()) {
			Node nsDecl = nsDeclsToPropagate.get(uriKey);
			newURI = nsDecl.getNodeValue();
			// The old URI is the text after "=" in the key built as "path=oldURI".
			oldURI = uriKey.substring(uriKey.indexOf("=") + 1);
			maxPos = -1;
			currPos = -1;
			wrkList.clear();
			String declName = nsDecl.getNodeName();
			prefix = declName;
			boolean defaultPrefix = true;
			if (!prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				// Strips "xmlns:" to get the prefix, e.g. "xmlns:p" gives "p"; the default
				// declaration keeps the name "xmlns".
				prefix = prefix.substring(6);
				defaultPrefix = false;
			}

	    	// walk the subtree of the declaration owner
			Element top = ((Attr) nsDecl).getOwnerElement();
            wrkList.add(top);
            maxPos++;
            currPos++;
            NodeList nl = null;
            Node child = null;
            Element currEle = null;
            while(currPos <= maxPos) {
        	   currEle = wrkList.get(currPos++);
        	   if (currEle.hasAttribute(declName)) {
        		   String currDeclUri = currEle.getAttribute(declName);
        		   if (currDeclUri.equals(oldURI)) {
        			   if (currEle != top)
        				   currEle.removeAttribute(declName);
        		   } else if (currEle != top)
                	// this element redeclares the prefix with another URI
        		       continue;
        	   }
        	 // For the default namespace, elements flagged with the UNDECLARE_XMLNS user data keep
        	 // their URI.
        	 if (!defaultPrefix || currEle.getUserData("UNDECLARE_XMLNS") == null)		       
        	   updateNodeURI(currEle,prefix,oldURI,newURI,prefixAndURI,nodesToRename);
        	   // Only prefixed changes reach attributes, since a default namespace does not apply
        	   // to unprefixed attributes; namespace declarations themselves are skipped.
        	   if (!defaultPrefix && currEle.hasAttributes()) {
        		   NamedNodeMap currAtts = currEle.getAttributes();
        		   int numAtts = currAtts.getLength();
        		   for (int j=0; j<numAtts; j++) {
        			   Node att = currAtts.item(j);
        			   String nName = att.getNodeName();
        			   if (nName.equals(XMLConstants.XMLNS_ATTRIBUTE) ||
        				   nName.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) 
        				   continue;
        			   updateNodeURI(att,prefix,oldURI,newURI,prefixAndURI,nodesToRename);
        		   }
        			   
        		}
        	   nl = currEle.getChildNodes();   	  
        	   int sz = nl.getLength();
        	   for (int i=0; i<sz; i++) {
        		   child = nl.item(i);
        		   if (child.getNodeType() !=  Node.ELEMENT_NODE)
        			   continue;
        		   wrkList.add((Element) child);
	               maxPos++;
        	   }
	   		}
  	    }
	}
	
	
	/**
	 * Moves one node to the new URI when it is not already there and either case holds. Either the
	 * change is to the default namespace, the node has no namespace and the new URI is non-empty,
	 * or the node's prefix and URI match the old binding. A NAMESPACE_ERR from the DOM becomes a
	 * DamiaException; other DOM errors are rethrown.
	 */
	private void updateNodeURI(Node node,String prefix,String oldURI,
								String newURI,String[] prefixAndURI,
								Map<String,List<Node>> nodesToRename) throws DamiaException {
		boolean defaultPrefix = XMLConstants.XMLNS_ATTRIBUTE.equals(prefix);
		DomUtils.getNSPrefixAndURI(node, prefixAndURI);
		if (newURI.equals(prefixAndURI[1]))
			return;										 
		boolean addDefaultURI =  
			defaultPrefix && prefixAndURI[1] == null && newURI.length() > 0;
		boolean updateURI = 
			prefix.equals(prefixAndURI[0]) && oldURI.equals(prefixAndURI[1]);
		if (!(addDefaultURI || updateURI))
		   return;
		Node uNode = null;
		try {
		   uNode = node.getOwnerDocument().renameNode(node, newURI, node.getNodeName());
		} catch (DOMException de) {
			if (de.code == DOMException.NAMESPACE_ERR)
				throw new DamiaException("CDHEN1642E.xml.invuriforprefix",
							  new String[] { node.getNodeName(), ((newURI == null) ? "" : newURI), prefix });
			else  throw de;
		}		
		// the renamed node replaces the old one among the pending rename targets
		if (nodesToRename != null && uNode != node) {	
		    boolean foundIt = false;
            for (String  rnPath: nodesToRename.keySet()) {
		    	List<Node> rnList = nodesToRename.get(rnPath);
		    	if (rnList == null) continue;
		    	int sz = rnList.size();
		        for (int i=0; i<sz; i++)
		        	if (rnList.get(i) == node) {
		                rnList.set(i, uNode);
		                foundIt = true;
		                break;
		        	}
		        if (foundIt) return;
		    }
		}
	}
	
	
	/**
	 * Renames every collected node for the path, then clears the list so the nodes are not renamed
	 * again.
	 */
	private void renameNodes(String tPath,List<Node> nodesToRename, 
							 String newName, String newPrefix, String prefixScope, 
							 Map<String,String> nsDecls) throws JaxenException, DamiaException {
		if (nodesToRename == null || nodesToRename.isEmpty()) return;
		 for (Node oldNode : nodesToRename) 
    		 renameNode(oldNode, tPath, newName, newPrefix, prefixScope,nsDecls);
    	 nodesToRename.clear();
	}

	/**
	 * Renames one element or attribute; other node types come back unchanged. Before renaming it
	 * looks for a URI for the new prefix. It first checks a matching declaration on the element
	 * itself; one coming from a non-nested substitution is removed instead of used. Next it checks
	 * the per-tuple declarations under the path, and last a declaration on an owner path that
	 * matches the original template path. With scope SUBTREE_URI on an element, descendants and
	 * their attributes sharing the old URI move to the new prefix.
	 */
	private Node renameNode(Node oldNode,String tPath,
			String newName, String newPrefix, String prefixScope,
			Map<String,String> nsDecls) throws DamiaException {

		if (oldNode == null) return null;

		String newURI =  null;
		int nType = oldNode.getNodeType();
		if (nType != Node.ATTRIBUTE_NODE && nType != Node.ELEMENT_NODE) 
   			return oldNode;
		
			// For an attribute, a new prefix of "xmlns" becomes the marker ".", which turns off
			// the URI lookups below.
			if (XMLConstants.XMLNS_ATTRIBUTE.equals(newPrefix) &&
					nType == Node.ATTRIBUTE_NODE)
				newPrefix = ".";
			// A blank prefix or scope counts as absent.
			if (newPrefix != null && newPrefix.trim().length() == 0)
					newPrefix = null;
			
			if (prefixScope != null && prefixScope.length() == 0)
				   prefixScope = null;

			String[] prefixAndURI = new String[2];
			DomUtils.getNSPrefixAndURI(oldNode, prefixAndURI);
			String oldPrefix = prefixAndURI[0];
			String oldURI = prefixAndURI[1];
			
			if (newPrefix != null) {			
			Node oldElement = 
						(nType == Node.ATTRIBUTE_NODE) ? 
							((Attr) oldNode).getOwnerElement() : oldNode;
			if (oldElement.hasAttributes() && !".".equals(newPrefix) ) {
					boolean defaultPrefix = newPrefix.equals(XMLConstants.XMLNS_ATTRIBUTE);
					NamedNodeMap atts = oldElement.getAttributes();
					int sz = atts.getLength();
					for (int i=0; i<sz; i++) {
						Node att = atts.item(i);
						String aName = att.getNodeName();

						if ((defaultPrefix && aName.equals(XMLConstants.XMLNS_ATTRIBUTE)) ||
							(!defaultPrefix && aName.equals(XMLConstants.XMLNS_ATTRIBUTE + ":" + newPrefix)))  
						{ 
							// a declaration coming from a substitution is dropped,
	    					// unless it is a sip substitution
	    					if (substitutions.containsKey(tPath) &&
	    						  (this.sipSubstitutions == null ||
	    								!this.sipSubstitutions.contains(tPath))) {
								((Element) oldElement).removeAttribute(att.getNodeName());
								break;
							}
							newURI = att.getNodeValue();
							break;
						}
					}
			   }
			// The search key pairs the new prefix with the rename path, matching the
			// "prefix:ownerPath" keys of nsDecls.
			if (newURI == null && !".".equals(newPrefix) ) {
				String searchKey = newPrefix + ":" + tPath;
			
				if (nsDecls != null) {
					String uriFromOuterContext = null;
				    for (String key : nsDecls.keySet()) {
					   if (XPathUtils.pathEqualsOrStartsWith(searchKey, key)) {
						  newURI = nsDecls.get(key);
						  break;
					   } else if (this.origTemplatePath != null && uriFromOuterContext == null) {
                        String declPath = key.substring(key.indexOf(":")+1);
						if (!(XPathUtils.pathEqualsOrStartsWith(this.origTemplatePath, declPath)))
						  continue;
                        if (newPrefix.equals(key.substring(0, key.indexOf(":"))))
						   uriFromOuterContext = nsDecls.get(key);
					   }
				    }	
				    if (newURI == null)
				      newURI = uriFromOuterContext;		
			    }
			  }
			}


			Document dom = oldNode.getOwnerDocument();
			Node newNode = DomUtils.renameNode(dom,oldNode,newName,newPrefix,newURI); 
			// Without a prefix change or with scope SELF, only the node itself is renamed.
			if (prefixScope == null || prefixScope.length() == 0 ||
				prefixScope.equals(RENAME_SELF) || newPrefix == null)
			   return newNode;
			
				if (nType == Node.ATTRIBUTE_NODE) return newNode; 
			
				if (!prefixScope.equals(RENAME_SUBTREE_URI)) return newNode;

		        // apply the prefix change to all descendants sharing the old URI
					if (oldURI == null && newURI == null && !".".equals(newPrefix)) return newNode;
					// When the old URI is null, only elements are moved, since unprefixed
					// attributes have no namespace.
					boolean skipAttributes = (oldURI == null);
					if (!skipAttributes) {
					    if (newNode.hasAttributes()) {
					        NamedNodeMap currAtts = newNode.getAttributes();
						    int numAtts = currAtts.getLength();
						    for (int j=0; j<numAtts; j++) {
							   Node att = currAtts.item(j);
							   propagatePrefixChange(dom,att,oldPrefix,oldURI,newPrefix,newURI,prefixAndURI);
						    }
						}
					}
		
				    // getElementsByTagName("*") lists all descendant elements in document order,
				    // so the whole subtree is covered.
				    NodeList nl = ((Element) newNode).getElementsByTagName("*");
                    int sz = nl.getLength();
                    for (int i=0; i<sz; i++) {
  				      Node n = nl.item(i);
				      propagatePrefixChange(dom,n,oldPrefix,oldURI,newPrefix,newURI,prefixAndURI);
				
					  if (!skipAttributes) {
					     if (n.hasAttributes()) {
				            NamedNodeMap currAtts = n.getAttributes();
				            int numAtts = currAtts.getLength();
				    	    for (int j=0; j<numAtts; j++) {
				    	    	Node att = currAtts.item(j);
					    	    propagatePrefixChange(dom,att,oldPrefix,oldURI,newPrefix,newURI,prefixAndURI);
				    	    }
					     }
				       }
	   		        }
	
				    return newNode;
	}
	
	
			/**
			 * Moves a node to the new prefix and URI when its current URI equals the old one, with
			 * two null URIs counting as equal; its local name is kept.
			 */
			private void propagatePrefixChange(Document dom, Node n,
					String oldPrefix, String oldURI, String newPrefix, String newURI,
					String[] prefixAndURI) throws DamiaException {
				boolean renameIt = false;
				DomUtils.getNSPrefixAndURI(n, prefixAndURI);
					if (oldURI == null) {
						   if (prefixAndURI[1] == null) 
						      renameIt = true;
					   } else {
						   if (oldURI.equals(prefixAndURI[1]))
							   renameIt = true;
					   }
					   if (renameIt) 
					        DomUtils.renameNode(dom,n,n.getLocalName(),newPrefix,newURI);
			}

	}
