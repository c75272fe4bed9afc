package com.ibm.damia.udf;

import com.ibm.damia.DamiaException;
import com.ibm.damia.compiler.PurifyXML;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * This class is specifically for the Udf Package schema and Xml documents.
 *
 * It supplies the Udf Package schema to the common XSD validation code in
 * {@link PurifyXML}, which does the parsing and validation.
 */

public class UdfPkgXmlValidator extends PurifyXML {
    /**
     * Construct a UdfPkgXmlValidator object from the supplied XML
     * @throws IOException If any reading error occurs
     * @throws SAXException If XML parsing fails or validations fails
     * @throws DamiaException If a resource cannot be located
     */
    public UdfPkgXmlValidator(String xmlText) throws IOException, SAXException, DamiaException {
        super(xmlText);
    }

    /**
     * No version is loaded; setSchema ignores its version name and always uses the same schema
     * file.
     */
    @Override
    protected void loadSchemaVersion() throws DamiaException {}
    
    /**
     * @see com.ibm.damia.compiler.PurifyXML#setSchema(String)
     */
    @Override
    protected void setSchema(String versionName) throws DamiaException, IOException {  
         // The name has no leading slash, so getResourceAsStream resolves it relative to this
         // class's package. The xsd must sit beside this class in the jar.
         String schemaFile = "udfpkg-descriptor-schema.xsd";
         xmlSchema = readSchemaData(schemaFile);
    }

    /**
     * Reads the data from a local location in the jar (usually a .xsd file)
     * @param schemaFile name of the schema file in the local jar
     * 
     * Note that all resources in jar files use the forward slash as the path separator
     * 
     * @return String w/ data from the xsd file
     * @throws DamiaException If unable to find or read the XSD file 
     */
    private String readSchemaData(String schemaFile) throws DamiaException {
        InputStream is = UdfPkgXmlValidator.class.getResourceAsStream(schemaFile);
        if (is == null) {
            throw new DamiaException("CDHEN1660E.xml.noschemafile", new String[]{schemaFile});
        }
        // No charset is given, so the schema is decoded with the platform default.
        Reader r = new InputStreamReader(is);
        char[] cbuf = new char[1024];
        StringBuilder sb = new StringBuilder();
        int nChars = 0;
        try {
            // Reading stops only when read returns -1; a return of 0 appends nothing and reads
            // again.
            while ((nChars = r.read(cbuf)) >= 0) {
                sb.append(cbuf,0,nChars);
            }
            return sb.toString();
        }
        catch (IOException e) {
            throw new DamiaException("CDHEN1670E.xml.badschemafile", new String[]{schemaFile});
        }
        finally {
            try {
                if (r != null) {
                    r.close();
                }
            }
            catch (IOException ioe) {
                // Ignore close failures
            }
        }         
    }
}
