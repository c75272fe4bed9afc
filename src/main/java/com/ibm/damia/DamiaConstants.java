/*
 * Shared constants for the engine: XML names in the construct namespace, XPath expressions built
 * from them, join type codes, timestamp bounds, data model labels and a data type enum. Most names
 * are built by joining CONSTRUCT_NS_PREFIX to a local name, so changing that prefix renames every
 * derived element and XPath together. FLOW_SCHEMA_VERSION_VALUE calls ProductInfo while the class
 * initializes, so that singleton must work by the time any field here is first read.
 */
package com.ibm.damia;

import com.ibm.damia.runtime.datamodel.DamiaTuple;

/**
 * This class contains all the constants that are used by the Damia Engine.
 */
public class DamiaConstants {
  /**
   * Package-private, and returns a fixed notice string with no computation.
   */
  static final String copyright()
  {
    return
    "\n\nLicensed Materials - Property of Acme Software\n" +
    "Package: com.ibm.damia\n" +
    "(C) Copyright Acme Software 2007,2008. All Rights Reserved.\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Acme Software.\n\n" ;
  }
  
  /**
   * End of stream is signalled by null, so a consumer finds it by comparing a tuple with null; a
   * null tuple cannot be told apart from end of stream.
   */
  public static final DamiaTuple DAMIA_EOS = null;
  
  // empty node set representation
  public static final String EMPTYSEQ = "EMPTY";
  public static final String EMPTYGROUP = "DAMIA:NULL";
  public static final String GLOBAL_NOT = "GLOBAL_NOT";
  
  public static final String XMLDECL = "<?xml version=\"1.0\"?>";
  public static final String CONSTRUCT_NS_PREFIX     = "mhub";
  public static final String CONSTRUCT_NS_URI        = "http://w3.ibm.com/mhub";
  public static final String FUNCTION_ELEMENTTAG     = "item";
  /**
   * Gives just the attribute name, "xmlns:" plus the prefix, for code that sets the namespace as a
   * separate name and value.
   */
  public static final String CONSTRUCT_XMLNSDECL_PREFIX     = "xmlns:" + CONSTRUCT_NS_PREFIX;
  /**
   * Gives the full declaration with the quoted URI, ready to paste into element text; it stays in
   * step with CONSTRUCT_NS_URI because it is built from that field.
   */
  public static final String CONSTRUCT_XMLNSDECL     = "xmlns:" + CONSTRUCT_NS_PREFIX + "=" + "\"" + CONSTRUCT_NS_URI + "\"";
  /**
   * Each qualified name below takes the form prefix:local, for example "mhub:v-nestxpr".
   */
  public static final String CONSTRUCT_NESTEXP       = CONSTRUCT_NS_PREFIX + ":" + "v-nestxpr";
  public static final String CONSTRUCT_GROUPEXP      = CONSTRUCT_NS_PREFIX + ":" + "v-grpxpr";
  public static final String CONSTRUCT_GROUPVAL      = CONSTRUCT_NS_PREFIX + ":" + "groupval";
  public static final String CONSTRUCT_NESTVAL       = CONSTRUCT_NS_PREFIX + ":" + "nestval";
  public static final String CONSTRUCT_NODENAME      = CONSTRUCT_NS_PREFIX + ":" + "entry";
  public static final String CONSTRUCT_PAYLOAD       = CONSTRUCT_NS_PREFIX + ":" + "v-payload";
  public static final String CONSTRUCT_INNER_PAYLOAD = CONSTRUCT_NS_PREFIX + ":" + "v-innerpay";
  public static final String CONSTRUCT_OUTER_PAYLOAD = CONSTRUCT_NS_PREFIX + ":" + "v-outerpay";
  public static final String GENERIC_GENERATED_ELEM_NAME = CONSTRUCT_NS_PREFIX + ":" + "genval";
  public static final String CONSTRUCT_ROOT          = CONSTRUCT_NS_PREFIX + ":" + "root";
  public static final String DAMIANAMESPACE          = "DamiaNamespaceDef";
  /**
   * The union selects every child node and every attribute of the context node, so the whole
   * payload is taken, not only the element children.
   */
  public static final String PAYLOAD_EXTRACT_XPATH   = "./child::node() | ./attribute::node()";
  /**
   * The leading "//" matches the placeholder element at any depth in the document.
   */
  public static final String PAYLOAD_CONSTRUCT_XPATH = "//" + CONSTRUCT_PAYLOAD;
  public static final String CONSTRUCT_INNER_PAYLOAD_XPATH = "//" + CONSTRUCT_INNER_PAYLOAD;
  public static final String CONSTRUCT_OUTER_PAYLOAD_XPATH = "//" + CONSTRUCT_OUTER_PAYLOAD;
  
