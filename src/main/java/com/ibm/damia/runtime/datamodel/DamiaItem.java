package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.Serialize;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * <code>DamiaItem</code> represents an Item in the XQuery Data Model.
 *
 * Items are of 3 types :(1) Nodes (2) Atomic Values (3) Containers
 *  An Item is an Atomic Value, if it is neither a Node nor a Container
 *
 * An Atomic Value can be of any of the following Simple Types:
 *    String, Boolean, Numeric, DateTime, Duration, Binary or UntypedAtomic
 *
 * A Node is stored as an object of type org.w3c.dom.Node, a Container
 * as a list of such nodes.
 * An atomic value is stored as the corresponding Damia datatype object
 * (DamiaString, DamiaBoolean, DamiaNumeric, DamiaDateTime, ...).
 * 
 */

public class DamiaItem  implements Serializable {

  static String copyright() {
    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }

  private static final long serialVersionUID = -2272694510654187981L;

  /**
   * The three item kinds. dataType only distinguishes types for DAMIA_ATOMIC items; node and
   * container items always carry DAMIA_UNKNOWN_TYPE.
   */
  private enum DamiaItemType
  {
    DAMIA_NODE,
    DAMIA_ATOMIC,
    DAMIA_CONTAINER,
  }

  private DamiaItemType itemType;
  private Object itemValue = null;

  /**
   * Every atomic constructor sets this. For nodes it stays null until getStringValue computes it,
   * and for containers it stays null.
   */
  private String stringValue = null;
  private DamiaItem typedValue = null;
  /**
   * Zero for atomic and container items. DOM node type constants start at 1, so zero matches no
   * Node kind in the checks below.
   */
  short nodeKind = 0;

  private DamiaConstants.DamiaDataTypes dataType;

  private Boolean effBoolValue = null;

  // Shared items for the two boolean values
  public static DamiaItem  ITEM_TRUE;
  /**
   * These instances are shared by every caller, so they must never be passed to destroy or
   * getSerializedValueAndDestroy.
   */
  public static DamiaItem  ITEM_FALSE;

  static {
    try {
        ITEM_TRUE = new DamiaItem( DamiaBoolean.TRUE );
        ITEM_FALSE = new DamiaItem( DamiaBoolean.FALSE);
    } catch (DamiaException e) {
    }
  }

  /**
   * Returns one of the shared instances rather than a new item.
   */
  public static DamiaItem getBooleanItem(boolean val) throws DamiaException {
    return (val?ITEM_TRUE:ITEM_FALSE);
  }

