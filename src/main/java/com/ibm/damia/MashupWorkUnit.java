package com.ibm.damia;

import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.systemt.AnnotatorDataSource;
import com.ibm.damia.udf.UdfDataSource;
import com.ibm.damia.udf.UdfPackageDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>This interface defines the API that applications may use to interact with a
 * mashup work unit.</p>
 * <h2>Basic API usage</h2>
 * <p>A MashupWorkUnit is passed directly to a thread for execution.</p>
 * <code><pre>
 * Thread aThread = new Thread(workUnit);
 * 
 * // Start the working
 * aThread.start();
 * 
 * // Join the thread until finished.
 * aThread.join();
 * 
 * // Get the output
 * String result = workUnit.getXMLOutput(50);
 * </pre></code>
 * <p>Some error handling has been omitted from the code snippet above.</p>
 * <h2>Invocation NVPs</h2>
 * <p>Invocation NVPs allow the mashup to be given input values
 * at execution time.  Information about the input NVPs is
 * available through the 
 * {@link com.ibm.damia.MashupWorkUnit#getURLParameterInfo()} method.  This information
 * is returned as a List of VarInfo objects.</p>
 */
public interface MashupWorkUnit extends Serializable, Runnable
{
    /** prompt var name for user id. */
    public static final String USER_ID = "user";
    
    /** prompt var name for user agent. */
    public static final String USER_AGENT = "agent";
    
    /** Constant to limit the amount of output returned */
    public static final int SERVER_OUTPUT_LIMIT = 50;
    
    /**
     * Sets the ContentRetriever used to access external sources.
     * @param aContentRetriever The ContentRetriever to be associated with the mashup
     * execution.
     */
    public void setContentRetriever( ContentRetriever aContentRetriever );
    
    /**
     * Returns information describing the input variables.  It is up to the calling
     * agent to determine the actual values to be set.
     * @return A List of VarInfo objects describing the input values required for the mashup.
     */
    public List<VarInfo> getURLParameterInfo();
    
    /**
     * Sets the input values for the mashup's execution.
     * @param nameValuePairs A Map of Name-Value pairs that describe the input parameters for
     * the mashups execution.
     * @throws DamiaException if the input values cannot be set.
     */
    public void setInvocationNVPs(Map<String, String> nameValuePairs) throws DamiaException;
    
    
    /**
     * Assuming the 'xml' format has been specified as the response type for the mashup invocation, returns
     * the XML text portion of the response.
     * @param numberOfEntries An integer value detailing how many entries should be returned from the 
     * invocation. 
     * @return Returns a String containing the XML version of the response.
     */
    public String getXMLOutput(int numberOfEntries);    
    
    /**
     * Identifies if the MashupWorkUnit thread failed.  Information
     * regarding this error can be retrieved via the Throwable returned from
     * this.getFatalError().
     * @return returns true if a fatal error occured during the mashup's execution.
     */
    public boolean hasFatalError();
    
    /**
     * If an unexpected fatal error occured during the mashup's execution it can be
     * retrieved from this method.
     * @return returns the fatal error, or null if none occured.
     */
    public Throwable getFatalError();
    
    /**
     * returns true if non fatal errors are encountered.
     * 
     * @return returns true if non fatal errors are encountered.
     */
    public boolean hasNonFatalError();
    
    /**
     * returns the non fatal errors encountered during the execution.
     * 
     * @return List of non fatal errors
     */
    public List<DamiaException> getNonFatalErrors();
    
    /**
     * number of import warnings
     * @return the non fatal import count
     */
    public int getNonFatalImportCount();
    
    /**
     * increments the non fatal import count
     * @param delta the amount to add
     */
    public void addNonFatalImportCount(int delta);
    
    /**
     * Allows the user to specify the number of entries to return - This does not give the user
     * pagination - It only limits the amount of data returned when they don't care about the whole result.
     * 
     * @param number the number of entries to return
     */
    public void setNumberOfEntriesToReturn(int number);
    
    /**
     * Allows the user (or calling application) to specify that the resultant document should be previewed
     * only.
     * 
     * @param previewFlag true to preview the feed format
     */
    public void setPreviewFeedFormat(boolean previewFlag);
    
    /**
     * Allows the caller to set the MIME type for the output Document.
     * @param mimeType A value that identifies the mime type for file format used for the document.
     */
    public void setMimeType(String mimeType);
    
    /**
     * Returns the MIME type for the output dcoument.
     * @return Returns the MIME type for the document.
     */
    public String getMimeType();
    
    /**
     * Allows the user to identify the type of feed to be output.
     * @param feedType A String describing the feed type.
     */
    public void setFeedType(String feedType);
    
    /**
     * Returns the Feed type supported by the invocation.
     * @return Returns a String describing the feed type being used.
     */
    public String getFeedType();
    
    /**
     * Allows the user to set the schema version to leverage when generating the Atom Feed.
     * @param schemaVersion A String identifying the schema version to be used.
     */
    public void setSchemaVersion(String schemaVersion);
    
    /**
     * Returns the schema version being used to generate the Atom Feed.
     * @return Returns a String identifying the version of Atom Schema being created by the
     * Mashup Work Unit.
     */
    public String getSchemaVersion();
    
    /**
     * Retrieves the names of the annotators that are currently installed on the server. 
     * @return Array of annotator names
     * @throws DamiaException it there are any issues with communication to the annotator data store
     */
    public String[] getAnnotatorNames() throws DamiaException;

    /**
     * Adds annotators to the currently installed set of annotators. 
     * @param annotatorsZipFileData ZIP file with annotators  
     * @param clientId optional client ID
     * @param authToken optional client authentication token
     * @throws Exception if the ZIP file contents are invalid or other failure condition
     */
    public void addAnnotators(byte[] annotatorsZipFileData, String clientId, String authToken) throws Exception;

    /**
     * Configure the annotator library data source
     * @param aDataSource the annotator data source
     * @param updateEngine whether to update the engine
     */
    public void setAnnotatorDataSource(AnnotatorDataSource aDataSource, boolean updateEngine);


    /**
     * Configure the UDF library data source
     * @param aDataSource Data store to retrieve UDF packages
     */
    public void setUdfDataStore( UdfDataSource aDataSource);

    /**
     * @return All UDF package definitions
     * @throws DamiaException if the definitions cannot be retrieved
     */
    public UdfPackageDefinition[] getUdfPkgDefinitions() throws DamiaException;

    /**
     * Returns the UDF package definiton describing content of the package
     * @param udfPkgName Name of the UDF package
     * @return Full package definition data structure
     * @throws DamiaException if the definition cannot be retrieved
     */
    public UdfPackageDefinition getUdfPkgDefinition(String udfPkgName) throws DamiaException;

    /**
     * Creates a definition for an UDF package describing its content.
     * @param pkgName Name of the UDF package
     * @return Package descriptor data structure
     * @throws DamiaException if the definition cannot be created
     */
    public UdfPackageDefinition createUdfPkgDefinition(String pkgName) throws DamiaException;

    
    /**
     * Executes specified UDF administrative action on the given package
     * @param action Must be one of the following: <ul> <li> 'add' - analyze package; <li> 'update' - re-initialize package; 
     * <li> 'delete' - delete the package. </ul> 
     * @param packageName Name of the UDF package
     * @throws DamiaException thrown in case of error executing action 
     */
    public void perfomUdfPkgAdminAction(String action, String packageName) throws DamiaException;

    /**
     * Note: do not use this API
     * @param locale the client locale
     */
    public void setClientLocale(Locale locale);
}
