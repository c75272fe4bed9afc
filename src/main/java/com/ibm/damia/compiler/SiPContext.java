package com.ibm.damia.compiler;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.operators.expr.DamiaFuncFactory;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.XPathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;

/**
 * This class performs information gathering and analysis on DaMIA templates
 * and is used to perform SiP-specific processing.
 */

public class SiPContext {

	private static final String LRP_MASHUP_TAG       = "LOCALLY-REPEATING-PATH";
	private static final String FORCED_IC_MASHUP_TAG = "FORCED-ITERATION";
	private static final String FORCED_IC_OUTPUT_MASHUP_TAG = "TARGET-OUTPUT";
	private static final   String FORCED_IC_ITR_MASHUP_TAG = "ITERATE-OVER";
	private static final   String MHUB_ENTRY_STEP = "/mhub:entry";
	private static final   String MHUB_ENTRY_PREFIX = MHUB_ENTRY_STEP + '/';
	
	
	private Map<String, String>   xformSubstitutions = new HashMap<String, String>();
	private Map<String, String[]> xformRenames;
	private Map<String, String>   renamesToLRPs;
	private Map<String, String>   userNSDecls;
	
	private Map<String, String>      exprVarToTemplatePath  = new HashMap<String, String>();
	private Map<String, Set<String>> lrpToTemplatePaths;
	private Map<String,String[]>     bVarInfo               = new HashMap<String, String[]>();
	private Map<String, Element>     oVarToOutputElem       = new HashMap<String, Element>();
	private Map<String, Set<String>> oVarToInVars           = new HashMap<String, Set<String>>();
	private Set<String>     exprInVars      = new HashSet<String>();
	private Set<String>     exemptVars      = new HashSet<String>();
	private Set<IterationContext> icSet;
	private Set<String>     forcedTemplatePaths = new HashSet<String> ();
	
	private Document   templateDoc;
	private SimpleNamespaceContext nsContext;
	private boolean disableSiPLogic;
	private boolean docDataModel;
	private Map<String, String> nsMap;
	

