package com.ibm.damia.extservice;

import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Retrieves content for URLs and keeps properties of the retrieved content.
 *
 */
public interface ContentRetriever 
{
	/**
	 * Get a short name identifying this retriever.
	 */
	public String getName();

	/**
	 * Retrieve the content of the given URL.
	 *  
	 * @param url
	 * @return the content
	 */
	public byte[] getContent( String url ) throws DamiaExternalServiceException;

	/** 
	 * Release any content resource of the given URL obtained with getContent().
	 * 
	 * @param url
	 */
	public void release( String url );
	
	/**
	 * Get a URLConnection that can be used to later open an InputStream
	 * 
	 * @param url
	 * @return an established URLConnection
	 */
	public URLConnection getURLConnection( String url ) throws IOException;

	// Generalized retrieval of content, specified as properties:
	
	/**
	 * Set a retrieved content property for the given source key.
	 * 
	 * @param srcKey = the {String} URL
	 * @param propKey = the property key e.g. SOURCE-URL or SOURCE-HTTP-INFO
	 * @param propValue = the property value
	 */
	public void setContentProperty(String srcKey, String propKey, String propValue);
	/**
	 * Reads what setContentProperty stored under the same source key and property key.
	 */
	public String getContentProperty(String srcKey, String propKey);

	// Variants that use the default source key:
	public void setContentProperty(String propKey, String propValue);
	/**
	 * The default source key is one shared key, so these variants all see the same entries.
	 */
	public String getContentProperty(String propKey);
	/**
	 * All properties stored under the default source key.
	 */
	public Map<String,String> getContentProperties();
	/**
	 * All properties stored for one source key.
	 */
	public Map<String,String> getContentProperties(String srcKey);
	
	
	/**
	 * Set a retrieved content list property for the given source key.
	 */
	public void setContentList(String srcKey, String propKey, List<String> propList);
	/**
	 * Reads the list stored under the same source key and property key.
	 */
	public List<String> getContentList(String srcKey, String propKey);
	
	// Variants that use the default source key:
	public void setContentList(String propKey, List<String> propList);
	public List<String> getContentList(String propKey);


	/**
	 * Set a retrieved content property value that is an <b>Object</b> generally not convertable to
	 * String, but useful in custom use cases.
	 * 
	 * For standard use case, other methods should be used.
	 * 
	 * @param srcKey
	 * @param propKey
	 * @param propObj
	 */ 
	public void setContentObject(String srcKey, String propKey, Object propObj);
	/**
	 * Callers must cast the result to the type they stored.
	 */
	public Object getContentObject(String srcKey, String propKey);

	// Variants that use the default source key:
	public void setContentObject(String propKey, Object propObj);
	public Object getContentObject(String propKey);
}
