package com.ibm.damia.udf;

import com.ibm.damia.DamiaException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * UDF Manager Implementation class.
 */
public class UdfManagerImpl implements UdfManager
{
    /**
     * The single instance is created eagerly, but its package maps are only loaded on the first
     * getUdfManager call.
     */
    private static UdfManagerImpl udfMgrInst = new UdfManagerImpl();
    private boolean isInitialized = false;
    private UdfDataSource udfDataStore = null;
    private static Object initSyncObj = new Object();

    private HashMap<String, UdfPackageDescriptor> pkgDescriptorsMap;
    private HashMap<String, String>               pkgFileNameMap;

   
    /**
     * Gets the UdfManager implementation class
     *
     * @return the UdfMgr
     */
    public static UdfManager getUdfManager( )
                               throws DamiaException
    {
        // setUdfDataSource must be called before the first call here, because init reads
        // udfDataStore. isInitialized is set only after init returns, so a failed init is tried
        // again on the next call.
        synchronized (initSyncObj)
        {
            if ( !udfMgrInst.isInitialized )
            {
               udfMgrInst.init( );
               udfMgrInst.isInitialized = true; 
            }
        }

        return udfMgrInst;
    }


    /**
     * The store is read again on every later descriptor creation, not only at init.
     */
    public static void setUdfDataSource( UdfDataSource ds )
    {
        udfMgrInst.udfDataStore = ds;
    }



    /**
     * Performs administration action for a UDF package.
     * The supported actions are:
     *   add: add a UDF package to the system
     *   delete: delete a UDF package in the system
     *   StartReplace: Starts a replacement of a UDF package. 
     *   EndReplace: Ends a replacement of a UDF package.
     *
     * @param pkgName the UDF package
     * @param action one of the supported actions
     */
    public void performUdfPkgAdminAction( String pkgName, String action ) throws DamiaException
    {
        if ( action.equals( "add" ) )
        {
           addUdfPackage( pkgName );
        }
        else if ( action.equals( "delete" ) )
        {
           deleteUdfPackage( pkgName );
        }
        else if ( action.equals( "StartReplace" ) )
        {
           startReplaceUdfPackage( pkgName );
        }
        else if ( action.equals( "EndReplace" ) )
        {
           endReplaceUdfPackage( pkgName ); 
        }
        else
        {
           throw new DamiaException( "CDHEN4108E.udf.unknown_admin_action", 
                                     new String[] {action} );
        }
    }


    private UdfManagerImpl( )
    {
    }


    /**
     * Initialize the UDF Manager
     * 
     * @throws DamiaException error occured on initialization
     */
    private void init( ) throws DamiaException
    {
        // Init UDF package descriptors
        initUdfPackageDescriptors( );
    }


    /**
     * Initialize the UDF package descriptors
     */
    private void initUdfPackageDescriptors( ) throws DamiaException
    {
        // Init pkg metadata HashMap 
        pkgDescriptorsMap = new HashMap<String, UdfPackageDescriptor>( );
        // pkgDescriptorsMap is keyed by package name, and pkgFileNameMap maps a package id back to
        // that name. Lookups by id go through both maps.
        pkgFileNameMap = new HashMap<String, String>( );
        // Get the UDF packages
        String[] pkgNames = udfDataStore.getPackageNames( );
        for ( String pkgName: pkgNames )
        {
            // Packages loaded at startup skip XML validation. Only createUdfPkgDefinition
            // validates.
            UdfPackageDescriptor pkgDescriptor = createUdfPackageDescriptor( pkgName, false );
            pkgDescriptorsMap.put( pkgName, pkgDescriptor );
            pkgFileNameMap.put( pkgDescriptor.getPackageId(), pkgName );
        }
    }


    // Creates a package descriptor
    private UdfPackageDescriptor createUdfPackageDescriptor( String pkgName, boolean validateXml ) throws DamiaException
    {
        File    pkgFile = udfDataStore.getPackagLocation( pkgName );
	UdfPackageReader upr = new UdfPackageReader( pkgFile );
        try
        {
            // Read the package document
            return UdfPackageDescriptor.createDescriptor( pkgName, upr, validateXml );
        }

        catch ( IOException ioe )
        {
            throw new DamiaException( "CDHEN4107E.udf.create_descriptor_error", ioe );
        }
    }


    /**
     * Gets all the UDF package definitions on this node
     *
     * @return the package definitions
     */
    public UdfPackageDefinition[] getUdfPkgDefinitions( )
    {
       return pkgDescriptorsMap.values().toArray(new UdfPackageDescriptor[pkgDescriptorsMap.size()]);
    }


    /**
     * Get a UDF package definition
     *
     * @param pkgName the UDF package name
     * @throws DamiaException the package does not exist
     */
    public UdfPackageDefinition getUdfPkgDefinition( String pkgName ) throws DamiaException
    {
        UdfPackageDescriptor pkgdesr = pkgDescriptorsMap.get( pkgName );
        if ( pkgdesr == null )
        {
            throw new DamiaException( "CDHEN4106E.udf.package_not_exist", new String[]{pkgName} );
        }

        return pkgdesr;
    }

