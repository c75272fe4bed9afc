package com.ibm.damia.extservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common method implementations for any content retrievers.
 *
 */
public abstract class BaseContentRetriever implements ContentRetriever 
{
	private static final int DEFAULT_PROPS_MAP_SIZE = 8; // initial capacity of per-source property maps
	/**
	 * Key that the variants without a source key use. Passing it explicitly reaches the same
	 * entries.
	 */
	private static final String ANY_SRC   = "mhub://no/srcKey";

    // Common content property keys.
    public static final String S_URL                = "SOURCE-URL";
    public static final String S_HTTP_INFO          = "SOURCE-HTTP-INFO";
    public static final String S_CACHE_LIFETIME     = "SOURCE-CACHE-LIFETIME";
    public static final String S_URL_SPECIFIED_AS   = "URL-SPECIFIED-AS";
    
    public static final String FEED_REQUEST_CHAIN   = "FEED-REQUEST-IDS";
    
    public static final String MASHUP_ERROR_LIST    = "MASHUP-ERROR-LIST";


	// This is map of {URL} (=~ srcKey) to of map of key-val property pairs.
	// Properties set without a source key are stored under ANY_SRC.
	private Map<String,Map<String,String>> keyValProps;
	
	// This is map of {URL} (=~ srcKey) to of map of <List> properties.
	// -- see doc on keyValProps.
	private Map<String,Map<String,List<String>>> listProps;
	
	// This is map of {URL} (=~ srcKey) to of map of non String-based object properties.
	// -- see doc on keyValProps.
	private Map<String,Map<String,Object>> objectProps;


	public void setContentProperty(String propKey, String propValue) 
	{
	    // nb:  See above note on srcKey.
	    setContentProperty( ANY_SRC, propKey, propValue );
	}

	public String getContentProperty(String propKey) 
	{
	    // nb:  See above note on srcKey.
	    return getContentProperty( ANY_SRC, propKey );
	}
	
	/**
	 * A null value is dropped only when no map exists yet for this source. Otherwise it is stored
	 * as a null mapping, and getters return null either way.
	 */
	public void setContentProperty(String srcKey, String propKey, String propValue) 
	{
		Map<String,String> propsForURL = null;
		
		if( keyValProps == null ) {
			// As an optimization, don't create map unless we're going to put in a value:
			if( propValue == null ) return;
			propsForURL = new HashMap<String,String>( DEFAULT_PROPS_MAP_SIZE );
			keyValProps = new HashMap<String,Map<String,String>>();
			// The outer map is created together with its first inner map, so an existing outer map
			// never starts empty.
			keyValProps.put( srcKey, propsForURL );
		}
		else {		
			propsForURL = keyValProps.get( srcKey );
			if( propsForURL == null ) {
				// As an optimization, don't create map unless we're going to put in a value:
				if( propValue == null ) return;
				propsForURL = new HashMap<String,String>( DEFAULT_PROPS_MAP_SIZE );
				keyValProps.put( srcKey, propsForURL );
			}
		}
		propsForURL.put( propKey, propValue );
	}
	
	public String getContentProperty(String srcKey, String propKey) 
	{
		if( keyValProps == null )  return null;
		
		Map<String,String> propsForURL = keyValProps.get( srcKey );
        return( propsForURL == null ? null : propsForURL.get( propKey ) );
	}

	// returns a copy of the property map:
	public Map<String,String> getContentProperties() {
	    // nb:  See above note on srcKey.
	    return( getContentProperties( ANY_SRC ) );
	}	
	/**
	 * Returns a copy, so changes to it do not reach the stored properties. Returns null when
	 * nothing is stored for the source.
	 */
	public Map<String,String> getContentProperties(String srcKey) 
	{
		if( keyValProps == null )  return null;
		
		Map<String,String> props = keyValProps.get( srcKey );
        return( props == null ? null : new HashMap<String,String>( props ) );
	}
	
	public void setContentList(String propKey, List<String> propList) 
	{
	    // nb:  See above note on srcKey.
	    setContentList( ANY_SRC, propKey, propList );
	}
	public void setContentList(String srcKey, String propKey, List<String> propList) 
	{
		Map<String,List<String>> propsForURL = null;
		
		if( listProps == null ) {
			// As an optimization, don't create map unless we're going to put in a value:
			if( propList == null ) return;
			propsForURL = new HashMap<String,List<String>>( DEFAULT_PROPS_MAP_SIZE );
			listProps = new HashMap<String,Map<String,List<String>>>();
			listProps.put( srcKey, propsForURL );
		}
		else {		
			propsForURL = listProps.get( srcKey );
			if( propsForURL == null ) {
				// As an optimization, don't create map unless we're going to put in a value:
				if( propList == null ) return;
				propsForURL = new HashMap<String,List<String>>( DEFAULT_PROPS_MAP_SIZE );
				listProps.put( srcKey, propsForURL );
			}
		}
		// The list itself is stored, not copied, so later changes by the caller show through
		// getContentList.
		propsForURL.put( propKey, propList );
	}

	public List<String> getContentList(String propKey) {
	    // nb:  See above note on srcKey.
	    return( getContentList( ANY_SRC, propKey ) );
	}	
	/**
	 * Returns the stored list itself, or null when the source or key is absent.
	 */
	public List<String> getContentList(String srcKey, String propKey) 
	{
		if( listProps == null )  return null;
		
		Map<String,List<String>> propsForURL = listProps.get( srcKey );
        return( propsForURL == null ? null : propsForURL.get( propKey ) );
	}
	
	public void setContentObject(String propKey, Object propObj) 
	{
	    // nb:  See above note on srcKey.
	    setContentObject( ANY_SRC, propKey, propObj );
	}
	/**
	 * Same rule as for strings: a null object creates no map, but on an existing map it is stored
	 * as a null mapping.
	 */
	public void setContentObject(String srcKey, String propKey, Object propObj) 
	{
		Map<String,Object> propsForURL = null;
		
		if( objectProps == null ) {
			// As an optimization, don't create map unless we're going to put in a prop obj:
			if( propObj == null ) return;
			propsForURL = new HashMap<String,Object>( DEFAULT_PROPS_MAP_SIZE );
			objectProps = new HashMap<String,Map<String,Object>>();
			objectProps.put( srcKey, propsForURL );
		}
		else {		
			propsForURL = objectProps.get( srcKey );
			if( propsForURL == null ) {
				// As an optimization, don't create map unless we're going to put in a prop obj:
				if( propObj == null ) return;
				propsForURL = new HashMap<String,Object>( DEFAULT_PROPS_MAP_SIZE );
				objectProps.put( srcKey, propsForURL );
			}
		}
		propsForURL.put( propKey, propObj );
	}

	public Object getContentObject(String propKey) {
	    // nb:  See above note on srcKey.
	    return( getContentObject( ANY_SRC, propKey ) );
	}	
	public Object getContentObject(String srcKey, String propKey) 
	{
		if( objectProps == null )  return null;
		
		Map<String,Object> propsForURL = objectProps.get( srcKey );
        return( propsForURL == null ? null : propsForURL.get( propKey ) );
	}
}