  public DamiaItem(DamiaString val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
    dataType = DamiaConstants.DamiaDataTypes.DAMIA_STRING_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaBoolean val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
    this.dataType = DamiaConstants.DamiaDataTypes.DAMIA_BOOLEAN_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaNumeric val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
    // The data type follows the runtime subclass, so a numeric passed here gets the same tag as
    // through its specific constructor. Any other subclass gets DAMIA_UNKNOWN_TYPE, which makes
    // isUntypedAtomic true and isNumeric false.
    if(val instanceof DamiaInteger)
    {  dataType = DamiaConstants.DamiaDataTypes.DAMIA_INTEGER_TYPE; }
    else if(val instanceof DamiaDecimal)
    {  dataType = DamiaConstants.DamiaDataTypes.DAMIA_DECIMAL_TYPE; }
    else if(val instanceof DamiaFloat)
    {  dataType = DamiaConstants.DamiaDataTypes.DAMIA_FLOAT_TYPE; }
    else if(val instanceof DamiaDouble)
    {  dataType = DamiaConstants.DamiaDataTypes.DAMIA_DOUBLE_TYPE; }
    else 
    {  dataType = DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE; }

    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaInteger val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_INTEGER_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaDecimal val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_DECIMAL_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaFloat val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_FLOAT_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaDouble val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_DOUBLE_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaDateTime val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     // Date-time values are tagged DAMIA_DATE_TYPE, which is the tag isDate tests.
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_DATE_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaDuration val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_DURATION_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaBinary val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
     dataType = DamiaConstants.DamiaDataTypes.DAMIA_BINARY_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(DamiaUntypedAtomic val) throws DamiaException {
    if (val == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_ATOMIC;
    // Untyped atomic values carry DAMIA_UNKNOWN_TYPE; isUntypedAtomic relies on this tag together
    // with DAMIA_ATOMIC.
    dataType = DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE;
    this.typedValue = null;
    stringValue = val.toString();
    itemValue = val;
  }

  public DamiaItem(Node node) throws DamiaException {
    if (node == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_NODE;
    // stringValue is left null here and is derived from the node on first request.
    nodeKind = node.getNodeType();
    dataType = DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE;
    itemValue = node;
  }

  public DamiaItem(List<Node> containerList) throws DamiaException {
    if (containerList == null)
        throw new DamiaException("CDHEN0030E.invaliditemvalue");

    itemType = DamiaItemType.DAMIA_CONTAINER;
    dataType = DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE;
    // The list is held by reference, so later changes to it by the caller show through this item.
    // nodeKind stays 0 and no string value is set.
    itemValue = containerList;
  }

  /**
   * This enquiry method can be used to test whether a <code>Damia Item</code>
   * is a <code>Node</code>.
   * 
   * @return boolean True if the itemType is Damia Node. False otherwise.
   */
  public boolean isNode() {
    if (this.itemType == DamiaItemType.DAMIA_NODE) {
      return true;
    }
    return false;
  }

  /**
   * To test a DamiaItem is a Container (Collection of DOMNodes).
   * 
   * @return boolean True if the itemType is Damia Container. False otherwise.
   */

  public boolean isContainer()
  { return (this.itemType == DamiaItemType.DAMIA_CONTAINER); }

  /**
   * To test a DamiaItem is Boolean Type.
   * 
   * @return boolean True if the itemType is Damia Boolean Type.
   * 
   **
   */

  public boolean isBoolean() {
    if ((this.itemType == DamiaItemType.DAMIA_ATOMIC)
        && (this.dataType == DamiaConstants.DamiaDataTypes.DAMIA_BOOLEAN_TYPE))
      return true;
    else
      return false;
  }

  /**
   * To test a DamiaItem is String Type.
   * 
   * @return boolean True if the itemType is Damia String Type.
   * 
   */

  public boolean isString() {
    if ((this.itemType == DamiaItemType.DAMIA_ATOMIC)
        && (this.dataType == DamiaConstants.DamiaDataTypes.DAMIA_STRING_TYPE))
      return true;
    else
      return false;
  }

  /**
   * To test a DamiaItem is UntypedAtomic Type.
   * 
   * @return boolean True if the itemType is Damia Untyped Atomic Type.
   * 
   */

  public boolean isUntypedAtomic()
  {
    if((this.itemType==DamiaItemType.DAMIA_ATOMIC) && (this.dataType==
    DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE) )
        return true;
    else
        return false;
  }

  /**
   * To test a DamiaItem is Numeric Type.
   * 
   * @return boolean True if the itemType is Damia Numeric Type.
   * 
   */

  public boolean isNumeric() {
    if ((this.itemType == DamiaItemType.DAMIA_ATOMIC)
        && ((dataType == DamiaConstants.DamiaDataTypes.DAMIA_INTEGER_TYPE)
            || (dataType == DamiaConstants.DamiaDataTypes.DAMIA_DOUBLE_TYPE)
            || (dataType == DamiaConstants.DamiaDataTypes.DAMIA_DECIMAL_TYPE)
            || (dataType == DamiaConstants.DamiaDataTypes.DAMIA_FLOAT_TYPE)))
      return true;
    else
      return false;
  }

  /**
   * To test a DamiaItem is Atomic Type.
   * 
   * @return boolean True if the itemType is Damia Atomic Type.
   * 
   */

  public boolean isAtomic() {
    // Defined by exclusion, so it does not depend on dataType; an atomic item tagged
    // DAMIA_UNKNOWN_TYPE still counts.
    return !isNode() && !isContainer();
  }

  /**
   * To test a DamiaItem is Date Type.
   * 
   * @return boolean True if the itemType is Damia DateTime Type.
   * 
   **
   */

  public boolean isDate() {
    return (this.itemType == DamiaItemType.DAMIA_ATOMIC)
        && (this.dataType == DamiaConstants.DamiaDataTypes.DAMIA_DATE_TYPE);
  }

  /**
   * Method to access the Value of the Damia Item.
   * 
   * @return  The value of the DamiaItem
   * 
   */

  public Object getItemValue() {
    return this.itemValue;
  }

  /**
   * Method to access the ItemType of the Damia Item.
   * 
   * @return An enumerated data item value.
   *
   * 
   */
  public DamiaItemType getItemType() {
    return itemType;
  }

  /**
   * Method to access the DataType of the Damia Item.
   * 
   * @return An enumerated data type which uniquely representes the 
   *         Damia runtime type. This can be used as a faster option
   *         to isXXX() methods.
   * 
   */
  public DamiaConstants.DamiaDataTypes getDataType() {
    return dataType;
  }

  /**
   *  Method to access the StringValue of the Damia Item.
   *
   *  @return The value of the DamiaItemas a String.
   *
   **/

  public String getStringValue() throws DamiaException {

    // Only node items compute lazily. Atomic items already hold their string, and containers
    // return null.
    if ((this.stringValue == null) && (this.itemValue instanceof Node)) {
        this.stringValue = computeStringValue();
    }
    return this.stringValue;
  }

  private String computeStringValue() throws DamiaException {

    // Attribute, text, CDATA, comment and processing-instruction nodes return their DOM node
    // value.
    if (isSimpleItem()) {
        return ((Node) this.itemValue).getNodeValue();
    }
    // for nodes
    if (this.nodeKind == Node.ELEMENT_NODE) {
        // For an element this is the concatenated text of all descendants; for example,
        // <a>x<b>y</b></a> gives "xy".
        return ((Node) this.itemValue).getTextContent();
    }
    else if (this.nodeKind == Node.DOCUMENT_NODE) {
        // Document nodes and every other node kind have no string value here, so they raise an
        // error instead of returning a value.
        throw new DamiaException("CDHEN0031E.invaliddoctostring");
    }
    else {
        throw new DamiaException("CDHEN0032E.invalidnodetostring");
    }
  }

  /**
   *
   * Method to access the TypedValue of the Damia Item.
   *
   *  @return The typed value of the DamiaItem as an atomic DamiaItem.
   *
   **/
  public DamiaItem getTypedValue() throws DamiaException {

  // Computed once and cached. A null string value, as from a container, becomes the empty string.
  if (this.typedValue == null) {
    String sv = getStringValue();
    if (sv == null) sv = "";
    // Comment and processing-instruction nodes get a string typed value. Every other kind becomes
    // untyped atomic, including atomic items, whose nodeKind is 0.
    if ( this.nodeKind == Node.PROCESSING_INSTRUCTION_NODE ||
         this.nodeKind == Node.COMMENT_NODE )
        this.typedValue = new DamiaItem( new DamiaString(sv) );
     else
        this.typedValue = new DamiaItem( new DamiaUntypedAtomic(sv) );
  }

  return (this.typedValue);
  }

  /**
   * After this call the item holds no value, so it must not be used again.
   */
  public String getSerializedValueAndDestroy() {
    String sValue = getSerializedValue();
    destroy();
    return sValue;
  }


  public String getSerializedValue(Serialize serializer,
        StringBuilder sb, Map<String,String> inScopePrefixes) {

    // Simple items, and calls without a serializer, return the text directly and leave sb
    // untouched.
    if ((serializer == null) || isSimpleItem())
          return getSerializedValue();

    // Complex nodes are written into sb and the empty string is returned, so callers must read sb,
    // not the return value.
    serializer.DomToXML((Node)this.itemValue, sb, inScopePrefixes);
    return "" ;
  }

  /**
   * A node's serialized form keeps its markup while its string value is only its text, so one
   * cache cannot serve both.
   */
  private String serializedValue = null;  // must be separate from stringValue

  public String getSerializedValue() {
    if (this.serializedValue != null)
        return (this.serializedValue);

    // Atomic items reuse the string value set at construction; nodes, and the nodes of a
    // container one after another, are serialized once and then cached.
    if (this.itemType == DamiaItemType.DAMIA_ATOMIC)
        this.serializedValue = this.stringValue;
    else if (this.itemType == DamiaItemType.DAMIA_CONTAINER) {
        StringBuilder sb = new StringBuilder();
        for (Node n : (List<Node>) this.itemValue)
            sb.append(DomUtils.DomToXMLString(n, true));
        this.serializedValue = sb.toString();
    }
    else
        this.serializedValue = DomUtils.DomToXMLString((Node)this.itemValue, true);

    return this.serializedValue ;
  }


  /**
   * Method to determine whether this DamiaItem is a simple item or not.
   * <br>
   * Items that are not nodes, and DOM nodes for attribute, comment,
   * character data, text and pi are considered Simple Items.
   *
   *@return true if it is a simple item, false if not.
   *
   **/

  public boolean isSimpleItem() {
    // Atomic and container items both count as simple.
    if (this.itemType != DamiaItemType.DAMIA_NODE)
        return true;

    switch (this.nodeKind) {
    case Node.ATTRIBUTE_NODE:
    case Node.COMMENT_NODE:
    case Node.CDATA_SECTION_NODE:
    case Node.TEXT_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
      return true;
    default:
      return false;
    }
  }

  /**
   * Node items return the stored node itself. Other items build a node from their string value on
   * every call, with nothing cached.
   */
  public Node getNodeFromItem() throws DamiaException {
    if (isNode()) {
        return (Node) getItemValue();
    }
    // If it is an Atomic type, recreate the Node object
    return DomUtils.makeDomNode(getStringValue());
  }

  /**
   * Free up DamiaItem memory.
   * Use with care!
   */
  protected void destroy() {
    // itemType, dataType and nodeKind are kept, so the is... methods still answer while the value
    // getters return null.
    this.itemValue = null;
    this.stringValue = null;
    this.typedValue = null;
    this.effBoolValue = null;
    this.serializedValue = null;
  }

} // end of DamiaItem class
