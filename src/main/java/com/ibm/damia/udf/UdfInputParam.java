package com.ibm.damia.udf;

/**
 * UDF input parameter definition
 */
public interface UdfInputParam
{
    /**
     * Gets the name of the input parameter
     *
     * @return the name
     */
    public String getName();

   
    /**
     * Gets the data type of the UDF parameter
     *
     * @return the data type
     */
    public String getDataType();


    /**
     * Gets the default value of the UDF parameter
     *
     * @return the default parameter
     */
    public String getDefaultValue();


    /**
     * Indicates if the UDF input parameter is required
     *
     * @return true if required
     */
    public boolean isRequired();

}
