/*
 * Loads UDF classes and resources from jar files that it opens and holds itself, so that close can
 * release those files, while directory and non-file URLs go to the standard URLClassLoader. The
 * constructor and addURL split URLs this way: each file URL whose path does not end in "/" becomes
 * a JarLoader and is recorded in urlList, and the rest go to the superclass. Lookups in findClass,
 * findResource and findResources search the JarLoaders in the order they were added, and only then
 * fall back to the superclass. The loaders list is also the lock guarding loaders, urlList and
 * isClosed. After close, the jar path yields nothing and addURL throws.
 */
package com.ibm.damia.udf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class lets you add/close URLClassLoader. The default implementation does
 * not allow the closing of URLClassLoader
 * <p>
 * This method is not designed to perform concurrently. (except close method).
 * 
 * 
 */
public class UdfClosableURLClassLoader extends URLClassLoader {

	private static final Log log = LogFactory.getLog(UdfClosableURLClassLoader.class);
	
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * JarLoaders in order of addition, which is also the search order. Every access to this list,
	 * urlList and isClosed synchronizes on this object.
	 */
	final List<JarLoader> loaders = new ArrayList<JarLoader>();
	
	/**
	 * URLs of the jars that opened successfully, kept in the same order as loaders. It feeds
	 * getURLs and the duplicate check in addURL.
	 */
	final private List<URL> urlList = new ArrayList<URL>();
	
	/**
	 * Set only by close and never cleared; it is read under the loaders lock.
	 */
	private boolean isClosed;
	
	/**
	 * Captured at construction, so lookups run privileged with the permissions in effect when this
	 * loader was built rather than those of whichever code triggers a load.
	 */
	final private AccessControlContext  acc = AccessController.getContext();
           
    /**
     * File and JAR protocol strings
     */
    private final static String FILE_PROTOCOL = "file";
    private final static String JAR_PROTOCOL  = "jar";
    private final static String JAR_SEPARATOR = "!/";

