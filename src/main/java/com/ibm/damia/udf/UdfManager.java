package com.ibm.damia.udf;

import com.ibm.damia.DamiaException;

/**  
 * Public interface for the UDF manager.  
 */
public interface UdfManager
{

    /**
     * Performs an administration action for a UDF package on the node
     *
     * @param pkgName the UDF package name
     * @param action add, delete, StartReplace or EndReplace
     *
     * @throws DamiaException error occurred during the action
     */
    public abstract void performUdfPkgAdminAction( String pkgName, String action ) throws DamiaException;


    /**
     * Gets a UDF package definiton
     *
     * @param pkgName the UDF package name
     *
     * @throws DamiaException error occurred getting the definition
     */
    public abstract UdfPackageDefinition getUdfPkgDefinition( String pkgName ) throws DamiaException;


    /**
     * Gets all UDF package definitons on the node
     *
     * @return the array of package definitions
     */
    public abstract UdfPackageDefinition[] getUdfPkgDefinitions( );


    /**
     * Get active (in-use) UDF package descriptor
     *
     * @param pkgId the UDF package Id
     *
     * @return the active UDF package descriptor
     */
    public UdfPackageDescriptor getUdfPackageDescriptorInUse( String pkgId );


    /**
     * Create the definition for a UDF package
     *
     * @param pkgName the UDF package name 
     *
     * @return the package definition
     */
    public UdfPackageDefinition createUdfPkgDefinition( String pkgName ) throws DamiaException;

}