	static String copyright() {
		return
			"\n\nLicensed Materials - Property of Northwind Systems\nPackage: com.ibm.damia\n(C) Copyright Northwind Systems 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	}
	
	public SiPContext(String templateStr, Map<String, String> subs, Map<String, String[]> renames,
			                      Map<String, String> userNSDecls, boolean useDocModel ) 
			throws DamiaException {
		super();
		
		docDataModel = useDocModel;
		// Reverse lexicographic order puts a deeper LRP before its prefix ("./a/b" before "./a").
		// The LRP loops therefore match the most specific LRP first.
		lrpToTemplatePaths = new TreeMap<String, Set<String>>(Collections.reverseOrder());
		xformRenames       = new TreeMap<String, String[]> (Collections.reverseOrder());
		renamesToLRPs      = new HashMap<String, String>();
		this.userNSDecls   = new HashMap<String, String> ();
		// The TreeSet treats two ICs that compare as 0 as the same entry, so a second IC with the
		// same template path, type and iteration path is silently dropped by add(). Iteration runs
		// deepest template path first. Later steps rely on that order: the first enclosing IC
		// found is the nearest one, and tailSet() yields only the same or shallower ICs.
		icSet = new TreeSet <IterationContext> (new IterationContextComparator());
		
		// Put the template xml into a DOM and copy the substitutions, renames and namespace declarations.
		if (templateStr != null) {
			try {
				templateDoc = DomUtils.stringToDom(templateStr);
			}
			catch (LSException le) {
				throw new DamiaException("CDHEN1655E.xml.xtparsefail", new String[]{le.getMessage()});
			}
		}

		if (subs != null) {
			xformSubstitutions.putAll(subs);
		}
		
		if (renames != null) {
			xformRenames.putAll(renames);
		}
		
		if (userNSDecls != null) {
			this.userNSDecls.putAll(userNSDecls);
		}
	}
	
	private class IterationContext {
		String itrPath;     // Path to iterate over
		boolean isUseful;
		boolean crossProductOuter;
		
		final String varName;
		final String template;    // Sub xml within template XML. null -> implicit
		final String templatePath;
		final String renameWrapperName;
		final List <String[]> bindInfo;            // Binding Variable arrays
		
		private IterationContext(String templatePath, String varName, String itrPath, String template, String rnName) {
			this.varName      = varName;
			this.template     = template;
			this.itrPath      = itrPath.trim();
			this.templatePath = templatePath;
			this.bindInfo     = new ArrayList <String[]> ();
			// Explicit ICs start out useful, while implicit ones become useful only through a
			// binding.
			this.isUseful     = (this.template != null);
			this.renameWrapperName = rnName;
		}
		
		private boolean isImplicit() {return (template == null);}
		private boolean generatesOutput() {return (!isImplicit() && !crossProductOuter);}
		
		public String toString() {
			return
			varName + " ==> " + "One " + templatePath + " for each " + itrPath;
		}
		
		private String getTemplate() {
			if (template == null || renameWrapperName == null) {
				return template;
			}
			StringBuilder sb = new StringBuilder();
			sb.append('<').append(renameWrapperName).append('>');
			sb.append(template);
			sb.append('<').append('/').append(renameWrapperName).append('>');
			return sb.toString();
		}
	}
	
	private class IterationContextComparator implements Comparator<IterationContext> {

		
		/*
		 * First sort by the number of steps in the template path (longest first)
		 * Then lexico-graphically by template path
		 * Then by type (implicit last)
		 * Then by the number of steps in the iteration path (longest first)
		 * Then lexico-graphically by iteration path
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(IterationContext ic1, IterationContext ic2) {
			int result;
			
			// Consider the number of steps in the paths first
			result = sortLongerAsLess (ic1.templatePath.split("/").length, ic2.templatePath.split("/").length);
			
			if (result != 0) {
				return result;
			}
			
			if (!ic1.templatePath.equals(ic2.templatePath)) {
				return ic1.templatePath.compareTo (ic2.templatePath);
			}
			
			// Sort by type (implicit last)
			if (ic1.template == null && ic2.template != null){
				return 1;
			}
			if (ic1.template != null && ic2.template == null){
				return -1;
			}
			
			// Template paths identical and ICs of the same type
			result = sortLongerAsLess (ic1.itrPath.split("/").length, ic2.itrPath.split("/").length);
			if (result != 0) {
				return result;
			}
			
			return ic1.itrPath.compareTo (ic2.itrPath);
		}
		
		private int sortLongerAsLess (int len1, int len2) {
			if (len1 < len2) {
				return 1;
			} else if (len1 > len2) {
				return -1;
			}
			return 0;
		}
		
	}
	
	
	/**
	 * Analyze the given transform expression. 
	 * 
	 * @param xformEle  the element containing the transform document.
	 * @param graph     the flow graph supplying the namespace map.
	 * @return true if iteration contexts were found
	 * @exception DamiaException  compilation errors found
	 */
	public boolean analyze(Element xformEle, FlowGraph graph) 
			throws JaxenException, DamiaException {
		// The order matters. Expression outputs must be known before bind expressions, bind info
		// before replacements and renames, and explicit ICs before implicit ones.
		loadSubIterationArgs (xformEle, graph.getNSMap());
		parseExprOutputs   (xformEle);
		
		if (analyzeBindExprs (xformEle) == false) {
			return false;
		}
		
		analyzeReplacements();
		analyzeRenames();
		
		if (! disableSiPLogic) {
			generateAutoICs(xformEle);
		}

		if (icSet.isEmpty() == false) {
			generateImplicitICs();
		}
		return (icSet.isEmpty() == false);
	}
	
	private void    loadSubIterationArgs(Element xform, Map<String, String> nsMap) 
			throws JaxenException {
		nsContext = new SimpleNamespaceContext(nsMap);
		this.nsMap = nsMap;
		
		// See if we are disabling SiP logic
		
		NodeList xprs  = xform.getElementsByTagName("OPTION");
		int      sz    = (xprs == null ? 0 : xprs.getLength());
		for (int i=0;i<sz;i++) {
			Element xpr = (Element)xprs.item(i);
			String optionName = xpr.getAttribute("NAME");
			if ("disable_sip_logic".equals(optionName)) {
				// Boolean.valueOf is true only for "true" in any case, and the last OPTION wins.
				// The doc model below overrides it.
				disableSiPLogic = Boolean.valueOf(xpr.getAttribute("VALUE"));
			}
		}
		
		if (docDataModel) {
			disableSiPLogic = true;
		}
		
		// Locally repeating paths
		
		xprs  = xform.getElementsByTagName(LRP_MASHUP_TAG);
		sz    = (xprs == null ? 0 : xprs.getLength());
		for (int i=0;i<sz;i++) {
			String lrp = DomUtils.getCDataContent(((Element)xprs.item(i)), null);
			// A bare entry step is no LRP in the node model but is the document itself in the doc
			// model. A "/mhub:entry/" prefix becomes "./", e.g. /mhub:entry/a/b gives ./a/b.
			if (lrp.equals(MHUB_ENTRY_STEP)) {
				if (docDataModel) {
					lrp = ".";
				} else {
					continue;
				}
			}
			
			if (lrp.startsWith(MHUB_ENTRY_PREFIX)) {
				lrp = replaceFirstLiteral (lrp, MHUB_ENTRY_PREFIX, "./");
			}
			lrpToTemplatePaths.put(lrp, new HashSet<String> ());
		}

		/*
		 * Force explicit ICs (some cases where the engine needs a little help with
		 * IC regeneration)
		 */
		xprs  = xform.getElementsByTagName(FORCED_IC_MASHUP_TAG);
		sz    = (xprs == null ? 0 : xprs.getLength());
		for (int i=0;i<sz;i++) {
			Element xpr = (Element)xprs.item(i);
			NodeList nl = xpr.getElementsByTagName(FORCED_IC_OUTPUT_MASHUP_TAG);
			// A forced IC needs exactly one TARGET-OUTPUT and exactly one ITERATE-OVER. An empty
			// target means the root, and a relative one is placed under it, e.g. a/b gives
			// /mhub:entry/a/b.
			if (nl == null || nl.getLength() != 1) {
				continue;
			}
			String templatePath = DomUtils.getCDataContent ((Element)nl.item(0), null);
			if (templatePath == null || templatePath.equals("")) {
				templatePath = MHUB_ENTRY_STEP;
			} else if (!(templatePath.charAt(0) == '/')) {
				templatePath = MHUB_ENTRY_PREFIX + templatePath;
			}
			
			nl = xpr.getElementsByTagName(FORCED_IC_ITR_MASHUP_TAG);
			if (nl == null || nl.getLength() != 1) {
				continue;
			}
			
			String icItrPath = DomUtils.getCDataContent ((Element)nl.item(0), null);
			// With no iteration path the target is only marked forced, which suppresses auto ICs
			// there. Iteration paths are normalised to start with "./".
			if (icItrPath == null || icItrPath.equals(MHUB_ENTRY_STEP) || icItrPath.equals("")) {
				forcedTemplatePaths.add(templatePath);
				continue;
			}
			if (icItrPath.startsWith(MHUB_ENTRY_PREFIX)) {
				icItrPath = replaceFirstLiteral (icItrPath, MHUB_ENTRY_PREFIX, "./");
			} else if (!icItrPath.startsWith("./")) {
				icItrPath = "./" + icItrPath;
			}
			
			String template = getSubTemplate(templatePath);
			// A target missing from the template gets neither an IC nor the forced mark.
			if (template == null) {
				continue;
			}
			
			icSet.add(new IterationContext(templatePath, FunctionUtils.uniqid("$ic_repelem"), icItrPath, template, null));
			forcedTemplatePaths.add(templatePath);
		}

	}
	
	
	private   void    parseExprOutputs(Element xform) {
		NodeList xprs  = xform.getElementsByTagName("OUTPUT");
		int      n     = (xprs == null ? 0 : xprs.getLength());
		
		for (int i=0;i<n;i++) {
			Element output = (Element)xprs.item(i);
			
			// Find the variable output by this expression
			NodeList nl = output.getElementsByTagName("LITERAL");
			if (nl != null && nl.getLength() != 0) {
				// Only the first LITERAL names the output variable. A repeated name keeps the last
				// element but merges the input variables.
				String ovar = nl.item(0).getTextContent().trim();
				oVarToOutputElem.put (ovar, output);
				
				// Collect the SEQUENCE elements under the output element as the expression's input variables
				Set<String> inVars = oVarToInVars.get (ovar);
				if (inVars == null) {
					inVars = new HashSet<String>();
					oVarToInVars.put(ovar, inVars);
				}
				nl = output.getElementsByTagName("SEQUENCE");
				int sz = nl.getLength();
				for (int j=0; j<sz; j++) {
					Element e = (Element) nl.item(j);
					if (e != null) {
						String iVarName = e.getTextContent().trim();
						inVars.add (iVarName);
						exprInVars.add (iVarName);
						
						Node parent = e.getParentNode();
						if (parent != null) {
							String pName = parent.getNodeName();
							if (DamiaFuncFactory.multiItemInputSeqsOK.contains (pName) || isUdfInputMultiItemSequence(parent)) {
								// Multi-item sequence inputs are exempt from the LRP mapping
								exemptVars.add (iVarName);
							}
						}
					}
				}
			}
		}
	}
	
	
	private boolean analyzeBindExprs(Element xform) throws DamiaException {
		NodeList xprs  = xform.getElementsByTagName("BINDEXP");
		int      sz    = (xprs == null ? 0 : xprs.getLength());
		
		for (int i=0;i<sz;i++) {
			Element xpr = (Element)xprs.item(i);
			String s_bindxpr = DomUtils.getCDataContent(xpr, null);
			
			if (s_bindxpr == null) {
				throw new DamiaException("CDHEN0550E.compile.extractmissing");
			}
			
			String inopVar = xpr.getAttribute("INVAR");
			if ("".equals(inopVar)) {
				inopVar = null;
			}
					
			//  Add BindVariable to bindvar phase space
			
			String bVar = xpr.getAttribute("OUTVAR");
			
			if (XPathUtils.isBindexpXPathUnsupported (s_bindxpr)) {
				// The bind info array is {relative bind path, LRP or null, input var or null}. For
				// an unsupported XPath slot 0 is null and the raw XPath goes in slot 1. Returning
				// here also leaves later BINDEXPs unprocessed.
				bVarInfo.put (bVar, new String[]{null, s_bindxpr, inopVar});
				return false;
			}
				
			if (pathEqualsOrStartsWith(s_bindxpr, MHUB_ENTRY_STEP)) {
				s_bindxpr = replaceFirstLiteral (s_bindxpr, MHUB_ENTRY_STEP, ".");
			}
				
			boolean repeats = false;
			boolean forFunction = (exprInVars.contains(bVar));
				
			for (String lrp : lrpToTemplatePaths.keySet()) {
				// A bind path counts as repeating only when it lies strictly under the LRP, e.g.
				// ./a/b under ./a. It may equal the LRP only when the variable feeds an expression
				// SEQUENCE.
				if (s_bindxpr.startsWith(lrp + '/') || ((forFunction) && s_bindxpr.equals(lrp))) {
					bVarInfo.put(bVar, new String[]{s_bindxpr, lrp, inopVar});
					repeats = true;
					break;
				}
			}
			if (!repeats) {
				bVarInfo.put(bVar, new String[]{s_bindxpr, null, inopVar});
			}
		}
		return true;
	}
	
	private   void    analyzeReplacements() {
		for (String tPath : xformSubstitutions.keySet()) {
			String rVar = xformSubstitutions.get(tPath);
			addExprVarMappings (rVar, tPath, true);
		}
	}
	
	private   void    analyzeRenames() {
		for (String tPath : xformRenames.keySet()) {
			String[] rInfo = xformRenames.get(tPath);
			if (rInfo == null) {
				continue;
			}
			// Map the rename's variables to the template path
			addExprVarMappings(rInfo[0], tPath, false);
			addExprVarMappings(rInfo[1], tPath, false);
			
			// Now, if we have a rename that may bind to an element sequence, try to find the corresponding output variable
			// for the substitution of the node pointed to by the rename (if one exists)
			String bVar =  xformSubstitutions.get(tPath);
			if (bVar == null) {
				continue;
			}
			String[] bvInfo = bVarInfo.get(bVar);
			if (bvInfo == null) {
				continue;
			}
			
			// See if it is a leaf attribute node -- we know we don't need an IC for them
			int pos = bvInfo[0].lastIndexOf("/");
			String lastStep = (pos >= 0 ? bvInfo[0].substring(pos) : bvInfo[0]);
			if (lastStep.startsWith("/@")) {
				continue;
			}
			if (lastStep.startsWith("/namespace::")) {
				continue;
			}
			
			// Ok, now try to find the IC to output for this rename
			String renameLRP = bvInfo[1];
			// If the bind path is itself an LRP, it sorts before the bind's own LRP and is taken
			// instead. Example: LRPs ./a and ./a/b with bind path ./a/b yield bvInfo[1] = ./a but
			// renameLRP = ./a/b.
			Set<String> keys = lrpToTemplatePaths.keySet();
			for (String lrp : keys) {
				if (lrp.equals(bvInfo[1])) {
					break;
				} else if (lrp.equals (bvInfo[0])) {
					renameLRP = lrp;
					break;
				}
			}
			if (renameLRP != null) {
				renamesToLRPs.put(tPath, renameLRP);
			}
		}
	}
	
	private void addExprVarMappings(String eVar, String tPath, boolean addLRPs) {
		if (eVar == null || eVar.length() == 0) {
			return;
		}
		
		// A rename only links its path to an LRP when no substitution exists at that path.
		// Otherwise the substitution's variable already does.
		addLRPs = addLRPs || (xformSubstitutions.get(tPath) == null);
		exprVarToTemplatePath.put(eVar, tPath);
		String[] bvInfo = bVarInfo.get(eVar);
		if (bvInfo != null) {
			if (addLRPs && bvInfo[1] != null) {
				lrpToTemplatePaths.get(bvInfo[1]).add(tPath);
			}
		} else if (oVarToInVars.containsKey (eVar)) {
			// If the var had only to do with of expressions, find out where the
			// variables used for the expression were bound.  If any of those are bound
			// under an LRP, then associate the current templatePath with the LRP
			for (String bVar : oVarToInVars.get(eVar)) {
				exprVarToTemplatePath.put(bVar, tPath);
				if (exemptVars.contains(bVar)) {
					continue;
				}
				// An input with no BINDEXP of its own, such as another expression's output, has no LRP
				String[] inInfo = bVarInfo.get(bVar);
				String lrp = (inInfo == null) ? null : inInfo[1];
				if (addLRPs && lrp != null) {
					lrpToTemplatePaths.get(lrp).add(tPath);
				}
			}
		}
	}
	
	private   void    generateAutoICs(Element xform) 
			throws JaxenException {
		
		if (lrpToTemplatePaths.isEmpty()) {
			return;
		}
		Map<String, IterationContext> icMap = new HashMap<String, IterationContext> ();
		Set<String>              abandonedTPaths = new HashSet<String> ();
		
		for (String lrp : lrpToTemplatePaths.keySet()) {
			for (String tPath : lrpToTemplatePaths.get (lrp)) {
				// Chooses the IC's template path. An attribute or namespace rename target moves up
				// to its element. A substituted rename target moves to its parent. An
				// unsubstituted rename target keeps its own path. A plain substitution moves to
				// its parent, e.g. /mhub:entry/a/b gives /mhub:entry/a.
				if (xformRenames.containsKey (tPath)) {
					int pos = tPath.lastIndexOf ("/");
					String lastStep = tPath.substring(pos);
					// If we have an attribute node as the target of a rename, generate the IC on
					// the whole element rather than the node
					if (lastStep.startsWith("/@") || lastStep.startsWith("/namespace::")) {
						tPath = tPath.substring (0, pos);
					} else if (xformSubstitutions.containsKey(tPath)) {
						// A substituted rename target gets its IC on the parent path
						tPath = tPath.substring (0, tPath.lastIndexOf ("/"));
					}
				} else {
					tPath = tPath.substring (0, tPath.lastIndexOf ("/"));
				}
				// The root never gets an auto IC. Forced paths keep only their forced IC, and
				// abandoned paths stay abandoned for every later LRP.
				if (tPath.equals (MHUB_ENTRY_STEP) || forcedTemplatePaths.contains(tPath) || abandonedTPaths.contains(tPath)) {
					continue;
				}
				IterationContext ic = icMap.get(tPath);
				
				if (ic == null) {
					String template = getSubTemplate(tPath);
					if (template == null) {
						continue;
					}
					
					ic = new IterationContext(tPath, FunctionUtils.uniqid("$ic_repelem"), lrp, template, null);
					icSet.add(ic);
					icMap.put(tPath, ic);
				} else if (!lrp.equals(ic.itrPath) && !ic.itrPath.startsWith(lrp + '/')) {
					// Annul this IC because we are iterating over two different paths (inconsistent results)
					// Put the IC's template path into the abandoned paths set so no further IC is
					// generated for it
					icSet.remove(ic);
					icMap.remove (tPath);
					abandonedTPaths.add(tPath);
				}
			}
		}
		
		for (String tPath : renamesToLRPs.keySet()) {
			String rnLRP = renamesToLRPs.get(tPath);
			IterationContext ic;
			
			// Start with the rename target itself as the template path of the enclosing IC
			String econTPath = tPath;		
			
			// Use the parent path if the rename target has one
			int pos = tPath.lastIndexOf("/");
			if (pos > 0) {
				econTPath = tPath.substring(0, pos);
			}
			ic = icMap.get(econTPath);
			// Skip if the parent's IC already iterates over the rename's path
			if (ic != null && pathEqualsOrStartsWith (ic.itrPath, rnLRP)) {
				continue;
			}
			
			String dummyRenameECONName = FunctionUtils.uniqid("ic_rename_wrap");
			String template = getSubTemplate(tPath);
			if (template == null) {
				continue;
			}
			ic = new IterationContext(tPath, FunctionUtils.uniqid("$ic_repelem"), rnLRP, template, dummyRenameECONName);
			icSet.add(ic);
			lrpToTemplatePaths.get (rnLRP).add(tPath);
		}
	}
	
	private   void    generateImplicitICs() {
		// Create the set of existing keys (<tPath> " -> " <itrPath>)
		
		Set <String> existingICKeys = new HashSet <String> ();
		
		for (IterationContext ic : icSet) {
			existingICKeys.add (ic.templatePath + " -> " + ic.itrPath);
		}
		
		// Reverse sort the IC set so we traverse it from the bottom up
		
		Set<IterationContext> icSetReverse = 
				new TreeSet <IterationContext> (Collections.reverseOrder(new IterationContextComparator()));
		icSetReverse.addAll (icSet);
		
		// Reverse order visits shallow template paths first. An implicit IC on an LRP that
		// strictly prefixes an IC's iteration path is created only if no IC on the same or an
		// ancestor template path already iterates that LRP.
		for (IterationContext ic : icSetReverse) {
			for (String lrp : lrpToTemplatePaths.keySet()) {
				String tPath =  ic.templatePath;
				if (!ic.itrPath.startsWith (lrp + '/')) {
					continue;
				}
				if (existingICKeys.contains (tPath + " -> " + lrp)) {
					continue;
				}
				
				boolean createIt = true;
				// Walks up one step at a time, e.g. /mhub:entry/a/b, then /mhub:entry/a, then
				// /mhub:entry. It stops when the only "/" left is at position 0.
				for (int  pos = tPath.lastIndexOf ("/");
				          pos > 0;
					      pos = tPath.lastIndexOf ("/")) {
					tPath = tPath.substring (0, pos);
					if (existingICKeys.contains (tPath + " -> " + lrp)) {
						createIt = false;
						break;
					}
				}
				
				if (createIt) {
					IterationContext impIC = new IterationContext(ic.templatePath, 
							                      FunctionUtils.uniqid("$ic_repelem"), lrp, null, null);
					icSet.add(impIC);
					// Update the existing IC keys
					existingICKeys.add (ic.templatePath + " -> " + lrp);
				}
			}
		}
	}
	
	
	
	
	public Map <String, String[]> getBindVarMap () {
		 return 
		 bVarInfo;
	}
	
	public Map <String, String>   getSubstitutions () {
		return 
		xformSubstitutions;
	}
	
	public Map <String, String[]>  getRenames() {
		return
		xformRenames;
	}
	
	public Map <String, String> getUserNSDecls() {
		return
		userNSDecls;
	}
	
	public boolean bindExpr (String bindVar, String bindxpr) {
		if (icSet.isEmpty()) {
			return false;
		}
		
		String bVarReferencedFrom = exprVarToTemplatePath.get(bindVar);
		if (bVarReferencedFrom == null) {
			return false;
		}

		IterationContext bVarConsumerIC = null;
		
		// Find the first explicit IC whose templatePath is equal to or a prefix of the
		// template path the variable is referenced from
		
		for (IterationContext ic : icSet) {
			if (ic.isImplicit()) {
				continue;
			}
			if (pathEqualsOrStartsWith(bVarReferencedFrom, ic.templatePath)) {
				bVarConsumerIC = ic;
				break;
			}
		}
		
		if (bVarConsumerIC == null) {
			return false;
		}
		
		String[] bindInfoArr = new String[]{bindVar, bVarConsumerIC.varName, null};
		
		// Process ICs from longest -> shortest path
		
		boolean consumerCanBind = pathEqualsOrStartsWith(bindxpr, bVarConsumerIC.itrPath);
		boolean consumerIsForced = forcedTemplatePaths.contains(bVarConsumerIC.templatePath);
		IterationContext ancestorBindIC = null;
		
		
		for (IterationContext ic : icSet) {
			// Go over all ICs and mark those that can bind the variable
			
			// Skip the consumer IC itself
			if (ic == bVarConsumerIC) {
				continue;
			}
			// If the IC isn't even a structural ancestor of the IC that needs to process the VAR, keep going
			if (!pathEqualsOrStartsWith(bVarReferencedFrom, ic.templatePath)) {
				continue;
			}
			// If the bind expression parent path fails to include a path the IC iterates over, skip the IC
			if (!pathEqualsOrStartsWith(bindxpr, ic.itrPath)) {
				continue;
			}
			
			// If the consumer IC is forced and the parent IC is an implicit whose iteration path
			// does not prefix the consumer's, we cannot bind here
			if (consumerIsForced && ic.isImplicit() && 
					        bVarConsumerIC.templatePath.startsWith(ic.templatePath + '/') &&
					        !pathEqualsOrStartsWith (bVarConsumerIC.itrPath, ic.itrPath)) {
				continue;
			}
			
			// Once an IC holds the binding, a later (shallower) IC takes it over only if the
			// consumer is not forced and the later IC's iteration path equals or lies under the
			// holder's. With the holder iterating ./a, an IC iterating ./a/b takes over and one
			// iterating ./c does not. Every IC that held the binding at some point stays marked
			// useful.
			if ((consumerCanBind|| ancestorBindIC != null) && 
					(consumerIsForced || !pathEqualsOrStartsWith (ic.itrPath, 
							(ancestorBindIC == null ? bVarConsumerIC.itrPath: ancestorBindIC.itrPath)))) {
				// Once a lower IC can bind, an IC above may only take over the binding if the
				// lower IC's iteration path lies within its own
				continue;
			}
			
			// OK, the IC above can supply the data needed for the binding vars.
			ic.isUseful    = true;
			ancestorBindIC = ic;
		}
		if (ancestorBindIC != null) {
			// Makes the bind path relative to the binder's iteration path, e.g. bindxpr ./a/b/c
			// with itrPath ./a/b gives ./c, and an equal path gives ".".
			bindInfoArr[2] =  replaceFirstLiteral (bindxpr, ancestorBindIC.itrPath, ".");
			ancestorBindIC.bindInfo.add(bindInfoArr);
			return true;
		}
		
		if (consumerCanBind) {
			// The consumer IC is above the bind var and everything else -- bind on this IC (absent other bindings)
			bindInfoArr[2] =  replaceFirstLiteral (bindxpr, bVarConsumerIC.itrPath, ".");
			bVarConsumerIC.bindInfo.add (bindInfoArr);
			return true;
		}
		
		// This binding must be handled at the top op -- we have no IC that binds the var before consumption
		bindInfoArr[1] =  null;
		bindInfoArr[2] =  null;
		bVarConsumerIC.bindInfo.add (bindInfoArr);
		return false;
	}
	
	
	public FlowNode buildSubIterationOpTree (FlowGraph graph, FlowNode inNode, String workvar) {
		
		boolean unNest;
		
		Set <String> usefulImplicits = new HashSet <String> ();
		FlowNode    node;
		FlowNode    fuseInner = null;
		FuseInfo    currFI=null;
		
		for (Iterator <IterationContext> icItr=icSet.iterator(); icItr.hasNext(); ) {
			IterationContext ic = icItr.next();
			
			// Implicit ICs are built only if a binding marked them useful or they sit on the root.
			// Iteration ancestors found below are added as well, which works because ancestors
			// come later in icSet order.
			if (ic.isImplicit() && (ic.isUseful || ic.templatePath.equals (MHUB_ENTRY_STEP))) {
				usefulImplicits.add(ic.varName);
			}
		}

		Map<String, FuseInfo> fuseInfo = new HashMap <String, FuseInfo> ();
		FuseInfo              finalFI  = new FuseInfo (workvar);
		finalFI.topOp = inNode;
		fuseInfo.put(workvar, finalFI);
		
		for (IterationContext ic : icSet) {
			fuseInfo.put (ic.varName, new FuseInfo (ic.varName));
		}
		
		// Build the flow for ICs
		
		node = null;
		fuseInner = null;
		currFI = null;
		Map<String, String> tPathToICGeneratingOutput = new HashMap<String, String> ();
		
		for (IterationContext currIC : icSet) {
			String icName = currIC.varName;
			
			if (currIC.isImplicit() && !usefulImplicits.contains (icName)) {
				continue;
			}
			
			String tPath = currIC.templatePath;
			
			// The root template is not nested. It constructs straight into workvar, fuses with
			// join type 2, keeps at least one tuple and gets no GroupBy.
			unNest = tPath.equals(MHUB_ENTRY_STEP);
			
			// See if we generate an output that is created under (a parent of) the same template -- we must
			// do an outer cross-product if we are generating output
			if (!currIC.isImplicit() && tPathToICGeneratingOutput.containsKey(tPath)) {
				currIC.crossProductOuter = true;
			}
			
			currFI = fuseInfo.get (icName);
			
			String itrAncestorVar = workvar;
			IterationContext itrAncestorIC = null;
			String fuseAncestorVar = null;
			TreeSet<IterationContext> icTreeSet = (TreeSet<IterationContext>) icSet;
			String itrPath = currIC.itrPath;
			
			// tailSet() is inclusive of currIC, hence the skip. The fuse ancestor is the first
			// enclosing IC that will actually be built. The iteration ancestor is searched only
			// from the fuse ancestor on.
			for (IterationContext nextIC : icTreeSet.tailSet (currIC)) {
				if (nextIC == currIC) {
					continue;
				}
				String nextICName = nextIC.varName;
				String nextTPath = nextIC.templatePath;
				
				// An implicit and unused ancestor IC cannot be the fuse ancestor
				if (fuseAncestorVar == null && (!nextIC.isImplicit() || usefulImplicits.contains (nextICName))
						&& pathEqualsOrStartsWith (tPath, nextTPath)) {
					fuseAncestorVar = nextICName;
					fuseInfo.get(nextICName).addFuseChild (nextIC.generatesOutput(), currIC, 
						    adjustICTemplatePath (tPath, nextTPath, null), tPathToICGeneratingOutput.get(tPath));
				}
				if (fuseAncestorVar != null && pathEqualsOrStartsWith (itrPath, nextIC.itrPath)) {
					if (itrAncestorIC == null) {
						itrAncestorIC = nextIC;
					} else {
						// If this iteration has an ic on the same template path and the next
						// IC iterates over a path lower than the current iteration ancestor's, then set
						// the iteration ancestor to the next (lower) IC
						if (pathEqualsOrStartsWith (itrAncestorIC.templatePath, nextTPath) && 
							nextIC.itrPath.startsWith (itrAncestorIC.itrPath + '/')) {
							itrAncestorIC = nextIC;
						}
					}
				}
			}
			
			if (itrAncestorIC != null) {
				itrAncestorVar = itrAncestorIC.varName;
				// Makes the iteration path relative to the ancestor's, e.g. ./a/b/c under ./a/b
				// gives ./c.
				itrPath = "." + itrPath.substring (itrAncestorIC.itrPath.length());
				if (itrAncestorIC.isImplicit()) {
					usefulImplicits.add (itrAncestorIC.varName);
				}
			}
			if (fuseAncestorVar == null && !unNest) {
				// No fuse ancestor for this IC, so it is fused at the top level
				finalFI.addFuseChild (true, currIC, tPath, tPathToICGeneratingOutput.get(tPath));
			}
			
			node = new Iterate2Node (FunctionUtils.uniqid("$ic_IFImport"), null, icName, "VAR", itrAncestorVar, "0");	
			graph.addNode (node);
			
					
			node = new ExtractNode (FunctionUtils.uniqid("$ic_extract"), 
				                    node.getAlias(), icName, icName, XPathUtils.rewriteBindexpXPath (itrPath));
			graph.addNode (node);
					
			node = new IterateNode (FunctionUtils.uniqid("$ic_iterate"), node.getAlias(), node.getOutvar(), icName);
			graph.addNode (node);
					
			int numBinds = currIC.bindInfo.size();
			for (int i=0; i<numBinds; i++) {
				String[] binding = currIC.bindInfo.get(i);
				if (binding[1] == null) {
					// Bind VAR that is handled at the top op
					finalFI.addVarToPassDown (binding [0]);
				}
				else {
					node = new ExtractNode (FunctionUtils.uniqid("$ic_bindextract"), node.getAlias(), icName, binding[0], 
							XPathUtils.rewriteBindexpXPath (binding[2]));
					graph.addNode (node);
					if (!(binding[1]).equals(icName)) {
						// Cross-IC bind VAR - have to pass down from the right inner/nested fuse level
						currFI.addVarToPassDown (binding[0]);
					}
				}
			}
					
			// If there are fuse children, then we must join them
			fuseInner = currFI.buildNestedFuseTree (fuseInfo, graph);
			
			// If there were child IC's to outer join, do it now
			if (fuseInner != null) {
				node = new FuseNode (FunctionUtils.uniqid("$ic_MFfuse"), node.getAlias(), 
						fuseInner.getAlias(), currFI.varsToPassDown);
				if (unNest) {
					((FuseNode)node).setJoinType(DamiaConstants.RIGHT_OUTER_JOIN);
				}
				graph.addNode (node);
				fuseInner = null;
			}
			
			// Add an expression (if any)
			Element exprElement = generateExprElement (tPath);
			if (exprElement != null) {
				node = new ExpressionNode (FunctionUtils.uniqid("$ic_expr"), node.getAlias(), exprElement);
				graph.addNode (node);
			}
			if (currIC.generatesOutput()) {
				Iterator <String> itr;
				// Adjust the substitutions (RHS) to pick up all subvar templatePaths that fall under
				// the current ICS templatePath
				String subPath;
				itr = xformSubstitutions.keySet().iterator();
				Map<String, String> icSubs = currFI.icSubstitutions;
				
				while (itr.hasNext()) {
					subPath = itr.next();
					// Matching substitutions, renames and namespace declarations are moved out of
					// the shared maps. Shallower ICs processed later therefore never apply them
					// again.
					if (pathEqualsOrStartsWith (subPath, tPath)) {
						// Adjust all templatePaths that start with the current templates prefix
						// to be relative to the ICs template root
						String adjPath = adjustICTemplatePath (subPath, tPath, currIC.renameWrapperName);
						icSubs.put(adjPath, xformSubstitutions.get(subPath));
						itr.remove();
					}
				}
				
				// Adjust the renames in the same fashion as the substitutions
				itr = xformRenames.keySet().iterator();
				Map<String, String[]> icRenames = currFI.icNodeRenames;
				
				while (itr.hasNext()) {
					String renamePath = itr.next();
					if (pathEqualsOrStartsWith (renamePath, tPath)) {
						String[] renameInfo = xformRenames.get(renamePath);
						if (renameInfo != null) {
							String adjPath = adjustICTemplatePath (renamePath, tPath, currIC.renameWrapperName);
							icRenames.put(adjPath, renameInfo);
						}
						itr.remove();
					}
				}
				
				Map <String, String> icNSDecls = null;
				if (userNSDecls != null && !userNSDecls.isEmpty()) {
					Map <String, String> outerDecls = null;
					String nsDeclKey;
					
					icNSDecls = new HashMap <String, String> ();
					itr = userNSDecls.keySet().iterator();
					while (itr.hasNext()) {
						nsDeclKey = itr.next();
						// Keys have the form "prefix:path" split at the first colon. Declarations
						// on ancestor paths are copied but not removed, and they never overwrite a
						// key already present.
						int pos = nsDeclKey.indexOf(":");
						String prefix = nsDeclKey.substring(0,pos);
						String path   = nsDeclKey.substring(pos+1);
						if (pathEqualsOrStartsWith(path, tPath)) {
							String adjPath = adjustICTemplatePath(path, tPath, currIC.renameWrapperName);
							icNSDecls.put(prefix + ":" +  adjPath, userNSDecls.get(nsDeclKey));
							itr.remove();
							continue;
						}
						if (pathEqualsOrStartsWith(tPath, path)) {
							if (outerDecls == null) {
								outerDecls = new HashMap <String, String> ();
							}
							outerDecls.put(nsDeclKey, userNSDecls.get(nsDeclKey));
						}
					}
					if (outerDecls != null) {
						for (String key : outerDecls.keySet()) {
							if (!icNSDecls.containsKey(key)) {
								icNSDecls.put(key, outerDecls.get(key));
							}
						}
						outerDecls.clear();
						outerDecls = null;
					}
				}

	    		node = new ConstructNode (FunctionUtils.uniqid("$ic_construct"), node.getAlias(),(unNest ? workvar : icName), 
	    			currIC.getTemplate(), icSubs);
	    		
	    		ConstructNode cn = (ConstructNode)node;
	    		cn.setRenames(icRenames);
	    		cn.setUserNSDecls(icNSDecls);
	    		cn.setNestedICVars(currFI.fuseChildren);
	    		cn.setOriginalTemplatePath(tPath);
	    		if (unNest) {
	    			cn.setOneTupleMinimum(true);
	    		}

	    		graph.addNode (node);
	    		
	    		if (currIC.renameWrapperName != null) {
	    			String inOutVarName = (unNest ? workvar : icName);
	    			node = new ExtractNode (FunctionUtils.uniqid("$ic_wrap_extract"), 
		                    node.getAlias(), inOutVarName, inOutVarName, "/" + currIC.renameWrapperName + "/*");
	    			graph.addNode (node);
	    		}
			}
			
			if (!unNest) {
				node = new GroupByNode (FunctionUtils.uniqid("$ic_group"), node.getAlias(), true);
				((GroupByNode)node).addNestVar (currIC.generatesOutput() ? icName : tPathToICGeneratingOutput.get(tPath));
				graph.addNode (node);
			}
					
			currFI.topOp = node;
			
			if (currIC.generatesOutput()) {
				tPathToICGeneratingOutput.put(tPath, icName);			
			}
		}
		
		//  We now have a tree of ICs to fuse
		
		// Fuse it (may be null if we have no ICs
		
		fuseInner = finalFI.buildNestedFuseTree (fuseInfo, graph);
		
		if (fuseInner == null) {
			fuseInner = node;
		}

		node = new FuseNode(FunctionUtils.uniqid("$ic_MFfuse"), finalFI.topOp.getAlias(),
				fuseInner.getAlias(), finalFI.varsToPassDown);
		graph.addNode (node);
		
		// Copy over the substitutions from the finalFI that remain above the ICs
		xformSubstitutions.putAll (finalFI.icSubstitutions);
		xformRenames.putAll (finalFI.icNodeRenames);
		return node;
	}
	
    public Element  generateExprElement(String tPath) {
		
		List<Element> outputElements = new ArrayList<Element>();
		
		// Go through the tPath to outputVar map and collect output elements
		
		// Note that removing during an iteration usually isn't a good idea.  It works in this case
		// because we always remove the current element
		
		Iterator <String> itr = exprVarToTemplatePath.keySet().iterator();
		while (itr.hasNext()) {
			String var = itr.next();
			String varTPath = exprVarToTemplatePath.get (var);
			if (pathEqualsOrStartsWith(varTPath, tPath)) {
				Element oElem = oVarToOutputElem.get(var);
				if (oElem != null) {
					outputElements.add (oElem);
					itr.remove();
				}
			}
		}
		if (!outputElements.isEmpty()) {
			// In the EXPR's order, so an output that reads another's runs after it
			outputElements.sort((a, b) -> (a.compareDocumentPosition(b) & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1);
			Document dom = this.templateDoc;
			Element  exprElement = DomUtils.makeElementDomNode("EXPR", dom);
			for (Element oElem : outputElements) {
				oElem = (Element) dom.importNode (oElem, true);
				exprElement.appendChild (oElem);
			}
			return exprElement;
		}
		return null;
	}
	
	public String getTemplateDocElementPath() {
		if (!docDataModel) {
			return MHUB_ENTRY_STEP;
		}
		Element docEle = templateDoc.getDocumentElement(); 
		String[] nsInfo = new String[2];
		DomUtils.getNSPrefixAndURI (docEle, nsInfo);
		String nodeName = null;
		// If DomUtils reports "xmlns" as the prefix, the name is qualified with an nsMap prefix
		// bound to the same URI. The result takes the form "/p:root[1]".
		if (!"xmlns".equals(nsInfo[0])) {
			nodeName = docEle.getNodeName();
		}
		if (nodeName == null) {
			String p;
			for (Iterator <String> itr= nsMap.keySet().iterator(); itr.hasNext(); ) {
				p = itr.next();
				if (nsInfo[1].equals(nsMap.get(p))) {
					nodeName = (p + ':' + docEle.getNodeName());
					break;
				}
			}
		}
		return "/"+nodeName+"[1]";
	}
	
	/**
	 * Every collection is nulled, so this object cannot be used afterwards.
	 */
	public void destroy () {
		// Clear all collections and release the references
		
		xformSubstitutions.clear();
		xformRenames.clear();
		renamesToLRPs.clear();
		exprVarToTemplatePath.clear();
		bVarInfo.clear();
		oVarToOutputElem.clear();
		oVarToInVars.clear();
		exemptVars.clear();
		forcedTemplatePaths.clear();
		lrpToTemplatePaths.clear();

		icSet.clear();
		userNSDecls.clear();
		
		xformSubstitutions  = null;
		xformRenames        = null;
		renamesToLRPs       = null;
		exprVarToTemplatePath      = null;
		bVarInfo            = null;
		oVarToOutputElem    = null;
		oVarToInVars        = null;
		exemptVars          = null;
		forcedTemplatePaths = null;
		lrpToTemplatePaths  = null;
		icSet               = null;
		userNSDecls         = null;
		templateDoc         = null;
		nsContext           = null;
		nsMap               = null;		
	}

	
	private class FuseInfo {
		FlowNode topOp;
		final List<String> fuseChildren;
		final Map<String, String> icSubstitutions;
		final Map<String, String[]> icNodeRenames;
		final HashMap<String, String> varsToPassDown = new HashMap<String, String> ();
		
		private FuseInfo(String fuseOutVar) {
			this.icSubstitutions = new HashMap<String, String> ();
			this.fuseChildren    = new ArrayList <String>();
			this.icNodeRenames   = new TreeMap<String, String[]> (Collections.reverseOrder());
			// The IC's own output variable is always passed down.
			addVarToPassDown (fuseOutVar);
		}
		
		private void addVarToPassDown (String var) {
			varsToPassDown.put (var, var);	
		}
		
		private void addFuseChild (boolean fuseICGeneratesOutput, IterationContext childIC, String childTPath, String childResultVar) {
			this.fuseChildren.add (childIC.varName);
			// A child's path is substituted only in a parent that builds output. The value is the
			// child's own var, or the var of the IC producing output at that path.
			if (fuseICGeneratesOutput) {
				this.icSubstitutions.put(childTPath, (childIC.generatesOutput() ? childIC.varName : childResultVar));
			}
		}
		
		private FlowNode buildNestedFuseTree(Map<String, FuseInfo> fuseInfo, FlowGraph graph) {
			if (fuseChildren.isEmpty()) {
				return null;
			}
			String fuseInnerOpName = null;
			String fuseOuterOpName = null;
			// Chains the children left-deep, e.g. c1,c2,c3 gives fuse(c3, fuse(c2, c1)). With one
			// child, that child's top op is returned and no fuse node is added.
			int todo = fuseChildren.size();
			FlowNode node = fuseInfo.get(fuseChildren.get(0)).topOp;
			fuseInnerOpName = node.getAlias();
			
			for (int i = 1; i<todo; i++) {
				fuseOuterOpName = fuseInfo.get(fuseChildren.get(i)).topOp.getAlias();
				node = new FuseNode (FunctionUtils.uniqid("$ic_MFfuse"), 
						fuseOuterOpName, fuseInnerOpName, null);
				graph.addNode (node);
				fuseInnerOpName = node.getAlias();
			}
			return node;	
		}
	}
	
	
	private boolean isUdfInputMultiItemSequence(Node node) {
		if (node.getNodeName().equals("UDF")) {
			// DOM getAttribute returns "" for a missing attribute, which Boolean.valueOf reads as
			// false.
			String mseq = ((Element)node).getAttribute("multiitemseq");
			if (mseq != null) {
				return Boolean.valueOf(mseq);
			}
		}
		return false;	
	}
	
	private String getSubTemplate(String templatePath) 
			throws JaxenException {
		XPath xp = new DOMXPath (templatePath);
	    xp.setNamespaceContext(nsContext);
		// Only the first match is serialized. No match yields null, and callers then create no IC.
		NodeList nl = XPathUtils.runXPathJaxen(xp, templateDoc, templatePath);
		if (nl.getLength() < 1) {
			return null;
		}
		return DomUtils.DomToXMLString(nl.item(0), true);
	}
	
	private String adjustICTemplatePath(String pathToAdjust, String ancestorTPath, String renameWrapper) {
		// Adjust the substitution templatePath to be relative to the newly added IC template path
		// by substituting the appropriately sized prefix (and keeping the tail portion of the path)
		
		String newTPathPrefix = ancestorTPath.substring (ancestorTPath.lastIndexOf("/"));
		if (newTPathPrefix.endsWith ("]")) {
			newTPathPrefix = newTPathPrefix.substring (0, newTPathPrefix.lastIndexOf("["));
		}
		String newTPath = replaceFirstLiteral (pathToAdjust, ancestorTPath, newTPathPrefix);
		
		// If the IC's template is surrounded by a rename wrapper element, the adjusted path
		// must start below that wrapper
		
		if (renameWrapper != null) {
			newTPath = "/" + renameWrapper + newTPath;
		}
		return newTPath;
	}
	
	private boolean pathEqualsOrStartsWith (String p1, String p2) {
		// The match is step-aware: /a/bc is not under /a/b, but /a/b/c and /a/b[2] are.
		return p1.equals(p2) || p1.startsWith(p2 + '/') || p1.startsWith(p2 + '[');
	}
	
	/**
	 * Every caller passes a replacee that starts the target, so this swaps that prefix, e.g.
	 * /mhub:entry/a with "/mhub:entry/" and "./" gives ./a.
	 */
	private String  replaceFirstLiteral(String target, String replacee, String replacement) {
		int pos = target.indexOf(replacee);
		
		return replacement + target.substring (pos+replacee.length());
	}
}
