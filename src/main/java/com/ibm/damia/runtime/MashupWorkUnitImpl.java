package com.ibm.damia.runtime;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.ProductInfo;
import com.ibm.damia.VarInfo;
import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.DamiaContentRetriever;
import com.ibm.damia.extservice.systemt.AnnotatorDataSource;
import com.ibm.damia.extservice.systemt.AnnotatorManager;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Temp;
import com.ibm.damia.udf.UdfDataSource;
import com.ibm.damia.udf.UdfManager;
import com.ibm.damia.udf.UdfManagerImpl;
import com.ibm.damia.udf.UdfPackageDefinition;
import com.ibm.damia.util.JsonUtils;
import com.ibm.damia.util.Messages;
import com.ibm.damia.util.Serialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Primary interface to the Mashup Engine module. This
 * class takes an operator graph and executes it. It's also
 * used to hold state about the input and output.
 */
public class MashupWorkUnitImpl implements MashupWorkUnit, ExecutionContext
{
	static String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";};
	
	private static final long serialVersionUID = 1427128738932676130L;
	private static final transient Log log = LogFactory.getLog(MashupWorkUnitImpl.class);

    protected transient Map<String,DamiaSequence> inputNVP = null; 
	protected DamiaNamespaceContext nsContext;
	protected BaseOperator rootOperator;
	protected boolean bPreview;
	protected transient ContentRetriever retrieverImpl;
    
    protected String outseqname;
    protected String[] outseqarray;
    private Map<String,VarInfo> inputVars;
	private transient boolean loadedInputVars = false;
	private transient String resultDoc;
	
	protected String mimeType = null; // If null, uses value of "feedType"
	protected String feedType = "application/xml"; // default value
	protected String schemaVersion = DamiaConstants.FLOW_SCHEMA_VERSION_VALUE; // default value
	private transient int numEntries;
	private transient boolean isPreviewFeedFormat = false;
	private transient List<DamiaException> nonFatalErrors;
	private transient Throwable fatalError;
	private transient short[] schemaVersionAsNums;
	private transient AnnotatorManager annotatorManager = null; // created lazily
	private transient Set<String> paramsNotUrlEscapable = null; // BVars whose string values shouldn't be URL escaped
	private transient UdfManager udfManager = null; // The system's User Defined Function manager, created lazily
	private transient Locale clientLocale = null;
	private transient Serialize serializer;      
	private transient StringBuilder sbForSerialize;		// used for getSerializedValue() so we don't have to create a new StringBuilder each time
    private transient Map<String, String> nsDeclsForSerialize;
	
	//Hold number of nonfatal errors which were thrown during import operator
	private transient int nonFatalImportCount = 0;
	
	public Map<String,String> getNSMap()
	{
		// init() must run before this, since nsContext is only created there.
		return nsContext.getNamespaceContext();
	}
	

	/**
	 * Standard ctor, clients will create objects of this
	 * class using this default ctor and then immediately
	 * call the reqiured init() method.
	 */
	public MashupWorkUnitImpl()
	{
	   // These three helpers are transient, so Java serialization does not restore them; run()
	   // rebuilds them when they are missing.
	   serializer = new Serialize();
       sbForSerialize = new StringBuilder();
       nsDeclsForSerialize = new HashMap<String, String>();
	}
	
	/**
	 * Init the mashup work unit with the given root, and global
	 * variables.
	 * @param root the root operator
	 * @param vars a map
	 * @throws DamiaException
	 */
	public void init(BaseOperator root,
			Map<String,VarInfo> vars,
			Map<String,String> context) throws DamiaException
	{
		// A null vars map becomes an empty map, so the loops over inputVars run zero times instead
		// of failing.
		if(vars != null)
			inputVars = vars;
		else
			inputVars = new HashMap<String,VarInfo>();
		nsContext = new DamiaNamespaceContext(context);
		rootOperator = root;
	}
	
    /**
     * This method allows inputs to be specified based on the
     * parameter name.  It looks up the corresponding BVar and resets
     * this parameter value to the corresponding input value.
     * @param urlNVPs
     * @throws DamiaException
     */
    public void setInvocationNVPs(Map<String,String> urlNVPs) throws DamiaException
    {
    	// Use the list of BVars when NVPs still need to be created for values that will be provided
       	Map<String,String> urlInputParams = loadDefaultNameValuePairs();  // resets inputNVP with default mapping
    	// Named values override the defaults just loaded. Names that do not match a URL-type
    	// variable are dropped without error. A null urlNVPs map throws here.
    	for (String pName: urlNVPs.keySet())
    	{
    		String bvar = urlInputParams.get(pName);
    		if (bvar != null)	// will be null if unexpected name-value pair was passed
    			inputNVP.put(bvar, DamiaSequence.createSequence(bvar, urlNVPs.get(pName)));
    	}
    	// Tells run() not to reload the defaults, which would overwrite the values just set.
    	loadedInputVars = true;
    }

