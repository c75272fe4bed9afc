package com.ibm.damia.udf;

/**
 * 
 * Interface that all udf classes must implement.
 * Methods gets invoked by an instance of UdfService running within 
 * the flow.
 */
public interface Udf {

	/**
	 * Receives the context the udf uses for parameters, logging and URL connections.
	 */
	void init(UdfContext udfContext);
	
	void close();
}
