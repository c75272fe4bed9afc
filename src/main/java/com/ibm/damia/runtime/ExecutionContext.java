package com.ibm.damia.runtime;

import com.ibm.damia.DamiaException;
import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.systemt.AnnotatorManager;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.udf.UdfManager;

import java.util.Locale;
import java.util.Map;

/**
 * Runtime information.
 */
public interface ExecutionContext {
	/*
	 * Reserved token: user identifier
	 */
	public static final String USER_ID = "user";
	/*
	 * Reserved token: user agent
	 */
	public static final String USER_AGENT = "agent";

	public Map<String, DamiaSequence> invocationNVPs();


	public void addNonFatalError(DamiaException e);
	
	public int getNonFatalImportCount();
	
	public void addNonFatalImportCount(int delta);

	/**
	 * Return the content retriever for this execution.
	 */
	public ContentRetriever getContentRetriever();

	/**
	 * Returns the declared namespace prefix bindings.
	 * 
	 * @return Map of namespace prefixes as keys mapped to namespace URIs as
	 *         values.
	 */
	public Map<String, String> getNSMap();

	public boolean isPreviewFeedFormat();

	/**
	 * Gets the schema version.
	 */
	public String getSchemaVersion();

	public boolean schemaVersionIsAtLeast(short[] reqdVer);

	public AnnotatorManager getAnnotatorManager() throws DamiaException;

	public boolean skipUrlEscaping(String srcKey);

	public UdfManager getUdfManager() throws DamiaException;

	public String getSerializedValue(DamiaItem damiaItem);

	public Locale getClientLocale();
}
