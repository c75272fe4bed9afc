/*
 * Compile-time graph node for an import step that fetches content from a path, treated as a URL
 * when the type is "URL", and binds it to the node's output variable. validateInput must run
 * before code generation, because only it parses the cache freshness text into cacheDuration,
 * which getOperator and loadContentProperties read. findVars collects variables from the HTTP info
 * and the path. getCode builds an Import operator chained to an optional input operator.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Import;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.SourceHTTPInfo;

import java.util.List;

public class ImportNode extends FlowNode
{
	static String copyright() {
			return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * Type value that marks the path as a URL; any other type makes getInputSource return null and
	 * leaves the Import without an input URL.
	 */
	public static final String URL = "URL";
		private String path;
		private String type;
		private String cacheFreshness;
		private int cacheDuration;
		private boolean templateOnly;
		private SourceHTTPInfo httpInfo;
		private String urlSpecifiedAs;

		public ImportNode(String alias, String inop, String outvar, 
				String type, String path, String cacheFreshness) {
			// Delegates with no URL form, not a template, and no HTTP info.
			this(alias, inop, outvar, type, path, cacheFreshness, null, false);
			

		}

		/**
		 * Constructor.
		 * 
		 */
		public ImportNode(String alias, String inop, String outvar,
				String type, String path, String cacheFreshness, String urlSpecifiedAs, boolean asTemplate) {
			
			super(alias, inop, null, outvar);
			this.type = type;
			this.path = path;
			this.cacheFreshness = cacheFreshness;
			this.nodeType = NodeType.IMPORT;
			this.urlSpecifiedAs = urlSpecifiedAs;
			this.templateOnly = asTemplate;
		}
		

		public ImportNode(String alias, String inop, String outvar,
				String type, String path, String cacheFreshness, String urlSpecifiedAs, boolean asTemplate, SourceHTTPInfo httpInfo) {
			this(alias, inop, outvar, type, path, cacheFreshness, urlSpecifiedAs, asTemplate);
			this.httpInfo = httpInfo;
		}

		@Override
		public void findVars() {
			if ((null != httpInfo) && (null != httpInfo.getHttpInfoVarList()))
				invars.addAll(httpInfo.getHttpInfoVarList());
			// Variables in the path itself are gathered by searchVars after any HTTP-info
			// variables.
			searchVars(path);
		}
	    
		public String getInputSource() {
			if (URL.equals(type))
				return path;
			else
				return null;
		}

		public String loadContentProperties(ContentRetriever cr) {
			String srcKey = getOutvar();
			
	        // Registers nothing and returns null unless there is a retriever, the type is URL and
	        // the output variable is non-empty; otherwise the properties are stored under that
	        // variable name, which is returned.
	        if (cr == null || !URL.equals(type) || srcKey == null || srcKey.length() == 0) {
	        	return null;
	        }
	        
    		cr.setContentProperty(srcKey, "SOURCE-URL", path);
    		// Holds 0 unless validateInput has already parsed a freshness value.
    		cr.setContentProperty(srcKey, "SOURCE-CACHE-LIFETIME", String.valueOf(cacheDuration));
    		cr.setContentObject(srcKey, "SOURCE-HTTP-INFO", httpInfo);
    		cr.setContentProperty(srcKey, "URL-SPECIFIED-AS", urlSpecifiedAs);
        	
			return srcKey;
		}
		
		@Override
		public void validateInput(List<CompileError> colError) {
			super.validateInput(colError);

			if (type == null || type.length() <= 0) {
				colError.add(new CompileError(-1, "CDHEN1370E.import.typemissing", alias));
			}
			
			if (path == null || path.length() <= 0) {
				colError.add(new CompileError(-1, "CDHEN1360E.import.pathmissing", alias));
			}
			
			if (cacheFreshness != null) { 
				try {
					// An empty freshness reads as zero, so "" gives cacheDuration 0 and "30" gives
					// 30, while "soon" logs an invalid-freshness error and leaves cacheDuration
					// unchanged.
					if (cacheFreshness.equals("")) { // case of cache time has no value
						cacheFreshness = "0";
					}

					cacheDuration = Integer.parseInt(cacheFreshness);
				} catch (NumberFormatException nfe) {
					colError.add(new CompileError(-1, "CDHEN1340E.import.freshnessinvalid",
							alias, cacheFreshness));
				}
			}

		}

		/** Returns the FragmentCode prepared for this node type at a location
		 * that can see all input variables and the proper vars malloc'd.
		 * 
		 */
		@Override
		public CodeFragment getCode(ExecutionContext exeContext){
			return new CodeFragment(getOperator(exeContext));
		}
		
		private BaseOperator getOperator(ExecutionContext exeContext) {
			Import oper = new Import();
			if (URL.equals(type))
				oper.setInputUrl(path, null);
			
			oper.setContext( exeContext );
			oper.setOutvar(getOutvar());
			
			// Chains to the operator of one input, picked by FunctionUtils.anyElement, only when
			// the node has an input.
			if (input.size() > 0)
				  oper.setInop(getGraph().getOp(FunctionUtils.anyElement(input)));
			
			// setLifetime is called only when a freshness was given.
			if (this.cacheFreshness != null) {
			    oper.setLifetime(this.cacheDuration);
			}
			oper.setURLSpecifiedAs(urlSpecifiedAs);
			oper.setTemplateOnly(templateOnly);
			oper.setHttpInfo(this.httpInfo);
			
			return oper;
		}

}
