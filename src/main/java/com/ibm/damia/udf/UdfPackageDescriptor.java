package com.ibm.damia.udf;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.ExecutionContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the parsed UDF definitions of one package, keyed by UDF id, and the class loader over the
 * package's jars. It also counts active UDF uses, so a package replace can wait for them to drain
 * and can hold off new uses until it ends.
 */
public class UdfPackageDescriptor  implements UdfPackageDefinition {
    private static final Log log = LogFactory.getLog(UdfPackageDescriptor.class);
    private UdfClassLoader udfClassLoader;
    private HashMap <String, UdfDescriptor> udfDescriptors;
   
    /**
     * A counter that indicates the number of UDF uses from this package that
     * are currently active. This count is updated by the
     * {@link #incrementUdfInUseCount()} and the {@link #reduceUdfInUseCount()}
     * methods; the latter is invoked from {@link #releaseInstance(Object)}.
     * Access to this field is guarded by synchronizing on this instance.
     */
    private int udfInUseCount = 0;
    /**
     * A flag that indicates whether the package is undergoing a replace
     * operation. A replace operation waits until all active uses of UDFs
     * belonging to this package complete. This is done by the
     * {@link #startPkgReplace()} method. The {@link #endPkgReplace()} method
     * notifies all threads that are waiting to use this package that the package
     * replacement operation is complete. Access to this field is guarded by
     * synchronizing on this instance.
     */
    private boolean replaceInProgress= false;
    private String packageName;
    private String pkgId;
    private UdfPackageReader upr;
    
    /**
     * Creates an empty descriptor for the named package.
     * @param pkgName - name of the UDF package.
     *
     */
    UdfPackageDescriptor(String pkgName) {
        this.packageName = pkgName;
        udfDescriptors = new HashMap<String, UdfDescriptor>();
    }

    public static UdfPackageDescriptor createDescriptor(String pkgName,
            UdfPackageReader upr, boolean validateXml) throws IOException,
            DamiaException {
        UdfPackageDescriptor pkgDesc = new UdfPackageDescriptor(pkgName);
        pkgDesc.upr = upr;

        String udfXml = upr.getUdfDescriptorFile(pkgName);

        pkgDesc.parse(udfXml, validateXml);

        // This is cleared only after both class loaders have been created. Any exception leaves it
        // true, so the finally block closes whichever loader is open before the exception
        // propagates.
        boolean initFailed = true;
        try {
            // Load all Jar files, validate Java method names and signatures
            // Get Java method class name and create class from it to convert method names to Java Methods
            pkgDesc.initUdfClassLoader();
            // This must follow initUdfClassLoader, because each method is looked up through
            // getClass on the loader just created.
            pkgDesc.resolveUdfJavaMethods(validateXml);

            // In order to close the jar files, close the class loader
            pkgDesc.closeClassLoader();
            // Now create the Class Loader to be used for the life of the pkg.
            pkgDesc.initUdfClassLoader();

            initFailed = false;
        } finally {
            if(initFailed) {
                try {
                    pkgDesc.closeClassLoader();
                } catch(Throwable t) {
                    // Ignore any exceptions here
                }
            }
        }
        return pkgDesc;
    }

    /**
     * The first UDF whose Java method cannot be resolved stops the loop, and its exception
     * propagates.
     */
    private void resolveUdfJavaMethods(boolean validateMethod) throws DamiaException {
        for(UdfDescriptor udesc : udfDescriptors.values()){
            udesc.resolveUdfJavaMethod(validateMethod);
        }
    }

    UdfDescriptor[] getUdfDescriptors() {
        return udfDescriptors.values().toArray(new UdfDescriptor[udfDescriptors.size()]);
    }

    /**
     * Descriptors sharing a UDF id overwrite one another, so only the last definition of a
     * duplicated id is kept.
     */
    private void init(String id, UdfDescriptor[] udfDescriptors){
        for(UdfDescriptor descr : udfDescriptors){
            this.udfDescriptors.put(descr.getUdfId(), descr);
        }
        pkgId = id;
    }

