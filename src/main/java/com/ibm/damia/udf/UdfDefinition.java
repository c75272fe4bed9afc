package com.ibm.damia.udf;

/**
 * 
 * Represents the udf definitions enclosed with the UDF jars.
 *
 */
public interface UdfDefinition {

	/**
	 * Identifier of the UDF, returned separately from the name given by getUdfName.
	 */
	String getUdfId();
	
	/**
	 * Type of the UDF as a plain string.
	 */
	String getUdfType();

	/**
	 * @return the name of the UDF.
	 */
	String getUdfName();

	/**
	 * 
	 * @return the description of the UDF.
	 */
	String getDescription();
	
	/**
	 * @return the input parameters that this udf takes as the input.
	 */
	UdfInputParam[] getInputParameters();

	/**
	 * @return true if the udf takes variable number of parameters
	 */
	boolean isVarArgFn();
	
	/**
	 * @return true if the first parameter is a list of items
	 */
	boolean isMultiItemSequenceInputFn();
	
	/**
	 * 
	 * @return the file name that contains help information about the UDF
	 */
	String getHelpFileName();
}
