package com.ibm.damia.compiler;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.compiler.xmlschema.DamiaSchema;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML Purification engine: Validation (Parse) of received XML information - before
 * we trust it. This is a wrapper of Apache Xerces, which is the library we will
 * be using as our validator. Provide access to anything we need from 
 * our input schema in advance of actually processing the file - now encompassing
 * modes of parsing: Schema based Validation, Transformation. and Dialect Migration
 * 
 */
public class PurifyXML implements ErrorHandler
{
	static String copyright() {
			return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

 /**
  * Xerces/SAX feature strings
  */
 private static final String F_SAX =     "http://xml.org/sax/features/";
 private static final String F_ASF  =   "http://apache.org/xml/features/";
 private static final String P_ASF  =   "http://apache.org/xml/properties/";
 /**
  *  Specific xerces feature strings we will be using.
  */
 private static final String F_VALIDATION               = F_SAX + "validation";   
 private static final String F_USE_SCHEMA               = F_ASF + "validation/schema";       
 private static final String F_SCHEMA_FULL_CHECKING     = F_ASF + "validation/schema-full-checking";    
 private static final String P_SCHEMA_LOCATION          = P_ASF + "schema/external-noNamespaceSchemaLocation";

 /**
  *  Location under which the internalized schema is handed to the parser.
  */
 private static final String NO_NAMESPACE_SCHEMA_LOCATION = "http://schema.example";

 /**
  *  Instance of our parser. 
  */
 private DOMParser xercesParser = null;
 
 /**
  * Incoming XML
  */
 private String xmlString;
 
 /** 
  * Internal use: We need to internalize the schema so that the validation
  *               is correct. 
  */
 protected  String   xmlSchema;
 
 /**
  * Internal use: A DOM representation of the document.
  */
 private Document    doc = null;
 
 /**
  * Accumulator for issues while parsing.
  */
 private int issues = 0;

 /**
  *  Error message accumulations so we can present out all at once when asked for.
  */
 private StringBuilder mParserWarnings;
 private StringBuilder mParserErrors;
 private StringBuilder mParserFatals;
 private StringBuilder mParserMessages;
 private String parserWarnings;
 private String parserErrors;
 private String parserFatals;
 private String parserMessages;
 
 private boolean isValid = false;
 /**
  *  Set when the last parse reported any issue.
  */
 private boolean parseFailed = true;
 private boolean docLoaded = false;
 
 /**
  *  Schema version
  */
 private String schemaVersion;
 
 
 /**
  *  Constructor for the basic parser does not do validation, but does everything
  *  else that the PurifyXML case does.
  *  
  *  @param xmlText - the XML to parse.
  */
 public PurifyXML( String xmlText ) throws IOException, 
		 SAXException, DamiaException {

	 // Parses without validation and throws on any reported issue, warnings included; validate
	 // must be called afterwards for a schema check.
	 this.xmlString = xmlText;
	 
	 loadXML();
 }

 private void loadXML() throws DamiaException, IOException, SAXException {
	 reset();

	 	// Plain parse without any validation.
	    xercesParser.setFeature(F_VALIDATION, false);
	    xercesParser.setFeature(F_USE_SCHEMA, false);
	    xercesParser.setFeature(F_SCHEMA_FULL_CHECKING, false );

	 // parse file
		 parse();
		 
		 isValid = docLoaded = !parseFailed;
 }
 
 private void parse() throws DamiaException, IOException, SAXException {
	    // Handler callbacks only record; the outcome is judged from parseFailed after parse
	    // returns, and doc is replaced only on success.
	    parseFailed = false;
		xercesParser.parse(new InputSource(new StringReader(xmlString)));
		 
		 if (!parseFailed) {
			 doc = xercesParser.getDocument();
		 } else {       
			 parserErrors = mParserErrors.toString();
			 parserFatals = mParserFatals.toString();
			 parserWarnings = mParserWarnings.toString();
			 parserMessages = mParserMessages.toString();
			 throw new DamiaException("CDHEN1640E.xml.invxml", 
		            new String[]{parserErrors});
		 }
 }
 
 /**
  * Each parse starts from a reset parser and empty message buffers; the handler and the
  * external-entity switches are set again every time so no parse runs without them.
  */
 private void reset() throws SAXException {
	 if (xercesParser==null)
		 xercesParser = new DOMParser() {
			 // Xerces makes a CDATA node on the section's first characters, so an empty
			 // section (a LITERAL of "") is handed no characters and would have none.
			 public void endCDATA(Augmentations augs) throws XNIException {
				 if (fCurrentCDATASection == null && fCurrentCDATASectionIndex == -1)
					 characters(new XMLString(), augs);
				 super.endCDATA(augs);
			 }
		 };
	 else
		 xercesParser.reset();
		 
	 xercesParser.setErrorHandler( this );
	 // External entities in incoming documents are never resolved.
	 xercesParser.setFeature(F_SAX + "external-general-entities", false);
	 xercesParser.setFeature(F_SAX + "external-parameter-entities", false);

	 mParserErrors = new StringBuilder();
	 mParserFatals = new StringBuilder();
     mParserWarnings = new StringBuilder();
     mParserMessages = new StringBuilder();
     parserMessages = "";
     parserWarnings = "";
     parserFatals = "";
     parserErrors = "";
	 issues = 0;
 }
 
 /**
  *  Validate against a schema
  */
 public boolean validate( ) throws DamiaException, IOException,
                  SAXException 
 {
	 // Validation needs a successful plain parse, since the version is read from that document;
	 // the text is then parsed a second time with validation on.
	 if (parseFailed) {
		 throw new DamiaException("CDHEN1640E.xml.invxml", 
		            new String[]{parserErrors});
	 }
	 
	 reset();
	 	
	 	// The full setup includes the set up of values that we will need for 
	 	// validation.
	    xercesParser.setFeature(F_VALIDATION, true);
	    xercesParser.setFeature(F_USE_SCHEMA, true);
	    
	    // Instruct the parser to perform XML Schema validation.
	    xercesParser.setFeature(F_SCHEMA_FULL_CHECKING, true );
	    
	    // The schema matching the document's dialect version is loaded into
	    // memory and served to the parser through the entity resolver.
	    loadSchemaVersion();
	    // The version must be read first because it names the schema file, e.g. version "2.0"
	    // loads "mflow-dialect-version-2.0.schema.xsd".
	    setSchema( schemaVersion );
	    
	    // The parser is told to fetch the schema from this location, and the resolver gets the
	    // same location together with the schema text held in memory.
	    xercesParser.setProperty( P_SCHEMA_LOCATION, NO_NAMESPACE_SCHEMA_LOCATION );
	    EntityResolver resolver = new DamiaEntityResolver(
	    		xercesParser.getEntityResolver(),
	    		xmlSchema, NO_NAMESPACE_SCHEMA_LOCATION);
	    xercesParser.setEntityResolver(resolver);
	    
	    parse();
	    
	    isValid = (issues == 0);
	 
	 return isValid;
 }

 protected void loadSchemaVersion() throws DamiaException {
	    // The first such element anywhere in the document wins; an empty element counts as
	    // missing, and the text is not trimmed, so " 2.0 " would be used as is.
	    NodeList version = doc.getElementsByTagName("FLOW-SCHEMA-VERSION");

	    if ( version.getLength() == 0 || 
	    		version.item(0).getFirstChild() == null ) {
	    	throw new DamiaException("CDHEN1640E.xml.invxml",
	    			new String[]{"Missing dialect version"});
	    } else {
	    	schemaVersion = version.item(0).getFirstChild().getNodeValue();
	    }
 }
 
 /**
  * Transform older dialects to the latest version.
  * @throws Exception
  */
 public void migrate() throws Exception
 {
  migrate( DamiaConstants.FLOW_SCHEMA_VERSION_VALUE );
 }

 /*
  * Utility for transforming a flow from one version to another
  */
public void migrate(String toVersion) throws Exception
 {
	 // schemaVersion must already have been read by loadSchemaVersion or validate before this
	 // call.
	 if ( schemaVersion.equals(toVersion) )
		 return; // no migration necessary
	 
	 // Compose the name of the transformer
	 String schemaTransform = "mflow-transform-" + schemaVersion + "-" + toVersion + ".xsl";
	 
	 Reader r = DamiaSchema.referenceFileReader( schemaTransform );
	 try {
		 if (r == null)
		 {
			 throw new DamiaException("CDHEN1690E.xml.unkxform", new String[]{schemaVersion, toVersion} );
		 }
		 
		 StreamSource xslStream = new StreamSource(r);
		 
		 TransformerFactory tFact = TransformerFactory.newInstance();
		 
		 Transformer tf = tFact.newTransformer(xslStream);
		 
		 StreamSource xmlInStream = new StreamSource(new StringReader(xmlString));
		 StringWriter xmlOutWriter = new StringWriter();
		 System.out.println("%%% old XML: "+xmlString+" %%%");
		 tf.transform(xmlInStream, new StreamResult(xmlOutWriter));
		 xmlString = xmlOutWriter.toString();
		 System.out.println("%%% new XML: "+xmlString+" %%%");
		 
		 // The transformed text is reparsed without validation; schemaVersion still holds the old
		 // version until loadSchemaVersion runs again.
		 loadXML(); // we'll have to reset the parser so we can reparse the doc now we're replaced it.
		 parse();
	 } finally {
		 // The transform reader is closed on every path, including a failed transform.
		 if (r != null)
			 r.close();
	 }
 }
  
  
  // ======================================================
  // Internal utility methods
  // ======================================================

 /**
  *  Record the message, update our metrics for completion - for errors that
  *  we are not rethrowing in their own right.
  * 
  */
 	private void recordMessage( StringBuilder which, String msg ) 
     {
		// Every message, warnings included, marks the parse failed and counts as an issue.
		parseFailed = true;
         mParserMessages.append( msg + "\n");
         which.append( msg + "\n");
         issues++;
     }
 // ======================================================
 // interface org.xml.sax.ErrorHandler support
 // ======================================================
    @Override
 	public void error( SAXParseException e )  
                      throws SAXException
     {
         recordMessage( mParserErrors, e.getLocalizedMessage() );
     }
     
    @Override
 	public void fatalError( SAXParseException e ) 
                      throws SAXException
     {
         recordMessage( mParserFatals, e.getMessage() );
     }

    @Override
 	public void warning( SAXParseException e )  
                      throws SAXException
     {
         recordMessage( mParserWarnings, e.getMessage() );
     }

    protected void setSchema( String versionName ) throws DamiaException, IOException
    {
    		String schemaName = "mflow-dialect-version-" + versionName + ".schema.xsd";
    		
    		Reader r = DamiaSchema.referenceFileReader( schemaName );
    		 
    		 if (r == null)
    		 {
    			 throw new DamiaException("CDHEN1660E.xml.noschemafile", new String[]{schemaName} );
    		 }
    		 
    		 // copy schema file to string
    		 char[] cBuffer = new char[1024];
    		 int nBytes;
    		 StringBuilder sBuffer = new StringBuilder();
    		 try {
    			 // Reads 1024 chars at a time until read returns -1.
    			 while ( 0 <= ( nBytes = r.read( cBuffer ) ) )
    			 {
    				 sBuffer.append(cBuffer, 0, nBytes);
    			 }
    			 xmlSchema = sBuffer.toString();
    		 } catch (IOException e) {
    			  // Only the schema name is reported; the message of the cause is dropped.
    			  throw new DamiaException("CDHEN1670E.xml.badschemafile", new String[]{schemaName});
    		 } finally {
    			 try { 
    				 if (r != null)
    					 r.close();
    			 } catch (IOException e) {
    				 // nothing to do about a failed close
    			 } 
    		 }
    }

	/**
	 * @return the doc
	 */
	public Document getDoc() throws DamiaException {
		// doc stays null until a parse succeeds.
		if (doc == null) {
			throw new DamiaException("CDHEN1680E.xml.nodoc");
		}
		 
		return doc;
	}

	/**
	 * @return the version
	 */
	public String getVersion() throws DamiaException {
		// The version is null until loadSchemaVersion or validate has run, even once a document
		// exists.
		if (doc == null) {
			throw new DamiaException("CDHEN1680E.xml.nodoc");
		}
		return schemaVersion;
	}
	 	 

}