    /**
     * With validate false the XML is only parsed. A failure while parsing or validating is
     * rethrown as a DamiaException naming the package.
     */
    private void parse(String pkgDefn, boolean validate) throws DamiaException, IOException {
        // The package element carries an "id" attribute and contains
        // one "udf" element per UDF definition.

        Document udfPkgDoc = null;
        UdfPkgXmlValidator pkgXmlValidator = null;
        try {
            pkgXmlValidator = new UdfPkgXmlValidator(pkgDefn);
            // Schema validation is only done when requested by the caller
            if(validate) {
                pkgXmlValidator.validate();
            }
        } catch(org.xml.sax.SAXException | DamiaException e) {
            throw new DamiaException("CDHEN4112E.udf.pkg_xml_parse_fail", packageName, e);
        }
        udfPkgDoc = pkgXmlValidator.getDoc();
        Element udfPkgElm = udfPkgDoc.getDocumentElement();

        // DOM getAttribute returns an empty string, not null, when the id attribute is absent.
        String id = udfPkgElm.getAttribute("id");
        // This matches udf elements at any depth below the root, not only direct children.
        NodeList udfs = udfPkgElm.getElementsByTagName("udf");
        int n = udfs == null ? 0 : udfs.getLength();
        UdfDescriptor [] udfDescriptors = new UdfDescriptor[n];
        for(int i = 0; i < n; i++){
            Element udfElm = (Element)udfs.item(i);
            udfDescriptors[i] = UdfDescriptor.parseUdfDefinition(udfElm, packageName, this);
        }
        init(id, udfDescriptors);
    }

    /**
     * Every file in the lib directory becomes a class path entry, whatever its extension.
     * listFiles returns null when the directory is missing or unreadable, which is reported as a
     * missing library directory. The parent is this class's loader, so package classes can see the
     * types this class sees, such as Udf.
     */
    private void initUdfClassLoader() throws IOException, DamiaException {

        File pkgJarDir = upr.getJarDir(this.packageName);
        File [] jarFiles = pkgJarDir.listFiles();
        if (jarFiles != null) {
            URL [] pkgJarUrls = new URL[jarFiles.length];
            for(int i = 0; i < jarFiles.length ; i++) {
                pkgJarUrls[i] = jarFiles[i].toURL();
            }
            ClassLoader parent = this.getClass().getClassLoader();
            this.udfClassLoader = new UdfClassLoader(pkgJarUrls, parent);
        } else {
            throw new DamiaException("CDHEN4111E.udf.no_pkg_lib_dir", 
                    new String[]{this.packageName});
        }
    }

    /**
     * The field is nulled, so a second call does nothing.
     */
    private void closeClassLoader() {
        if(udfClassLoader != null) {
            udfClassLoader.close();
            udfClassLoader = null;
        }
    }

    /**
     * The package loader is the thread context loader while loading, so static initializers that
     * use the context loader find package resources. The caller's context loader is restored even
     * when loading fails.
     */
    private Class<?> getClass(String className) throws ClassNotFoundException, IOException {
        Class<?> clazz = null;

        Thread cThread = Thread.currentThread();
        ClassLoader savedClassloader = cThread.getContextClassLoader();
        try {
            cThread.setContextClassLoader(udfClassLoader);
            clazz = udfClassLoader.loadClass(className);
        } finally {
            // Restore threads context classloader
            cThread.setContextClassLoader(savedClassloader);
        } 
        return clazz;
    }
    
    public Method getMethod(String functionId) throws DamiaException {
        UdfDescriptor udesc = udfDescriptors.get(functionId);
        if(udesc == null) {
            throw new DamiaException("CDHEN4102E.udf.definition_not_found",
                    new String[]{functionId});
        }
        return getMethod(udesc, false);
    }
    
