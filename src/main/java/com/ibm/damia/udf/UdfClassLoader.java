package com.ibm.damia.udf;

import java.net.URL;

/**
 * 
 * Class loader for UDFs.
 * This class loads classes locally first, except core Java classes and the 
 * shared UDF interfaces, which are always loaded from the parent class loader.
 *  
 *
 */
public class UdfClassLoader extends UdfClosableURLClassLoader {

	public UdfClassLoader(URL[] urls, ClassLoader classloader) {
		super(urls, classloader);
	}
	
	/**
	 * Child-first delegation, except core classes and the shared types below. Those must come from
	 * the parent so a udf instance can be cast to the parent's Udf and UdfContext; a local copy
	 * would be a distinct class and fail the cast.
	 */
	@Override
	protected synchronized Class<?> loadClass(String className, 
			boolean resolveIt) throws ClassNotFoundException {
		
		// Reuse a class this loader already defined, because defining the same name twice throws
		// LinkageError.
		Class<?> clazz = findLoadedClass(className);
		if (clazz == null) {
			//core classes always come from the parent
			if (className.startsWith("java.") || 
				className.startsWith("sun.reflect.")) {
				clazz = loadClassFromParent(className);
			} 
			//shared interfaces must come from the parent
			else if (className.equals("com.ibm.damia.udf.Udf") ||
				className.startsWith("com.ibm.damia.udf.UdfContext") ||
				className.startsWith("org.w3c.dom.")) {
				clazz = loadClassFromParent(className);
			} 
			//first try to load from here 
			else {
				try {
					clazz = findClass(className);
				} catch (ClassNotFoundException ce) {
					// Not in this loader's URLs, so ask the parent. Its ClassNotFoundException
					// propagates to the caller.
					clazz = loadClassFromParent(className);
				}
			}
		}
		
		if (clazz != null && resolveIt) {
			resolveClass(clazz);
		}
		return clazz;
	}
	
    /*
     * Method used to load a class from the parent classloader.
     */
    private Class<?> loadClassFromParent(String name)
                                         throws ClassNotFoundException
    {
        // A null parent means the bootstrap loader, so the system class loader is used instead.
        ClassLoader pcl = getParent();
        Class<?> clazz = null;
        if (pcl != null) {
            clazz = pcl.loadClass(name);
        } else {
            clazz = ClassLoader.getSystemClassLoader().loadClass(name);
        }
        return clazz;
    }	
}