    	/**
    	 * Rebuilds inputNVP so every variable holds its default value. It also maps each URL-type
    	 * variable's name to its BVar and records which BVars must not be URL escaped. getType()
    	 * is dereferenced, so every VarInfo needs a non-null type. Two URL-type variables with the
    	 * same name throw a DamiaException.
    	 */
    	private Map<String,String> loadDefaultNameValuePairs() throws DamiaException
    	{
        	// Use the list of URL-type BVars to help us separate out NVPs coming from other sources
        	paramsNotUrlEscapable = new HashSet<String>();
    		inputNVP = new HashMap<String,DamiaSequence>();
    		Map<String,String> urlInputParams = new HashMap<String,String>();   // maps parameter name to BVar
    		for(String bvar : inputVars.keySet())
    		{
    			VarInfo info = inputVars.get(bvar);
    			if (info.getType().equalsIgnoreCase("URL"))	// this is one that users will supply
    			{
    				// If default value needed, save the mapping between the name (assumed to be what the user passes in)
    				// and the BVar (which needs this value)
    				if (urlInputParams.containsKey(info.getName()))
    				    throw new DamiaException("CDHEN0625E.compile.dupglobalvar",new String[]{info.getName()});    				
    				urlInputParams.put(info.getName(), bvar);
    			}
    			inputNVP.put(bvar, DamiaSequence.createSequence(bvar, info.getValue()));
    			
    			// If the parameter value can't be URL escaped on input, save the BVar for lookup later
    			if (!info.okToEscapeInUrl())
    				paramsNotUrlEscapable.add(bvar);
    		}
    		return urlInputParams;
    	}
        
        /**
         * Choosing a single output sequence selects the full run path. An array selects preview.
         * Whichever setter is called last decides.
         */
        public void setOutSequence(String name)
        {
        	this.outseqname = name;
        	bPreview = false;
        }
        
        public void setOutSequence(String[] names)
        {
        	this.outseqarray = names;
        	bPreview = true;
        }
        

        /* (non-Javadoc)
         * @see com.ibm.damia.MashupWorkUnit#invocationNVPs()
         */
        public Map<String,DamiaSequence> invocationNVPs()
        {
        	return inputNVP;
        }
        