    /**
     * Create a UDF package definition. Note that the definition is created from
     * disk instead of the in-use descriptor.
     *
     * @param pkgName the UDF package name
     * @throws DamiaException errors create the package descriptor
     */
    public UdfPackageDefinition createUdfPkgDefinition( String pkgName ) throws DamiaException
    {
        // The descriptor is read fresh from disk, closed before it is returned, and never put in
        // the maps. The caller gets a definition to inspect, not an in-use descriptor.
        UdfPackageDescriptor pkgdesr = null;
        try
        {
           pkgdesr = createUdfPackageDescriptor( pkgName, true );
        }
        finally
        {
            if ( pkgdesr != null )
               pkgdesr.close();
        }
        return pkgdesr;
    }


    /**
     * Get active (in-use) UDF package descriptor
     *
     * @param pkgId the UDF package Id
     *
     * @return the active UDF pkg descriptor
     */
    synchronized public UdfPackageDescriptor getUdfPackageDescriptorInUse( String pkgId )
    {
        String pkgName = pkgFileNameMap.get( pkgId );

        UdfPackageDescriptor pkgdesr = null;

        if ( pkgName != null )
           pkgdesr = pkgDescriptorsMap.get( pkgName );

        if ( pkgdesr != null )
        {
            boolean replaced = false;
            try
            {
              // May block while a replacement of this package is in progress. The wait is on this
              // manager, which releases it so endReplaceUdfPackage can run; that notifies. If a
              // replacement finished, the map now holds a new descriptor under the same name, so
              // it is read again. After an interrupt, the thread stays interrupted and no
              // descriptor is returned.
              while ( pkgdesr.isReplaceInProgress() )
              {
                  wait();
                  replaced = true;
              }
            }
            catch ( InterruptedException e )
            {
               e.printStackTrace();
               Thread.currentThread().interrupt();
               return null;
            }

            if ( replaced )
            {
                // pkg replaced - get the new pkg descriptor
                pkgdesr = pkgDescriptorsMap.get( pkgName );
            }

            // The in-use count rises only when a descriptor is returned. A null result leaves
            // every count unchanged.
            pkgdesr.incrementUdfInUseCount();
        }

        return pkgdesr;
    }
    

    /**
     * Adds a new UDF package to this node.
     *
     * @param pkgName the UDF package name
     */
    synchronized public void addUdfPackage( String pkgName ) throws DamiaException
    {
        // Adding a name that is already present replaces its map entry without closing the
        // previous descriptor.
        UdfPackageDescriptor pkgDescriptor = createUdfPackageDescriptor( pkgName, false );
        pkgDescriptorsMap.put( pkgName, pkgDescriptor );
        pkgFileNameMap.put( pkgDescriptor.getPackageId(), pkgName );
    }


    /**
     * Deletes a UDF package on this node
     *
     * @param pkgName the UDF package name
     */
    synchronized public void deleteUdfPackage( String pkgName ) throws DamiaException
    {
        // Remove the package map
        UdfPackageDescriptor pkgDescriptor = pkgDescriptorsMap.get( pkgName );
        if ( pkgDescriptor == null )
        {
             throw new DamiaException( "CDHEN4106E.udf.package_not_exist", new String[]{pkgName} );
        }

        // The package is removed from both maps before the wait, so new lookups cannot find it
        // while running UDFs finish.
        pkgFileNameMap.remove( pkgDescriptor.getPackageId() );
        pkgDescriptorsMap.remove( pkgName );  
       try
       {
          pkgDescriptor.waitUntilAllActiveUdfsComplete( );
          pkgDescriptor.close( );
       }
       catch ( InterruptedException e )
       {
          throw new DamiaException( "CDHEN4109E.udf.error_on_wait", e );
       }
    }


    /**
     * Prepares the replacement of a UDF package on this node
     *
     * @param pkgName the package name
     */
    synchronized public void startReplaceUdfPackage( String pkgName ) throws DamiaException
    {
        UdfPackageDescriptor oldPkgDescriptor = pkgDescriptorsMap.get( pkgName );
        if ( oldPkgDescriptor == null )
        {
             throw new DamiaException( "CDHEN4106E.udf.package_not_exist", new String[]{pkgName} );
        }

        try
        {
           // The old descriptor is closed even if the wait is interrupted. It stays in the map
           // until endReplaceUdfPackage.
           oldPkgDescriptor.startPkgReplace();
        }
        catch ( InterruptedException e )
        {
            throw new DamiaException( "CDHEN4109E.udf.error_on_wait", e );
        }
        finally
        {
           oldPkgDescriptor.close();
        }
    }


    /**
     * Complete replacement of a UDF package onto this node
     *
     * @param pkgName the package name
     */
    synchronized public void endReplaceUdfPackage( String pkgName ) throws DamiaException
    {
        // The new descriptor is built before the map changes, so if reading it fails the old one
        // stays in place. pkgFileNameMap is not updated, so lookups by id still resolve through
        // the name stored earlier.
        UdfPackageDescriptor newPkgDescriptor = createUdfPackageDescriptor( pkgName, false );
        // the new definition should replace the old in the map
        UdfPackageDescriptor oldPkgDescriptor = pkgDescriptorsMap.get( pkgName );
        if ( oldPkgDescriptor == null )
        {
             newPkgDescriptor.close();
             throw new DamiaException( "CDHEN4106E.udf.package_not_exist", new String[]{pkgName} );
        }
        pkgDescriptorsMap.put( pkgName, newPkgDescriptor );
        // The old descriptor is released only after the map holds the new one, so waiters that
        // read the map again get the replacement.
        oldPkgDescriptor.endPkgReplace();
        // Wake lookups waiting in getUdfPackageDescriptorInUse
        notifyAll();
    }

}
