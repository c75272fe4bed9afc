/*
 * Turns a mashup flow XML string into a FlowGraph. PurifyXML parses the text and, depending on the
 * caller's arguments, schema-validates it. Each top-level element of the root is dispatched by its
 * upper-cased name to a ParseNode handler from a static table, and that handler adds its nodes to
 * the graph. A graph built here is compiled with the output options, and any recorded error
 * becomes one DamiaException carrying the full error list. On success, a missing MIME type is
 * derived from the feed type before the graph is returned.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.DamiaException;
import com.ibm.damia.compiler.parse.ParseAugmentFeeds;
import com.ibm.damia.compiler.parse.ParseConstruct;
import com.ibm.damia.compiler.parse.ParseExpression;
import com.ibm.damia.compiler.parse.ParseExtract;
import com.ibm.damia.compiler.parse.ParseFilter;
import com.ibm.damia.compiler.parse.ParseFilterFeed;
import com.ibm.damia.compiler.parse.ParseFuse;
import com.ibm.damia.compiler.parse.ParseGroupBy;
import com.ibm.damia.compiler.parse.ParseGroupFeed;
import com.ibm.damia.compiler.parse.ParseImport;
import com.ibm.damia.compiler.parse.ParseImportFeed;
import com.ibm.damia.compiler.parse.ParseInput;
import com.ibm.damia.compiler.parse.ParseIterate;
import com.ibm.damia.compiler.parse.ParseMergeFeeds;
import com.ibm.damia.compiler.parse.ParseNamespaces;
import com.ibm.damia.compiler.parse.ParseNode;
import com.ibm.damia.compiler.parse.ParseOrderBy;
import com.ibm.damia.compiler.parse.ParsePublishFeed;
import com.ibm.damia.compiler.parse.ParseSort;
import com.ibm.damia.compiler.parse.ParseSortFeed;
import com.ibm.damia.compiler.parse.ParseTransformFeed;
import com.ibm.damia.compiler.parse.ParseUnion;
import com.ibm.damia.compiler.parse.ParseUnionMultiOp;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Damia (Mashup) Flow entry point. This is the parser [and compiler] for
 * the input that throws a query at Damia. All user inputs come packed
 * in a "Query" (Mashup) object that describes transformation Mashup. 
 *  
 * 
 */
