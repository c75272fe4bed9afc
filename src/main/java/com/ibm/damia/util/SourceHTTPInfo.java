/*
 * Holds the HTTP request description of a data source (method, headers, form parameters, post
 * body, content type, charset) and derives URL-encoded form strings, a cache key and a cache
 * lifetime from it. Values can be swapped for entries of a variable map that is set separately and
 * is not serialized. getHeaderValueAfterSubstitution and getFormNameValueAfterSubstitution read
 * that map without a null check, so setHttpInfoVarValuesMap must be called before them, including
 * after deserialization. getCacheKey checks the map for null and simply omits the variable part
 * when it is absent.
 */
package com.ibm.damia.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SourceHTTPInfo implements Serializable {

    private static final long serialVersionUID = 5720285885403789586L;
    /**
     * In seconds (24 × 3600 = 86400); getCacheLifeTime returns it for non-GET requests in preview
     * mode.
     */
    private static final int PREVIEW_PPD_CACHE_LIFETIME = 86400;//24 hr
    
    private String httpMethod;
    private HashMap<String, List<String>> httpHeaders;
    private HashMap<String, List<String>> formParams;
    private List<String> httpInfoVarList;
    private String postData, postContentType;
    /**
     * Transient, so it is null after deserialization until the setter is called again.
     */
    private transient HashMap<String, String> httpInfoVarValuesMap;//not serialized
    /**
     * The constructor assigns its charset argument unconditionally, so this default is replaced by
     * whatever is passed, null included.
     */
    private String charset = "UTF-8";
    
    public SourceHTTPInfo(String httpMethod,
                          HashMap<String, List<String>> httpHeaders,
                          HashMap<String, List<String>> formParams,
                          String postContentType,
                          String charset,
                          String postContent,
                          List<String> httpInfoVarList) {
        super();
        this.httpMethod = httpMethod;
        this.httpHeaders = httpHeaders;
        this.formParams = formParams;
        this.postContentType = postContentType;
        this.postData = postContent;
        this.httpInfoVarList = httpInfoVarList;
        this.charset = charset;
    }

    /**
     * @return Returns the charset.
     */
    public String getCharset() {
        return charset;
    }
    
    /**
     * @return Returns the httpMethod.
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * @param httpMethod The httpMethod to set.
     */
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * @return Returns the httpHeaders.
     */
    public HashMap<String, List<String>> getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * @param httpHeaders The httpHeaders to set.
     */
    public void setHttpHeaders(HashMap<String, List<String>> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /**
     * @return Returns the formParams.
     */
    public HashMap<String, List<String>> getFormParams() {
        return formParams;
    }

    /**
     * @param formParams The formParams to set.
     */
    public void setFormParams(HashMap<String, List<String>> formParams) {
        this.formParams = formParams;
    }

    /**
     * @return Returns the httpInfoVarList.
     */
    public List<String> getHttpInfoVarList() {
        return httpInfoVarList;
    }

    /**
     * @param httpInfoVarList The httpInfoVarList to set.
     */
    public void setHttpInfoVarList(List<String> httpInfoVarList) {
        this.httpInfoVarList = httpInfoVarList;
    }

    /**
     * @return Returns the postData.
     */
    public String getPostData() {
        return postData;
    }

    /**
     * @param postData The postData to set.
     */
    public void setPostData(String postData) {
        this.postData = postData;
    }
    
    /**
     * @return Returns the postContentType.
     */
    public String getPostContentType() {
        return postContentType;
    }

    /**
     * @param httpInfoVarValuesMap The httpInfoVarValuesMap to set.
     */
    public void setHttpInfoVarValuesMap(HashMap<String, String> httpInfoVarValuesMap) {
        this.httpInfoVarValuesMap = httpInfoVarValuesMap;
    }

    /**
     * @return Returns the httpInfoVarValuesMap.
     */
    public HashMap<String, String> getHttpInfoVarValuesMap() {
        return httpInfoVarValuesMap;
    }

    /**
     * Returns the mapped value, or the input when no mapping exists; e.g. with map {"$h" → "abc"},
     * "$h" gives "abc" and "x" gives "x".
     */
    public String getHeaderValueAfterSubstitution(String value) {
        String newValue =  httpInfoVarValuesMap.get(value);
        return newValue == null? value : newValue;
    }

    /**
     * Emits one name=value pair per value, joined by "&", with name and value URL-encoded in the
     * charset; e.g. name "a b" with values ["1","2"] gives "a+b=1&a+b=2". An empty list gives "".
     * The name must be a key of formParams, since the list is used without a null check.
     */
    public String getFormNameValue(String name) throws UnsupportedEncodingException {
        String value, formName = URLEncoder.encode(name, charset);
        StringBuilder valueBuff = new StringBuilder("");
        
        List<String> valList = formParams.get(name);
        if (valList.size() >= 1) {
            valueBuff.append(formName).append("=").append(URLEncoder.encode(valList.get(0), charset));
            for (int i=1; i<valList.size(); i++) {
                value=valList.get(i);
                valueBuff.append("&");
                valueBuff.append(formName).append("=").append(URLEncoder.encode(value, charset));
            }
        }
        
        return valueBuff.toString();
    }
    
    /**
     * Same output as getFormNameValue, except each raw value is first replaced by its entry in the
     * variable map when one exists, and the replacement is what gets encoded.
     */
    public String getFormNameValueAfterSubstitution(String name) throws UnsupportedEncodingException {
        String value = "", newValue = null, formName = URLEncoder.encode(name, charset);
        StringBuilder valueBuff = new StringBuilder("");
        
        List<String> valList = formParams.get(name);
        if (valList.size() >= 1) {
            value=valList.get(0);
            newValue = httpInfoVarValuesMap.get(value);
            if (newValue != null)
                value = newValue;
            
            valueBuff.append(formName).append("=").append(URLEncoder.encode(value, charset));
            for (int i=1; i<valList.size(); i++) {
                value=valList.get(i);
                newValue = httpInfoVarValuesMap.get(value);
                if (newValue != null)
                    value = newValue;
                
                valueBuff.append("&");
                valueBuff.append(formName).append("=").append(URLEncoder.encode(value, charset));
            }
        }
        
        return valueBuff.toString();
    }
    
    /**
     * Concatenates the prefix, method and headers; for POST or PUT (any case) it adds form params,
     * content type, charset and body; then each variable name, value and value length. E.g. prefix
     * "p", method GET, null headers and no variables give "p:M=GET".
     */
    public String getCacheKey(String prefix) {
    	final StringBuilder key = new StringBuilder();
    	
    	key.append(prefix);
        key.append(":M=").append(this.httpMethod);
    	if(this.httpHeaders != null) {
        	key.append(":HH=");
        	key.append(getKeyFromEntrySet(this.httpHeaders.entrySet()));
    	}
    	
        if("POST".equalsIgnoreCase(httpMethod)
        		|| "PUT".equalsIgnoreCase(httpMethod)) {        	
            
    		if(this.formParams != null) {//add form params            	
                key.append(":FC=");                
                key.append(getKeyFromEntrySet(this.formParams.entrySet()));
            }

    		key.append(":CT=").append(this.postContentType);
            key.append(":CS=").append(this.charset);	    	
	    	key.append(":C=").append(this.postData);
    	}

        if(this.httpInfoVarList != null 
        		&& this.httpInfoVarValuesMap != null) {        	
            String v = null;

            // Keys are taken from the value map, not from httpInfoVarList; the list only has to be
            // non-null.
            key.append(":VL=");        
            for(String s: this.httpInfoVarValuesMap.keySet()) {
            	key.append(s);
            	v = this.httpInfoVarValuesMap.get(s);
            	key.append(v).append(v.length());
            }
        }
            
    	return key.toString();
    }
    
    /**
     * Each entry contributes its key, the list's toString and the list size; e.g. Accept →
     * [text/xml] yields "Accept[text/xml]1".
     */
    private StringBuilder getKeyFromEntrySet(Set<Map.Entry<String, List<String>>> entrySet) {
		final StringBuilder key = new StringBuilder();
		
		for(Map.Entry<String, List<String>> entry: entrySet) {
        	key.append(entry.getKey());
        	key.append(entry.getValue().toString());
        	key.append(entry.getValue().size());
        }
		
		return key;
	}
    
    /**
     * Returns the lifetime argument unchanged except for non-GET methods in preview mode. The GET
     * comparison is case-sensitive, so "get" counts as non-GET here, unlike the case-insensitive
     * checks in getCacheKey. E.g. POST in preview gives 86400, while GET or a non-preview call
     * gives the passed lifetime.
     */
    public int getCacheLifeTime(boolean isPreviewMode, int lifetime) {

    	//Non-GET invocations in preview mode use a fixed cache lifetime
    	if(!"GET".equals(this.httpMethod)) {
    		if(isPreviewMode) {
	    		lifetime = SourceHTTPInfo.PREVIEW_PPD_CACHE_LIFETIME;
	    	}
    	}
    	
    	return lifetime;
    }
}