  // Variables for Atom PUBLISH
  public static final String PUBLISH_FEED_ITEM = CONSTRUCT_NS_PREFIX + ":" + "v-feeditem";
  public static final String PUBLISH_FEED_ITEM_XPATH = "//" + PUBLISH_FEED_ITEM;

  // Browser User Agent
  public static final String MHUB_BROWSER_AGENT      = "MashupHub/1.0";
  
  /**
   * Marks an internal Damia error.
   */
  public static final boolean DAMIA_INTERNAL_ERR     = true;
  public static final String  URL_INPUT_PARAM_TYPE   = "URL";
  
  public static final String FLOW_SCHEMA_METADATA          = "METADATA";
  public static final String FLOW_SCHEMA_VERSION           = "FLOW-SCHEMA-VERSION";
  public static final String FLOW_SCHEMA_VERSION_VALUE     = ProductInfo.getInstance().getSchemaVersionString();
  /**
   * Expands to "<METADATA><FLOW-SCHEMA-VERSION>" + version + "</FLOW-SCHEMA-VERSION></METADATA>".
   * Its value comes from a method call rather than a compile-time constant, so it is computed when
   * the class loads and is not inlined into other classes.
   */
  public static final String FLOW_SCHEMA_VERSION_ELEMENT   = "<" + FLOW_SCHEMA_METADATA 
                                                           + ">" + "<" + FLOW_SCHEMA_VERSION 
                                                           + ">" + FLOW_SCHEMA_VERSION_VALUE 
                                                           + "</" + FLOW_SCHEMA_VERSION 
                                                           + "></" + FLOW_SCHEMA_METADATA + ">";
  public static final String FLOW_SCHEMA_DIR               = "xmlschema";
  public static final String LEFTOUTERMERGE                = "LEFTOUTER";
  /**
   * Join types.
   */
  public static final int INNER_JOIN                 = 0;
  public static final int LEFT_OUTER_JOIN            = 1;
  public static final int RIGHT_OUTER_JOIN           = 2;

  public static final long MIN_EPOCH_TIMESTAMP       = -62135769600L;
  /**
   * The same bound as MIN_EPOCH_TIMESTAMP multiplied by 1000, so it is in milliseconds where the
   * other is in seconds.
   */
  public static final long MIN_JAVA_DATE             = -62135769600000L;

  // DAMIA DATA MODEL
  public static final String DATAMODEL_ENTRY         = "entry-based";
  public static final String DATAMODEL_DOC           = "document-based";
  
  /**
   * Constants to represent Damia's data types.
   */
  public enum DamiaDataTypes {
    DAMIA_UNKNOWN_TYPE,
    DAMIA_STRING_TYPE,
    DAMIA_BOOLEAN_TYPE,
    DAMIA_DATE_TYPE,
    DAMIA_DECIMAL_TYPE,
    DAMIA_INTEGER_TYPE,
    DAMIA_FLOAT_TYPE,
    DAMIA_DOUBLE_TYPE,
    DAMIA_BINARY_TYPE,
    DAMIA_DURATION_TYPE
  };

}