	public UdfClosableURLClassLoader(URL urls[], ClassLoader parent) {
		// The superclass receives only the non-jar URLs, so it never opens the jar files itself;
		// the loop below opens them here instead.
		super(filterJarURLs(urls), parent);
		
        // check the URLs
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
            	URL url = urls[i];
            	if (isJarURL(url)) {
                    addLoader(url);
            	}
            }
        }
	}

    /* (non-Javadoc)
     * @see java.net.URLClassLoader#addURL(java.net.URL)
     */
    protected void addURL(URL url) {
        // The duplicate check only sees jar URLs that were recorded in urlList.
        if (url == null || urlList.contains(url)) {
            return;
        }
        
        if(isClosed) {
        	throw new IllegalStateException("ClassLoader is closed.  Unable to add url: "+url);
        }
        
		// Jar URLs are added under the lock because lookups may be iterating the list at the same
		// time.
		if (isJarURL(url)) {
            synchronized (loaders) {
            	addLoader(url);
            }
		} else {
			super.addURL(url);
		}
    }
    
    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
    	Class clazz = null;
		try {
			// The only checked exception run throws is ClassNotFoundException, which is why the
			// cast in the catch block holds.
			clazz = AccessController.doPrivileged
			    (new PrivilegedExceptionAction<Class>() {
			         public Class run() throws ClassNotFoundException {
			        	 JarLoader loader = null;
			        	 URL resURL = null; 
					   	 // For example, "a.b.C" becomes "a/b/C.class".
					   	 String resPath = name.replace('.', '/')+".class";
						 synchronized (loaders) {
							 // Once closed, no jar is searched; a null result makes the code fall
							 // through to super.findClass.
							 if (isClosed) return null;
						    	int sz = loaders.size();
						     	for (int i=0; i<sz; i++) {
						     		loader = loaders.get(i);
						            resURL = loader.findResource(resPath);
						            if (resURL != null) {
						            	break;
						            }
						     	}
						}
						// The class is defined outside the lock, so reading its bytes does not
						// block other lookups. loader still refers to the jar whose findResource
						// returned resURL.
						if (resURL != null) {
						     	try {
						     		return defineClass(name, resURL, loader.getManifest());
						     	} catch (IOException ioe) {
						     		throw new ClassNotFoundException(name, ioe);
						     	}
						     } 
						     //not found
						return null;
			         }
			    }, acc);
			
			if (clazz != null) {
				return clazz;
			}
		
		} catch (PrivilegedActionException ex) {
        	throw (ClassNotFoundException)ex.getException();
		}

		// When no jar has the class, the superclass searches its own URLs and throws
		// ClassNotFoundException if it still finds nothing.
		return super.findClass(name);
    }

	/**
	 * Defines the actual class based on the url and manifest. 
	 * @param name
	 * @param resURL
	 * @param man
	 * @return
	 * @throws IOException
	 */
     Class<?>  defineClass(String name, URL resURL, Manifest man) 
                           throws IOException {
        // resURL was built by JarLoader.findResource with its own handler, so this connection is a
        // JarEntryURLConnection over the already open JarFile. For example,
        // "jar:file:/opt/u.jar!/a/B.class" has the jar file URL "file:/opt/u.jar".
        JarURLConnection conn = (JarURLConnection) resURL.openConnection();
        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            String pkgName = name.substring(0, pos);
            Package pkg = getPackage(pkgName);
            if (pkg != null) {
                // A package already defined as sealed from another jar rejects classes coming from
                // this URL.
                if (pkg.isSealed() && !pkg.isSealed(resURL)) {
                    throw new SecurityException("Unable to define class for url ' + " + resURL + 
                                                "', the package '" + pkgName + "' is sealed");
                }
            } else {
                // A new package takes its spec and version attributes from the manifest, with the
                // jar URL as seal base. A jar without a manifest gives a package with no such
                // data.
                if (man != null) {
                	definePackage(pkgName, man, conn.getJarFileURL());
                } else {
                    definePackage(pkgName, null, null,null,null,null,null,null); 
                }
            }
        }
        JarEntry jarEntry = conn.getJarEntry();
        InputStream istream  = conn.getInputStream();
        // The bytes are read before the CodeSource is built, because JarFile reports an entry's
        // certificates only after its data has been read to the end; swapping the steps would
        // yield null certificates.
        byte[] clazzBytes = getClassBytes(name, jarEntry, istream);
        CodeSource codeSource = new CodeSource(conn.getJarFileURL(), 
                                               jarEntry.getCertificates());
        return defineClass(name, clazzBytes, 0,
                           clazzBytes.length, 
                           codeSource);
    }
     
     /*
      * Helper method that gets the bytes of the class.
      */
     private byte[] getClassBytes(String className,
                                  JarEntry entry,
                                  InputStream istream
     ) throws IOException
     {
         // read the bytes of the class
         byte[] barr = null;
         // getSize returns -1 when the jar does not record the entry's size.
         int sz = (int)entry.getSize();
         if (sz != -1) {
             barr = new byte[sz];
             DataInputStream dis = null;
             try {
             dis = new DataInputStream(istream);
             // readFully throws EOFException if the stream ends before sz bytes have been read.
             dis.readFully(barr, 0, barr.length);
             } finally {
                 if (dis != null) {
                     try {
                         dis.close();
                     } catch (IOException ex) { }
                 }
             }
                 
         } else {
             // When the size is unknown, the data is read in 4096-byte chunks until end of stream.
             int BUF_SIZ = 4096;
             barr = new byte[BUF_SIZ];
             ByteArrayOutputStream baos = new ByteArrayOutputStream(BUF_SIZ);
             int result = -1;
             while ( (result = istream.read(barr)) != -1) {
                 baos.write(barr, 0, result);
             }
             barr = baos.toByteArray();
         }
         return barr;
     }
     
	/* (non-Javadoc)
	 * @see java.net.URLClassLoader#findResource(java.lang.String)
	 */
	public URL findResource(final String name) {
		// The first jar that holds the name wins; only when none does is the superclass asked.
		URL url = AccessController.doPrivileged(
			    new PrivilegedAction<URL>() {
			        public URL run() {
			        	synchronized (loaders) {
			        		if (isClosed) return null;

			        		//search in order of addition
			        		int sz = loaders.size();
							for (int i = 0; i < sz; i++) {
								JarLoader loader = loaders.get(i);
								URL resURL = loader.findResource(name);
								if (resURL != null) {
									return resURL;
								}
							}
						}
			            return null;
			        }
			    }, acc);
		
		if (url != null) {
			return url;
		}
		return super.findResource(name);
	}
	
    public Enumeration<URL> findResources(String name) throws IOException {
        final String resName = name;
        final List<URL> resList = new ArrayList<URL>();
        // The value returned by run is ignored, and the matches are gathered in resList instead.
        // There is at most one match per jar, in load order, and the superclass's matches follow
        // them.
        java.security.AccessController.doPrivileged
        (new java.security.PrivilegedAction<Enumeration<URL>>() {
            public Enumeration<URL> run() {
            	synchronized (loaders) {
            		if (isClosed) return null;

            		int sz = loaders.size();
                	for (int i = 0; i < sz; i++) {
                		JarLoader loader = loaders.get(i);
                        URL url = loader.findResource(resName);
                        if (url != null) {
                            resList.add(url);
                        }
                 	}
				}
            	return null;
            }
        }, acc);        
        
        Enumeration<URL> e = super.findResources(name);
        while (e.hasMoreElements()) {
        	resList.add(e.nextElement());
        }
        
        return Collections.enumeration(resList);
    }	
	
	/* (non-Javadoc)
	 * @see java.net.URLClassLoader#getURLs()
	 */
	public URL[] getURLs() {
        // Superclass URLs come first, then the jar URLs. A jar URL that was skipped because it
        // could not be opened does not appear.
        List<URL> aggList = new ArrayList<URL>();
        
        aggList.addAll(Arrays.asList(super.getURLs()));
        
        synchronized (loaders) {
        	aggList.addAll(urlList);
        }

        return (aggList.toArray(new URL[0]));
	}
  
	/**
	 * Does not close the super class loader.
	 */
	public void close() {
		// Calling close again does nothing. Each JarLoader closes its JarFile, but the
		// superclass's URLs stay usable, so later lookups fall through to them.
		synchronized (loaders) {
			if (isClosed) return;
			
			int sz = loaders.size();
			for (int i=0; i< sz; i++) {
				JarLoader loader = loaders.get(i);
				loader.close();
			}
			
			isClosed = true;
		}
	}
	
	/**
	 * The caller must hold the loaders lock, or be the constructor. A file that does not exist or
	 * cannot be opened as a jar is skipped without error, and its URL is not recorded.
	 */
	private void addLoader(URL url) {
        String urlPath = url.getPath();
       
        // A percent-encoded URL names the decoded path; one that is no valid URI, as File.toURL
        // gives for a name with a space, names its path as written.
        File jarFile;
        try {
            jarFile = new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException ex) {
            jarFile = new File(urlPath);
        }
        //don't add the url if it does not exist.
        if (jarFile.exists()) {
            try {
                // The URL is recorded only after the JarLoader has opened the jar, so urlList and
                // loaders keep the same length and order.
                loaders.add(new JarLoader(jarFile));
                urlList.add(url);
            } catch (IOException ex) {
               	//do nothing.
            }
        }	
	}
	
    private static boolean isJarURL(URL url) {
        if (url == null) {
            return false;
        }

        if (!FILE_PROTOCOL.equals(url.getProtocol())) {
            return false;
        }

        String urlPath = url.getPath();
        // A path ending in "/" is treated as a directory and left to the superclass. Any other
        // file URL is treated as a jar, whatever its extension.
        if (urlPath != null && urlPath.endsWith("/")) {
            return false;
        }

        return true;
    }
    
    /**
     *  Filters out the jar file URLs, which are served by the jar loaders,
     *  and returns the remaining URLs in a new array.
     *  
     * @param urls	url array to filter
     * @return	url array excluding the jar file urls
     */
    private static URL[] filterJarURLs(URL[] urls) {
        if (urls == null) {
            return null;
        }

        List<URL> list = new ArrayList<URL>();
        for (int i = 0; i < urls.length; i++) {
            if (!isJarURL(urls[i])) {
            	list.add(urls[i]);
            }
        }

        return (list.toArray(new URL[0]));
    }	

    /*
     *  A JarEntry URL connection.  This class provides the URL mechanism for the JarURLStreamHandler
     *  class to access entry contents.
     */
    private static class JarEntryURLConnection extends JarURLConnection
    {
        private final JarFile jarFile;
        private JarEntry jarEntry;

        public JarEntryURLConnection(URL url, JarFile jarFile)
                                                              throws MalformedURLException
        {
            // The JarURLConnection constructor splits the URL at "!/" into the jar file URL and
            // the entry name, for example "file:/opt/u.jar" and "a/B.class".
            super(url);

            this.jarFile = jarFile;
        }

        public JarFile getJarFile()
        throws IOException
        {
            // This is the JarFile owned by a JarLoader and shared by every URL of that jar.
            return jarFile;
        }

        public void connect()
        throws IOException
        {
            getJarEntryInternal();
        }

        public InputStream getInputStream()
        throws IOException
        {
            return jarFile.getInputStream(getJarEntryInternal());
        }

        public JarEntry getJarEntry()
        throws IOException
        {
            return getJarEntryInternal();
        }

        private JarEntry getJarEntryInternal()
        throws IOException
        {
            // The entry is looked up once and then cached for this connection.
            if (jarEntry != null) {
                return jarEntry;
            }
           
            String entryName = getEntryName();
           
            jarEntry = jarFile.getJarEntry(entryName);
            
            if (jarEntry == null) {
                // A name missing from the jar surfaces as FileNotFoundException.
                throw new FileNotFoundException(entryName);
            }
            return jarEntry;
       }
    }
    
    /*
     *  The URL Stream handler for getting URL connections for a JarFile entry.
     */
    private static class JarURLStreamHandler extends URLStreamHandler
    {
        private final JarFile jarFile;

        public JarURLStreamHandler(JarFile jarFile)
        {
            this.jarFile = jarFile;
        }

        protected URLConnection openConnection(URL url)
        throws IOException
        {
            // Every connection reads from the JarFile that is already open, so the platform's own
            // jar handling is not involved.
            return openConnectionInternal(url);
        }

        protected URLConnection openConnection(URL url, Proxy proxy)
        throws IOException
        {
            // The proxy is ignored, since the data is read from a local JarFile.
            return openConnectionInternal(url);
        }

        private URLConnection openConnectionInternal(URL url)
        throws IOException
        {
            return new JarEntryURLConnection(url, jarFile);
        }
    }
    

    /*
     * Helper class which loads and caches jar files. 
     * Also caches the package manifests.
     */
    private static class JarLoader {
        private JarFile jarFile;
        private String jarURLPrefix;
        private Manifest jarManifest;
        private JarURLStreamHandler jarHandler;	
        
        public JarLoader(File file) throws IOException {
            // The jar is opened with verification on, so signed entries are checked as they are
            // read.
            jarFile = new JarFile(file, true);
            jarManifest = jarFile.getManifest();
            jarHandler = new JarURLStreamHandler(jarFile);

            // For example, this gives "file:/opt/u.jar!/"; findResource appends the entry name to
            // it.
            jarURLPrefix = file.toURL().toString() + JAR_SEPARATOR;
        }

        public URL findResource(String name) {
     	    // After close, jarFile is null, so this must not run on a closed loader. The outer
     	    // class ensures this by checking isClosed under the loaders lock.
     	    ZipEntry entry = jarFile.getEntry(name);
            if (entry != null) {
                String file = jarURLPrefix + name;
                try {
                	// The URL carries this jar's handler, so opening it yields a
                	// JarEntryURLConnection over this JarFile.
                	return new URL(JAR_PROTOCOL, null, 
                                 -1, file, jarHandler);
                } catch (MalformedURLException ex) {
                    return null;
                }
            }
            return null;
        }
        
        public void close() {
   			try {
   				if (jarFile != null) {
   					jarFile.close();
   				}
	   			jarFile = null;
			} catch (IOException ex) {
   			}
        }
        
        
        public Manifest getManifest() {
        	// The manifest is read once, when the jar is opened; it is null when the jar has none.
        	return jarManifest;
        }
    }
}
