package com.ibm.damia.udf;

import java.io.File;

/**
 * This interface defines the UDF supports in a UDF package
 */
public interface UdfPackageDefinition
{
    /**
     * Gets the UDF package ID
     *
     * @return the package Id
     */
    public String getPackageId();

    /**
     * Gets the UDF definitions in this package
     *
     * @return the UDF definition array
     */
    public UdfDefinition[] getUdfDefinitions();


    /**
     * Gets the UDF helpfiles directory
     *
     * @return the helpfiles directory
     */
    public File getHelpFilesDir();



    /**
     * Gets the UDF NLS files directory
     *
     * @return the NLS files directory
     */
    public File getNlsFilesDir();
   

    /**
     * Gets the file name of the UDF package
     *
     * @return the file name of the UDF package
     */
    public String getPackageFileName();

}