public class MFlow
{
	static String copyright() {
			return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

    private final static Log log = LogFactory.getLog( MFlow.class );
    
    /**
     * Written on every parse with the version of the most recently parsed document; being static,
     * it is shared by all callers.
     */
    public static String schemaVersion;
    
    
    /**
     * One handler instance per element name, created when the class loads and reused by every
     * parse; keys are upper case to match the upper-cased element names.
     */
    private static final Map<String, ParseNode> DAMIA_OPERATORS = new HashMap<String, ParseNode>();
    
    static { 
    	DAMIA_OPERATORS.put( "NAMESPACES",      new ParseNamespaces() );
    	
        DAMIA_OPERATORS.put( "IMPORT",			new ParseImport() );
        DAMIA_OPERATORS.put( "EXTRACT",			new ParseExtract() );
        DAMIA_OPERATORS.put( "FILTER",			new ParseFilter() );
        DAMIA_OPERATORS.put( "ITERATE",			new ParseIterate() );
        DAMIA_OPERATORS.put( "CONSTRUCT",		new ParseConstruct() );
        DAMIA_OPERATORS.put( "FUSE",			new ParseFuse() );
        DAMIA_OPERATORS.put( "ORDERBY",			new ParseOrderBy() );
        DAMIA_OPERATORS.put( "GROUPBY",			new ParseGroupBy() );
        DAMIA_OPERATORS.put( "EXPRESSION",		new ParseExpression() );        
        DAMIA_OPERATORS.put( "SORT",			new ParseSort() );
        DAMIA_OPERATORS.put( "UNION",			new ParseUnion() );
        DAMIA_OPERATORS.put( "UNION-MULTIOP",	new ParseUnionMultiOp() );
        
        DAMIA_OPERATORS.put( "INPUT",			new ParseInput() );
        DAMIA_OPERATORS.put( "IMPORT-FEED",			new ParseImportFeed() );
        DAMIA_OPERATORS.put( "FILTER-FEED",		new ParseFilterFeed() );
        DAMIA_OPERATORS.put( "AUGMENT-FEEDS",		new ParseAugmentFeeds() );
        DAMIA_OPERATORS.put( "TRANSFORM-FEED", new ParseTransformFeed() );
        DAMIA_OPERATORS.put( "PUBLISH-FEED",			new ParsePublishFeed() );
        DAMIA_OPERATORS.put( "MERGE-FEEDS",		new ParseMergeFeeds() );
        DAMIA_OPERATORS.put( "GROUP-FEED",		new ParseGroupFeed() );
        DAMIA_OPERATORS.put( "SORT-FEED",		new ParseSortFeed() );
    }
	
	/**
	 * Compile a string representation of the XML code into a Mashup object.
	 * 
	 */
	public static FlowGraph parseMFlow(String mflowXML) 
	throws DamiaException {
		// Standalone compile: with no options and no graph, the XML is fully validated and a new
		// graph is compiled.
		return parseMFlow( mflowXML, null, null );
	}
	
	/**
	 * Compile an existing object representation of a Mashup into a FlowGraph.
	 * 
	 */
	public static FlowGraph parseMFlow(String mflowXML, Map<String, String> outopts, FlowGraph graph) 
	throws DamiaException
	{		
		// Null or empty text is rejected before any parsing.
		if (mflowXML == null || mflowXML.length() <= 0)
			throw new DamiaException("CDHEN0510E.compile.xmlmissing");

		 PurifyXML purify = null;
		 try {
			  // The constructor already does a plain parse and throws on malformed XML; the calls
			  // below only add schema checking or version reading.
			  purify = new PurifyXML(mflowXML);
			  
			  // Full validation when compiling standalone or for a graph not in preview;
			  // otherwise only the schema version is read.
			  if ( ( outopts == null && graph == null ) ||
			       ( graph != null && !graph.getInPreview() ) )	{
			      purify.validate();
			  } else {
			      // For example, options given without a graph, or a graph in preview, skip schema
			      // checking, but the version element must still exist or a DamiaException is
			      // thrown.
			      purify.loadSchemaVersion();   
			  }
		  } catch (SAXException e) {
			  log.error("Mashup xml parse failed: " + mflowXML);
			  // Parse failures and unreadable schema files surface under different message codes,
			  // each carrying the underlying message.
			  throw new DamiaException("CDHEN1650E.xml.parsefail",
					                  new String[]{e.getLocalizedMessage()});
		  } catch (IOException e) {
			  log.error("Mashup IOException: " + mflowXML );
			  throw new DamiaException("CDHEN1660E.xml.noschemafile", 
						               new String[]{e.getLocalizedMessage()});
		  }
		
		  Document mflowDoc = purify.getDoc();
          schemaVersion = purify.getVersion();
        
        boolean compileGraph = true;
		  if (graph == null) {
			  // The constructor argument records whether output options were supplied.
			  graph = new FlowGraph(outopts != null);
		  } else {
			  // A caller-supplied graph is only filled by the handlers here and is not compiled.
			  compileGraph = false;
		  }
		  
		  // The version is stored on the runtime instance before any handler runs.
		  graph.getRuntimeInstance().setSchemaVersion(purify.getVersion());

		  // Now have the document, read the nodes out
		  NodeList nodeList = mflowDoc.getDocumentElement().getChildNodes();
        
		  for (int i = 0; i < nodeList.getLength(); i++) {
			  Node op = nodeList.item(i);
			  
			  // Text, comment and other non-element children of the root are skipped.
			  if (op.getNodeType() == Node.ELEMENT_NODE) {				  
				  // Upper-casing makes names case-insensitive, so "fuse", "Fuse" and "FUSE" all
				  // find the same handler; METADATA elements are ignored entirely.
				  String opName = op.getNodeName().toUpperCase();
				  if (!"METADATA".equals(opName)) {
					  // An unknown name does not stop the loop; it is logged on the graph and
					  // thrown together with any other errors at the check below.
					  ParseNode parseMth = DAMIA_OPERATORS.get( opName );
					  if (parseMth != null)
						parseMth.parseXML(graph, (Element)op);
					  else // let the compiler say something is wrong if appropriate.
						graph.logError("CDHEN0590E.compile.invalidopname", opName);
				  }
			  }	  
		  }
		  
		  if (compileGraph)
		      graph.compile(outopts);
		  
		  // Errors are checked even when compile was skipped, so handler errors on a supplied
		  // graph also throw; the full XML is logged before the exception.
		  if (graph.hasError()) {
			  if (graph.getInPreview())
				  log.error("Mashup compilation failed (Preview):" );
			  else
				  log.error("Mashup compilation failed (Run):" );
			  log.error(mflowXML);
			  List<CompileError> errors = graph.getErrors();
				throw new DamiaException("CDHEN0500E.compile.failed", errors, Integer.toString(errors.size()) );
		  }

		  String mimeType = graph.getRuntimeInstance().getMimeType(); 
		  if (mimeType == null || mimeType.trim().length() == 0)
		  {
		     String feedType = graph.getRuntimeInstance().getFeedType();
		     // A feed type such as "application/json; charset=UTF-8" yields plain
		     // "application/json"; any other feed type, such as "application/atom+xml", is used
		     // unchanged.
		     if (feedType.contains("application/json"))
		     {
		         mimeType = "application/json";
		     }
		     else
		     {
		         mimeType = feedType;
		     }
		     graph.getRuntimeInstance().setMimeType( mimeType );
	      }
		  
		  // On success the XML is logged only when debug logging is enabled.
		  if (log.isDebugEnabled()) {
			  if (graph.getInPreview())
				  log.debug("Mashup is good (Preview):" );
			  else
				  log.debug("Mashup is good (Run):" );
			  log.debug(mflowXML);
		  }
		    

	return graph;
	}
}
