package com.ibm.damia.udf;

import java.io.File;

/**
 * Interface to provider the package related information for the UDFs being executed.
 */

public interface UdfDataSource {
	/**
	 * returns the location of the archive containing the handler 
	 * @param name
	 *  the package name whose location you want to lookup
	 * @return
	 *  the location of the archive of interest
	 */
	public File getPackagLocation(String name);
	
	/**
	 * returns the names of all packages contained within the document
	 * @return
	 *  a list of String instances
	 */
	public String[] getPackageNames();
}
