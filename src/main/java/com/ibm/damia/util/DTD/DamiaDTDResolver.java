/*
 * Resolves DTD and entity references during DOM LS parsing by looking up their system ids in a
 * fixed table of XHTML files and opening the matching resource from the class path. A parser calls
 * resolveResource, which uses the static lookup in referenceFileInputStream and wraps any stream
 * found in an LSInput built by the supplied DOMImplementationLS.
 */
package com.ibm.damia.util.DTD;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class DamiaDTDResolver implements LSResourceResolver
{
  static String copyright() { return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.damia\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; }
  
  /**
   * Creates the LSInput objects; it must not be null once a known system id arrives.
   */
  private DOMImplementationLS domImplementationLS;
  
  /**
   * Each file is listed under its full W3C URL and under its bare file name, so either form
   * matches. The XHTML 1.1 URL maps to a different file name, xhtml11-flat.dtd. Lookup is an exact
   * string match.
   */
  private static java.util.HashMap<String, String> W3cDTD;
  
  static {
    W3cDTD = new java.util.HashMap<String, String>();
    W3cDTD.put("http://www.w3.org/TR/xhtml-basic/xhtml-basic10.dtd", "xhtml-basic10-f.dtd");
    W3cDTD.put("xhtml-basic10.dtd", "xhtml-basic10-f.dtd");
    W3cDTD.put("http://www.w3.org/TR/xhtml1/DTD/xhtml-lat1.ent", "xhtml-lat1.ent");
    W3cDTD.put("xhtml-lat1.ent", "xhtml-lat1.ent");
    W3cDTD.put("http://www.w3.org/TR/xhtml1/DTD/xhtml-special.ent", "xhtml-special.ent");
    W3cDTD.put("xhtml-special.ent", "xhtml-special.ent");
    W3cDTD.put("http://www.w3.org/TR/xhtml1/DTD/xhtml-symbol.ent", "xhtml-symbol.ent");
    W3cDTD.put("xhtml-symbol.ent", "xhtml-symbol.ent");
    W3cDTD.put("http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd", "xhtml1-frameset.dtd");
    W3cDTD.put("xhtml1-frameset.dtd", "xhtml1-frameset.dtd");
    W3cDTD.put("http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd", "xhtml1-strict.dtd");
    W3cDTD.put("xhtml1-strict.dtd", "xhtml1-strict.dtd");
    W3cDTD.put("http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd", "xhtml1-transitional.dtd");
    W3cDTD.put("xhtml1-transitional.dtd", "xhtml1-transitional.dtd");    
    W3cDTD.put("http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd", "xhtml11-flat.dtd");
    W3cDTD.put("xhtml11-flat.dtd", "xhtml11-flat.dtd");    
  }
  
  public DamiaDTDResolver(DOMImplementationLS domImplementationLS) {
    this.domImplementationLS = domImplementationLS;
  }
  

  public LSInput resolveResource(String type,
                                 String namespaceURI,
                                 String pubId,
                                 String sysId,
                                 String baseURI)
  {

    LSInput src = null;

    // Only the system id is used; the type, namespace, public id and base URI are ignored.
    if (sysId != null) {

      java.io.InputStream inputStream = referenceFileInputStream(sysId);
      // A null stream, whether from an unknown id or a missing resource, leaves src null.
      if (inputStream != null) {
        src = domImplementationLS.createLSInput();
        src.setByteStream(inputStream);
      }
    }

    // Returning null lets the parser open the resource itself.
    return src;
  }
  

  // Opens the bundled local copy of a known W3C DTD or entity file; null if the system id is not known.
  public static java.io.InputStream referenceFileInputStream(String systemId) {
    String filePath = W3cDTD.get(systemId);
    if (filePath == null) {
      return null;
    }
    else {
      // The name is relative, so it resolves inside this class's package, com/ibm/damia/util/DTD;
      // a missing file gives null.
      return DamiaDTDResolver.class.getResourceAsStream(filePath);
    }
  }  
  
}