    /**
     * With declared parameter types this is an exact public method lookup. Otherwise public
     * methods are matched by name and parameter count, and a single varargs method is the
     * fallback. With checkForDuplicates the whole list is scanned and two exact matches fail.
     * Every failure, including the argument-count DamiaException, is wrapped as CDHEN4110E.
     */
    Method getMethod(UdfDescriptor udesc, boolean checkForDuplicates) throws DamiaException {
        Method udfMethod = null;
        try{
            String className = udesc.getJavaMethodClassName();
            Class<?> clazz = this.getClass(className);
            String methodName = udesc.getJavaMethodName();
            Class<?> [] types = udesc.getMethodDataTypes();
            if (types==null) {
                //Need to find Method - checking no of parameters
                int noInputParams = udesc.getNoUdfInputParams();
                int methodsFound = 0;
                int varMethodsFound = 0;
                Method m, udfMethodVar = null;
                int noMethodParams = 0;
                boolean foundMethodNameMatch = false;
                // getMethods includes inherited public methods, so a superclass overload also
                // counts as a match or duplicate.
                Method[] methods = clazz.getMethods();
                int methodCount = methods.length; 
                int methodIndex = 0;
                while (true) {
                    if(methodIndex >= methodCount)
                    {
                        if((methodsFound == 1) && !checkForDuplicates)
                        {
                            break;
                        }

                        if(methodsFound > 1) {
                            throw new NoSuchMethodException(className+"."+methodName);
                        }

                        if(methodsFound == 0) {
                            // Check to see if a varargs version of the method exists. If so,
                            // use it, but if more than 1 varargs version is found, return an exception.
                            if(varMethodsFound == 1) {
                                udfMethod = udfMethodVar;
                                break;
                            } else if(varMethodsFound > 1) {
                                throw new NoSuchMethodException(className+"."+methodName);
                            } else if(foundMethodNameMatch) {
                                // If there is a method name match, but no method signature match,
                                // return an explanatory message to the user.
                                throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args", 
                                        new String[]{String.valueOf(noInputParams), String.valueOf(noMethodParams)});
                            } else {
                                // No method name match found, just return NoSuchMethodException
                                break;
                            }
                        }
                        break;
                    }

                    m = methods[methodIndex];
                    if(m.getName().equals(methodName)) {
                        foundMethodNameMatch = true;
                        noMethodParams = m.getParameterTypes().length;
                        // A varargs Java method matches a varargs UDF only on an exact
                        // parameter count. For a non-varargs UDF it is kept as a fallback
                        // when enough arguments are given for the fixed parameters.
                        // A non-varargs Java method needs an exact parameter count match.
                        if(m.isVarArgs()) {
                            if(udesc.isVarArgFn()) {
                                if(noMethodParams == noInputParams) {
                                    udfMethod = m;
                                    methodsFound++;
                                }
                            } else if(noInputParams >= noMethodParams - 1) {
                                udfMethodVar = m;
                                varMethodsFound++;
                            }
                        } else if(!udesc.isVarArgFn() &&
                                noMethodParams == noInputParams) {
                            udfMethod = m;
                            methodsFound++;
                        }
                        // Take the first exact match unless duplicates must be detected
                        if((methodsFound == 1) && !checkForDuplicates) {
                            break;
                        }
                    }
                    methodIndex++;
                }
            } else {
                udfMethod = clazz.getMethod(methodName, types);
            }

            if (udfMethod == null) {
                throw new java.lang.NoSuchMethodException(className+"."+methodName);
            }
        } catch (Exception e) {
            throw new DamiaException("CDHEN4110E.udf.get_method_error", e);
        }
        return udfMethod;
    }

    /**
     * This needs a public no-argument constructor. A constructor failure rethrows the
     * constructor's own exception instead of the reflection wrapper. When the class implements
     * Udf, fnId must be a defined UDF id, because its context parameters are handed to init.
     */
    public Object getInstance(Method udfMethod, String fnId, ExecutionContext context) throws Throwable {
        Thread cThread = Thread.currentThread();
        ClassLoader savedClassloader = cThread.getContextClassLoader();
        Object udfInst = null;
        try {
            cThread.setContextClassLoader(udfClassLoader);

            Class <?> clazz = udfMethod.getDeclaringClass();
            Constructor<?> cstr = clazz.getConstructor();
            try {
                udfInst = cstr.newInstance();
            } catch(java.lang.reflect.InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                if(cause != null) {
                    throw cause;
                } else {
                    throw ite;
                }
            }
        } finally {
            // Restore threads context classloader
            cThread.setContextClassLoader(savedClassloader);
        }
        if(udfInst instanceof Udf) {
            UdfContextImpl udfContext = new UdfContextImpl(context);
            UdfDescriptor udesc = udfDescriptors.get(fnId);
            HashMap<String, String> contextParams= udesc.getContextParamters();
            udfContext.setContextParameters(contextParams);
            try {
                // init runs under the package loader too, so it can load package classes or
                // resources through the context loader.
                cThread.setContextClassLoader(udfClassLoader);
                ((Udf)udfInst).init(udfContext);
            } finally {
                // Restore threads context classloader
                cThread.setContextClassLoader(savedClassloader);
            }

        }
        return udfInst;
    }
    
    void hasDefaultConstructor(String className) throws DamiaException {

        try {
            Class<?> clz = this.getClass(className);
            clz.getConstructor();
        } catch (Exception e) {
            throw new DamiaException("CDHEN4110E.udf.get_method_error", e);
        }
    }
    /**
     * The use count is decremented even if close throws, so a waiting replace is not blocked. A
     * null instance still counts as one released use.
     */
    public void releaseInstance(Object udfInstance){
        try {
            if(udfInstance != null) {
                if(udfInstance instanceof Udf)
                 ((Udf)udfInstance).close();
            }
        } finally {
            this.reduceUdfInUseCount();
        }
    }
    
    /**
     * This method is called when a Use of the UDF that the instance
     * represented by this class begins. The method increments the
     * count of the number of active Udf uses.
     */
    void incrementUdfInUseCount() {
        synchronized(this) {
            udfInUseCount++;
        }
    }

    /**
     * This method is called when a Use of the UDF that the instance
     * represented by this class ends. The method decrements the count
     * of the number of active Udf uses.
     */
    private void reduceUdfInUseCount() {
        synchronized(this) {
            udfInUseCount--;
            if(udfInUseCount < 0) {
                log.debug("Internal Error: Udf Use count is negative in Package:" +
                        this.packageName + ":" + udfInUseCount);
            }
            // Wake up threads waiting for the use count to drop
            notifyAll();
        }
    }

    /**
     * This method is to be called from the thread replacing the package. The
     * thread waits until all the other threads using UDFs belonging to this
     * package complete their UDF usage and the usage count falls to zero.
     *
     * @throws InterruptedException
     */
    void waitUntilAllActiveUdfsComplete() throws InterruptedException {
        synchronized(this) {
            // This is a loop rather than a single check, because notifyAll wakes every waiter and
            // the count may rise again before this thread runs.
            while(udfInUseCount > 0) {
                wait();
            }
        }

    }

    /**
     * The flag is set before waiting, so threads calling waitIfReplaceInProgress block instead of
     * starting new uses while the count drains.
     */
    void startPkgReplace() throws InterruptedException {
        synchronized(this) {
            this.replaceInProgress = true;
        }
        // Wait until all UDFs have finished executing
        this.waitUntilAllActiveUdfsComplete();
    }

    /**
     * Call this only after startPkgReplace has returned. notifyAll releases every thread blocked
     * in waitIfReplaceInProgress.
     */
    void endPkgReplace() {
        synchronized(this) {
            this.replaceInProgress = false;
            notifyAll();
        }
   }

    /**
     * This method is to be invoked by the threads that are about to use a Udf
     * from this package.
     *
     * <p>The thread waits until the Udf replace operation is complete.
     *
     * @return - true if the thread had to wait for a replace to complete
     *
     * @throws InterruptedException
     */
    boolean waitIfReplaceInProgress() throws InterruptedException {
        boolean replaced = false;
        synchronized(this) {
            if(!replaceInProgress) {
                return replaced;
            }
            // This re-checks in a loop, because the notifyAll in reduceUdfInUseCount also wakes
            // these waiters while the replace is still running.
            while(this.replaceInProgress) {
                wait();
            }
            replaced = true;
            return replaced;
        }

    }
    
    synchronized boolean isReplaceInProgress() {
        return replaceInProgress;
    }

    /**
     * After this call the loader is null, so no further getMethod, getInstance or
     * hasDefaultConstructor calls may be made.
     */
    void close() {
        this.closeClassLoader();
    }

    /**
     * @see com.ibm.damia.udf.UdfPackageDefinition
     */
    @Override
    public String getPackageId() {
       return pkgId;
    }

    /**
     * @see com.ibm.damia.udf.UdfPackageDefinition
     */
    @Override
    public File getHelpFilesDir() {
        return this.upr.getHelpDir();
    }

    /**
     * @see com.ibm.damia.udf.UdfPackageDefinition
     */
    @Override
    public File getNlsFilesDir() {
        return this.upr.getNlsDir();
    }

    /**
     * @see com.ibm.damia.udf.UdfPackageDefinition
     */
    @Override
    public UdfDefinition[] getUdfDefinitions() {
        // The array is presized, so toArray fills it and returns that same array.
        UdfDefinition[] defns = new UdfDefinition[udfDescriptors.size()];
        return udfDescriptors.values().toArray(defns);
    }

    /**
     * @see com.ibm.damia.udf.UdfPackageDefinition
     */
    @Override
    public String getPackageFileName() {
        return this.packageName;
    }

}
