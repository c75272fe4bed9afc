package com.ibm.damia.udf;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Given the root directory where a package has been deployed, this class
 * gives access to the UDF descriptor and the package's directories.
 *
 * Layout below the package root:
 *
 * root
 *     : udf.xml
 *     : lib/    --> (jars)
 *     : nls/
 *     : helpdocs/
 *
 */
public class UdfPackageReader {
    private static final String UDF_DEFN_FILE = "udf.xml";
    private static final String UDF_JAR_DIR = "lib";
    private static final String UDF_NLS_DIR = "nls";
    private static final String UDF_HELPDOCS_DIR = "helpdocs";

    private final int BUFFER_SIZE = 2048;
    private File udfPkgRoot;

    /**
     * Create a UdfPackageReader object for a package deployed at the given
     * root directory.
     *
     * @param pkgRootDir - root directory of the deployed package
     */
    UdfPackageReader(File pkgRootDir) {
        this.udfPkgRoot = pkgRootDir;
    }

    /**
     * Retrieve a string that will be the XML definition of the UDF
     * @return the XML definition of the UDF.
     *
     * @throws IOException if there is an error reading the descriptor file
     */
    public String getUdfDescriptorFile(String pkgName) throws IOException {
        // The descriptor is always udf.xml directly under this reader's root. A missing file
        // surfaces as a FileNotFoundException.
        File udfFile = new File(this.udfPkgRoot, UDF_DEFN_FILE);
        return this.readFile(udfFile);
    }

    /**
     * Only the path is built; a missing directory shows up when listFiles returns null for it.
     */
    public File getJarDir(String pkgName) {
        return new File(udfPkgRoot, UDF_JAR_DIR);
    }

    public File getNlsDir() {
        return new File(udfPkgRoot, UDF_NLS_DIR);
    }

    public File getHelpDir() {
        return new File(udfPkgRoot, UDF_HELPDOCS_DIR);
    }

    /**
     * Loads a {@code File}'s contents as a String
     * @param file File to be loaded into String
     * @return A String with the text of the file
     * @throws IOException If a read error occurs, including file not found
     */
    private String readFile(File file) throws IOException {
        char [] buf = new char[BUFFER_SIZE];
        FileReader fr = null;
        StringBuffer sb = new StringBuffer();
        try {
            // FileReader decodes with the platform default charset, so how non-ASCII text in
            // udf.xml is read depends on the JVM's encoding.
            fr = new FileReader(file);
            int noChars = fr.read(buf);
            // The file is read in 2048-character chunks until read returns -1. The reader is
            // closed even if a read fails.
            while(noChars != -1) {
                sb.append(buf, 0, noChars);
                noChars = fr.read(buf);
            }
        } finally {
            if(fr != null) {
                fr.close();
            }
        }
        return sb.toString();
    }
    
}