        /* (non-Javadoc)
         * @see com.ibm.damia.MashupWorkUnit#getXMLOutput(int)
         */
        public String getXMLOutput(int timeout)
        {
        	// The timeout is not used. This returns what the last run() stored, and null if run()
        	// never assigned a result.
        	return resultDoc;
        }
        
    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#getFatalError()
    	 */
    	public Throwable getFatalError()
    	{
    		return fatalError;
    	}

    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#hasFatalError()
    	 */
    	public boolean hasFatalError()
    	{
    		return (fatalError != null);
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#hasNonFatalError()
    	 */
    	public boolean hasNonFatalError()
    	{
    		return (nonFatalErrors != null && nonFatalErrors.size() > 0);
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#getNonFatalErrors()
    	 */
    	public List<DamiaException> getNonFatalErrors()
    	{
    		// This is null until the first error is added, not an empty list.
    		return nonFatalErrors;
    	}
    	
    	/**
		 * Add a non-fatal error to the list of errors
		 * @param de the error to record
		 */
    	public void addNonFatalError(DamiaException de)
		{
			if (nonFatalErrors == null)
				nonFatalErrors = new ArrayList<DamiaException>();
			nonFatalErrors.add(de);
		}
    
       public int getNonFatalImportCount()
       {
       	return nonFatalImportCount;
       }
           
       public void addNonFatalImportCount(int delta)
       {
    	   nonFatalImportCount = nonFatalImportCount + delta;
       }
       

    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#setNumberOfEntriesToReturn(int)
    	 */
    	public void setNumberOfEntriesToReturn(int n)
    	{
    		numEntries = n;
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#setPreviewFeedFormat(boolean)
    	 */
    	public void setPreviewFeedFormat(boolean isFeedFormat)
    	{
    		isPreviewFeedFormat = isFeedFormat;
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.ibm.damia.MashupWorkUnit#isPreviewFeedFormat()
    	 */
    	public boolean isPreviewFeedFormat()
    	{
    		return isPreviewFeedFormat;
    	}
    	
    	
    /* (non-Javadoc)
     * @see com.ibm.damia.MashupWorkUnit#getURLParameterInfo()
     */
    public List<VarInfo> getURLParameterInfo()
    {
        List<VarInfo> params = new ArrayList<VarInfo>();
        for (String bvar : inputVars.keySet()) 
        {
          VarInfo info = inputVars.get(bvar);
          if ("URL".equalsIgnoreCase(info.getType())) 
            params.add(info);
        }
        return params;
    }
    	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.damia.runtime.ExecutionContext#skipUrlEscaping(java.lang.String)
	 */
	public boolean skipUrlEscaping(String bvar)
	{
		// Returns false until the defaults have been loaded, because the set is built there.
		return (paramsNotUrlEscapable != null && paramsNotUrlEscapable.contains(bvar));
	}


	public void run()
    {
		// run() never throws. Any failure is stored in fatalError and can be read through
		// hasFatalError()/getFatalError(). Steps run in this order: load inputs, execute, resolve
		// the mime type, then optionally convert to JSON. A failure during execution skips the
		// mime-type steps.
		if (log.isInfoEnabled())
		    log.info("Current Feed Mashup engine version = '" + ProductInfo.getInstance().getFullVersionString() + "'.");
		if (log.isDebugEnabled())
		    log.debug("Running a mashup created under schema version '" + getSchemaVersion() + "'.");
		if(serializer == null)
		{
		   serializer = new Serialize();
	       sbForSerialize = new StringBuilder();
	       nsDeclsForSerialize = new HashMap<String, String>();
		}
    	try
    	{
            if(!loadedInputVars)
            {
            	// No invocation NVPs were supplied, so fall back on the default values
                loadDefaultNameValuePairs();
            }
    		if (bPreview)
    			runPreview();
    		else
    			runMashup();
    		
    		// The derived value is stored in mimeType, so later runs on this object keep it.
    		// Example: feedType "application/json+array" gives mimeType "application/json". Its
    		// "+array" is still read from feedType below, giving output_format "array".
    		if (mimeType == null || mimeType.trim().length() == 0)
    		{
    		    // No mime type was set, so derive it from the configured feed type
    		    if (feedType.contains("application/json"))
    		        mimeType = "application/json";
    		    else
    		        mimeType = feedType;    // default case will have the value of "application/xml"
    		}
    		if (mimeType.contains("json"))
    		{
    		    // JSON output is not available for the preview feed format, so the mime type falls
    		    // back to XML and resultDoc is left as XML.
    		    if (isPreviewFeedFormat)
    		    {
    		        log.warn(Messages.getString("CDHEN1410W.json.preview"));
    		        mimeType = "application/xml";   // the preview feed format is returned as XML
    		    }
    		    else
    		    {
    		        // Convert the XML that results from the mashup into JSON
        		    String output_format;
        		    if (feedType.contains("+array"))    // support Content-Type for JSON array (vs. the default of object)
        		        output_format = "array";
        		    else
        		        output_format = "object";
        			// This applies to preview results as well, as long as they are not in feed
        			// format.
        			resultDoc = JsonUtils.XmlToJson(resultDoc, output_format);
    		    }
    		}
    	}
    	// Any failure is recorded as the fatal error and logged.
    	catch(DamiaException exc)
    	{
    		// DamiaException is caught first so its message id appears in the log. Every other
    		// Throwable gets the generic message.
    		fatalError = exc;
    		String msg = Messages.getString("CDHEN0005E.runtime.exception", exc.getMsgId());
    		log.error(msg, exc);
    	}
    	catch(Throwable t)
    	{
    		fatalError = t;
    		String msg = Messages.getString("CDHEN0006E.runtime.exception.noinfo");
    		log.error(msg, t);
    	}
    }
    
    public void runMashup() throws DamiaException
    {
        // Inputs must be bound before open(). Only the first tuple from the root is read. With no
        // tuple the result is an empty string.
        rootOperator.bindIn(inputNVP);
        
        /*The root operator is expected to produce an XML document.
        The runPreview method is used instead when generating a preview.*/

        try{
        	rootOperator.open();
        	DamiaTuple tuple = rootOperator.next();
        	resultDoc = "";
        	if(tuple != null)
		    {
        		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");		    	
		    	DamiaSequence outSeq = tuple.getSequence(outseqname);
		    	// An XML document needs exactly one root element. Any item count other than one
		    	// gets wrapped. Example: 3 items, or 0 items, become children of (or an empty)
		    	// mhub:root. A single item is emitted as is.
		    	boolean addRoot = outSeq.numItems() != 1;
				if(addRoot)
				{
					sb.append("<")
					  .append("mhub:root")
					  .append(" ")
					  .append(DamiaConstants.CONSTRUCT_XMLNSDECL)
					  .append(">");
				}
				for(DamiaItem item: outSeq)
				{
					// sb is also passed as the item's buffer. As getSerializedValue below shows,
					// an item may return an empty string after writing into the buffer, so
					// appending the return value keeps both cases in sb.
					sb.append(item.getSerializedValue(serializer, sb, nsDeclsForSerialize));
				}
				
				if(addRoot)
				{
					sb.append("</")
					  .append("mhub:root")
					  .append(">");
				}
				resultDoc = sb.toString();
				sb = null;
				if (log.isDebugEnabled())
				    log.debug("Size of mashup result (run) = " + resultDoc.length());
		    }
		    // Clears text that getSerializedValue calls left in the shared buffer during
		    // execution.
		    sbForSerialize.setLength(0);  // reset the shared serialization buffer
        }
        finally
        {
			// This runs even when open() or next() throws, and close() is always called before
			// destroy().
			rootOperator.close();
			rootOperator.destroy();
		}
    }
    
    public void runPreview() throws DamiaException
    {
        // Temp wraps the root operator so that serialize/feedSerialize can cap each sequence at n
        // rows.
        Temp tempOp = new Temp();
        tempOp.bindIn(inputNVP);
        tempOp.setInop(rootOperator);

        try{
            tempOp.open();
            // Zero means not set, which gives a default of 50 rows.
            int n = (numEntries == 0 ? SERVER_OUTPUT_LIMIT : numEntries);	// number of rows to include in the feed (or in each sequence) 
            if (isPreviewFeedFormat) 
            	resultDoc = "<?xml version=\"1.0\"?>" + tempOp.feedSerialize(outseqarray, n, getNSMap());
            else
            {
               resultDoc = "<?xml version=\"1.0\"?>" + tempOp.serialize(outseqarray, n);
            }
            if (log.isDebugEnabled())
            {
                log.debug("Size of mashup result (preview) = " + resultDoc.length());
                // This is truncated to the first 500 characters of the string.
                log.debug("Preview output (up to 500 bytes) = " + resultDoc.substring(0, resultDoc.length() > 500 ? 500 : resultDoc.length()));
            }
        }
        finally{
            tempOp.close();
        }
    }


	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#setContentRetriever(com.ibm.damia.extservice.ContentRetriever)
	 */
	public void setContentRetriever(ContentRetriever retriever)
	{
		retrieverImpl = retriever;
	}

	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#getContentRetriever()
	 */
	public ContentRetriever getContentRetriever()
	{
		// When no retriever has been set, a DamiaContentRetriever is created on first use and
		// kept.
		if(retrieverImpl == null)
			retrieverImpl = new DamiaContentRetriever();
		return retrieverImpl;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#setMimeType(java.lang.String)
	 */
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#getMimeType()
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#setFeedType(java.lang.String)
	 */
	public void setFeedType(String feedType)
	{
		this.feedType = feedType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#getFeedType()
	 */
	public String getFeedType()
	{
		return feedType;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#setSchemaVersion(java.lang.String)
	 */
	public void setSchemaVersion(String schemaVersion)
	{
		this.schemaVersion = schemaVersion;
		// The parsed form is cached, so it has to be reset whenever the string changes.
		schemaVersionAsNums = null;	// clear out derived version numbers
	}

	/* (non-Javadoc)
	 * @see com.ibm.damia.MashupWorkUnit#getSchemaVersion()
	 */
	public String getSchemaVersion()
	{
		return schemaVersion;
	}

	/**
	 * If the schemaVersion of this work unit is at least as new as what's being requested, this method
	 * will return true. Otherwise it will returns false.
	 * <p/>
	 * This method will not handle the non-numeric "TEST" version; anything after a "-" in the
	 * schema version is ignored.
	 * 
	 * @param minVersion - The requested version to check, with the integer values in major-minor order
	 * @return true if the schema version is at least minVersion
	 */
	public boolean schemaVersionIsAtLeast(short[] minVersion)
	{
		// Examples: "2.1" vs {2,0} gives true. "2.1.3" vs {2,1} gives true. "2.1" vs {2,1} gives
		// true. "2" vs {2,0} gives false, because the shorter version lacks a requested part.
		loadVersionNumber();
		for (int i = 0; i < schemaVersionAsNums.length; i++)
		{
			if (i >= minVersion.length)
				return true;	// This version has more digits set so must be further along
			if (schemaVersionAsNums[i] < minVersion[i])
				return false;	// we're done; it's clear we're not at at least this version
			if (schemaVersionAsNums[i] > minVersion[i])
				return true;	// we're done; it's clear we're beyond this version
		}

		// At this point we know that we are up to the required version, but is there more to the required version
		// than what we have? If so we don't meet the requirement.
		return (schemaVersionAsNums.length == minVersion.length);
	}
	
	public String[] getAnnotatorNames() throws DamiaException
	{
		AnnotatorManager am = getAnnotatorManager();
		return am.getAnnotatorsNames();
	}
	
	public void setAnnotatorDataSource(AnnotatorDataSource dataSrc, boolean isSystemTEnabled)
	{
		// This is a static call, so it affects every work unit in the process, not just this one.
		AnnotatorManager.setAnnotatorDataSource(dataSrc, isSystemTEnabled);
	}
	
	public void addAnnotators(byte[] aqlRules, String name, String description) throws DamiaException
	{
		AnnotatorManager am = getAnnotatorManager();
        am.addAnnotators(aqlRules, name, description);
	}

	public AnnotatorManager getAnnotatorManager() throws DamiaException
	{
		if (annotatorManager == null)
            annotatorManager = AnnotatorManager.getInstance();
		return annotatorManager;
	}

	/**
	 * Example: "1.2.3-beta" is cut at "-" and split on non-digit runs to give {1,2,3}. A "-" at
	 * position 0 is not treated as a cut. A part above 32767 makes Short.valueOf throw
	 * NumberFormatException.
	 */
	private void loadVersionNumber()
	{
		if (schemaVersionAsNums != null)
			return;	// We only need to do this setup work once
		int pos = schemaVersion.indexOf("-");
		String[] vParts = (pos > 0
				? schemaVersion.substring(0, pos).split("[^\\d]+")		// Broke on "-" but may still have a test/beta marker
			    : schemaVersion.split("[^\\d]+"));
		schemaVersionAsNums = new short[vParts.length];
		for (int i = 0; i < vParts.length; i++)
			schemaVersionAsNums[i] = Short.valueOf(vParts[i]);
	}

	public void setUdfDataStore(UdfDataSource udfds)
	{
		// This is a static call, shared by every work unit in the process.
		UdfManagerImpl.setUdfDataSource(udfds);
	}
	
	public UdfManager getUdfManager() throws DamiaException
	{
		if (udfManager == null)
			udfManager = UdfManagerImpl.getUdfManager();
		return udfManager;
	}
		
	public UdfPackageDefinition[] getUdfPkgDefinitions() throws DamiaException
	{
		return getUdfManager().getUdfPkgDefinitions();
	}
	
	public UdfPackageDefinition getUdfPkgDefinition(String pkgName) throws DamiaException
	{
		return getUdfManager().getUdfPkgDefinition(pkgName);
	}
	
	public void perfomUdfPkgAdminAction(String action, String pkgName) throws DamiaException
	{
		getUdfManager().performUdfPkgAdminAction(pkgName, action);
	}
	
	public UdfPackageDefinition createUdfPkgDefinition(String pkgName) throws DamiaException
	{
		return getUdfManager().createUdfPkgDefinition(pkgName);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.damia.runtime.ExecutionContext#getSerializedValue(com.ibm.damia.runtime.datamodel.DamiaItem)
	 */
	public String getSerializedValue(DamiaItem item)
	{
		// One buffer per work unit is used, so calls must not overlap, for example from within
		// another item's serialization. The returned String holds its own copy of the text.
		sbForSerialize.setLength(0);  //Instead of creating new StringBuilder object for every time this method is called, we use one object

		String s = item.getSerializedValue(serializer, sbForSerialize, nsDeclsForSerialize);
		
		// An empty return means the item wrote into the buffer instead of returning its text.
		if (s.length() == 0) // If serializers returns empty ("text" only) string, then fall back on StringBuilder details
			return sbForSerialize.toString();
		else
			return s;
	}
	
	public void setClientLocale(Locale locale)
	{
		clientLocale = locale;
	}
	
	public Locale getClientLocale()
	{
		// When no client locale has been set, the JVM default is used.
		return clientLocale != null ? clientLocale : Locale.getDefault(); 
	}

}
