package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.Serialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * <code>DamiaSequence</code> is a bind of a name to a collection of Damia Items.
 *  
 * This class is used to represent the results of a query or an expression 
 * or the result of combination of such results. The result of evaluation of 
 * a query or expression is a collection of items.
 * 
 **/
public class DamiaSequence implements Iterable<DamiaItem>, Serializable {

  static String copyright() {
    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }

  private static final long serialVersionUID = 5476014311089752338L;

  /**
   * Never null, because the constructor rejects null; an empty name is still accepted there.
   */
  private String sequenceName = null;

  private List<DamiaItem> itemCollection = new ArrayList<DamiaItem>();

  /**
   * This method can be used to bind a <code>key</code> (as name of Sequence) 
   * to a <code>value</code> (as the item value) to create a DamiaSequence.
   *
   *
   * @param key Specifies the name of the sequence
   * @param value A string datatype value. If value is null, then an empty 
   *        sequence (zero items) is created with the value of key.
   * @return DamiaSequence, or null if the key is null or empty
   */
  public static DamiaSequence createSequence(String key, String value)
      throws DamiaException {
    DamiaSequence seq = null;
    // A null or empty key gives null rather than an exception, so callers must check the result. A
    // null value gives an empty sequence.
    if (key != null && key.length() > 0) {
      seq = new DamiaSequence(key);
      if (value != null) {
      // The value becomes an untyped atomic item, not a string item.
      seq.addItem(new DamiaItem(new DamiaUntypedAtomic(value)));
    }
    }
    return seq;
  }

  /**
   * This method can be used to create a DamiaSequence. A unique sequence name 
   * is generated.
   * 
   * @param value
   *            A string datatype item value
   * @return DamiaSequence
   */
  public static DamiaSequence createSequence(String value) throws DamiaException {
    return createSequence (FunctionUtils.uniqid("$s"), value);
  }

  /**
   * This method binds a <code>key</code> (as name of Sequence) to a
   * datatype item value to create a DamiaSequence
   *
   * @param key
   *            Specifies the name of the sequence
   * @param damiaItem
   *            Specifies a <code>DamiaItem</code> to be name-bound. 
   * @return DamiaSequence, or null if the key is null or empty
   * 
   */
  public static DamiaSequence createSequence(String key, DamiaItem damiaItem)
      throws DamiaException {
  // Same key rule as above: a null or empty key returns null, and the item is not added.
  DamiaSequence seq = createEmptySequence(key);
  if (seq != null) {
    seq.addItem(damiaItem);
  }
    return seq;
  }

  /**
   * This method can be used to create a DamiaSequence. A unique sequence name 
   * is generated.
   * 
   * @param damiaItem
   *            Item value
   * @return DamiaSequence
   */
  public static DamiaSequence createSequence(DamiaItem damiaItem) throws DamiaException {
    return createSequence (FunctionUtils.uniqid("$s"), damiaItem);
  }

  /**
   * This method binds a <code>key</code> (as name of Sequence) to a Damia
   * datatype value to create a DamiaSequence
   *
   * @param key
   *            Specifies the name of the sequence
   * @param numericItemValue
   *            Specifies a numeric value to be name-bound. 
   * @return DamiaSequence, or null if the key is null or empty
   * 
   */
  public static DamiaSequence createSequence(String key,
      DamiaNumeric numericItemValue) throws DamiaException {
    DamiaSequence seq = createEmptySequence(key);    
    if (seq != null) {
      // Each numeric subtype goes to its own constructor, and anything that is not Integer,
      // Decimal or Float is cast to DamiaDouble. A null value fails every instanceof test and
      // reaches the DamiaDouble constructor, which throws.
      if (numericItemValue instanceof DamiaInteger)
        seq.addItem(new DamiaItem((DamiaInteger) numericItemValue));
      else if (numericItemValue instanceof DamiaDecimal)
        seq.addItem(new DamiaItem((DamiaDecimal) numericItemValue));
      else if (numericItemValue instanceof DamiaFloat)
        seq.addItem(new DamiaItem((DamiaFloat) numericItemValue));
      else
        seq.addItem(new DamiaItem((DamiaDouble) numericItemValue));
    }
    return seq;
  }

  /**
   * This method can be used to create a DamiaSequence. A unique sequence name 
   * is generated.
   * 
   * @param numericItemValue
   *            A numeric datatype item value
   * @return DamiaSequence created with a single item (type \@param). 
   * 
   */
  public static DamiaSequence createSequence(DamiaNumeric numericItemValue)
      throws DamiaException {
    return createSequence (FunctionUtils.uniqid("$s"), numericItemValue);
  }

  /**
   * This method uses a <code>key</code> (as name of Sequence) to create
   * an empty DamiaSequence.
   * 
   * @param key
   *            Specifies the name of the DamiaSequence
   * @return DamiaSequence, or null if the key is null or empty
   * 
   */
  public static DamiaSequence createEmptySequence(String key)
      throws DamiaException {
    DamiaSequence seq = null;
    if (key != null && key.length() > 0)
      seq = new DamiaSequence(key);
    return seq;
  }

  /**
   * This method can be used to create an empty DamiaSequence with a
   * generated unique name.
   * 
   * @return DamiaSequence 
   * 
   */
  public static DamiaSequence createEmptySequence()
      throws DamiaException {
    return createEmptySequence (FunctionUtils.uniqid("$s"));
  }

  /**
   * This method binds a <code>key</code> (as name of Sequence) to a one-or-more
   * string values to create a DamiaSequence of nodes.
   *
   * @param key
   *            Specifies the name of the sequence
   * @param values
   *            A string array of one or more string values.
   *            Each value is turned into a DOM node that becomes a node item.
   * @return A DamiaSequence of node items if 
   *         <code>key</code> is non-empty.
   *         null if the key is not valid.
   * 
   * 
   */
  public static DamiaSequence 
  createDamiaStringSequence(String key, String[] values)
          throws DamiaException {
    DamiaSequence seq = null;
    if (key != null && key.length() > 0) {
      seq = new DamiaSequence(key);
      // Each string is turned into a DOM node, so the items are node items, not string items.
      Node[] nodelist = DomUtils.makeDomNode(values);
      for(Node val : nodelist)
        seq.addItem(new DamiaItem(val));              
    }
    return seq;
  }

  public static DamiaSequence createDamiaStringSequence(String key,
          String value)
           throws DamiaException {
    DamiaSequence seq = null;
    // Unlike the array overload, this one does not check the key: a null key throws from the
    // constructor and an empty key is accepted. The value is stored as untyped atomic.
    seq = new DamiaSequence(key);
    seq.addItem(new DamiaItem(new DamiaUntypedAtomic(value)));
    return seq;
  }

  public DamiaSequence(String sequenceName) throws DamiaException {
    // Only null is rejected here; the factory methods turn away empty names before reaching this
    // point.
    if (sequenceName == null) {
      throw new DamiaException("CDHEN0130E.nooutseqname");
    }
    this.sequenceName = sequenceName;
  }

  /**
   * This method can be used to add a <code>DamiaItem</code> into a DamiaSequence
   * collection. The existing position of the item in the content of a xml 
   * document is not changed and the item is added to the sequence as a new item.
   * This means that the item has to be treated as a <i>copy</i> and not as a
   * <i>move</i> operation. 
   * This operation is not valid on an atomized Sequence.
   * 
   * @param  damiaItem is the <code>DamiaItem</code> to add as a new item in 
   *         the DamiaSequence.
   * @exception com.ibm.damia.DamiaException 
   * 
   */
  public void addItem(DamiaItem damiaItem) throws DamiaException {
    // Once atomize has run, its result is cached, and adding items would leave that cache stale,
    // so adding is refused instead.
    if( atomized != null )
      throw new DamiaException("CDHEN5010E.damiasequence.additemfail");
    effectiveBooleanValue = null;
    itemCollection.add(damiaItem);
  }

  /**
   *  This method removes all items from the sequence, and the cached
   *  atomize and effectiveBooleanValue results with them.
   */
  public void clear() {
    itemCollection.clear();
    atomized = null;
    effectiveBooleanValue = null;
  }
  

  /**
   * This method can be used to return the name of the DamiaSequence.
   * @return String 
   * 
   */
  public String getName() {
    return sequenceName;
  }

  /**
   * This method can be used to return a DamiaItem from a DamiaSequence 
   * collection based on a passed value of the index indicating the 
   * position of the item in the sequence.
   * 
   * @param damiaItemNum specifies the position offset of the item within 
   *                     the sequence. 
   * @return DamiaItem 
   * @exception com.ibm.damia.DamiaException 
   * 
   */
  public DamiaItem getItem(int damiaItemNum) throws DamiaException {
    // Only the upper bound is tested; a negative index surfaces as IndexOutOfBoundsException from
    // the list.
    if (damiaItemNum >= itemCollection.size()) {
      throw new DamiaException("CDHEN0170E.seqindexoutofbounds");
    }
    return itemCollection.get(damiaItemNum);
  }

  /**
   * This method can be used to return a DamiaItem from a DamiaSequence 
   * collection based on a passed value of the index indicating the 
   * position of the item in the sequence. Unlike getItem, no
   * DamiaException is thrown; the caller must pass a valid index.
   * 
   * @param damiaItemNum specifies the position offset of the item within 
   *                     the sequence. 
   * @return DamiaItem at the offset index
   * 
   */
  public DamiaItem getItemSafe(int damiaItemNum) {
      // An out-of-range index throws IndexOutOfBoundsException from the list.
      return itemCollection.get(damiaItemNum);
  }

  /**
   * This method can be used to get the number of items in a Sequence.
   * 
   * @return the number of items in the Sequence
   * 
   */
  public int numItems() {
    return itemCollection.size();
  }

  /**
   * This method can be used to check whether the Sequence has one of more
   * items in it.
   * 
   * @return whether the Sequence has one or more items or not.
   * 
   */
  public boolean hasItems() {
    return !itemCollection.isEmpty() ;
  }

  /**
   * This function can be used to serialize a DamiaSequence Collection.
   * 
   * @return The string value of the serialized sequence.
   * @exception com.ibm.damia.DamiaException
   * 
   */
  public String serialize() throws DamiaException {
    return Serialize.getSerializedDamiaSequence(itemCollection);
  }

  /**
   * This function is provided to support the sequencial operation of the 
   * evaluation operator where it needs to access the individual items in a 
   * DamiaSeqeunce.
   * 
   * @return an iterator enabling iteration through each DamiaItem.
   * 
   */
  public Iterator<DamiaItem> getIterator() {
    return itemCollection.iterator();
  }

  /**
   * This function is exposed for merging two sequences.
   * 
   * @param damiaSequence the <code>DamiaSequence</code> whose items are
   *        appended to this sequence.
   * @exception com.ibm.damia.DamiaException if this sequence is atomized, as for addItem
   * 
   */
  public void sequenceMerge(DamiaSequence damiaSequence) throws DamiaException {
    // The same DamiaItem objects are shared, not copied. Merging a sequence with itself doubles
    // its items.
    if( atomized != null )
      throw new DamiaException("CDHEN5010E.damiasequence.additemfail");
    effectiveBooleanValue = null;
    itemCollection.addAll(damiaSequence.itemCollection);
  }
     
  /**
   * The iterator method for the sequence. This gets the item iterator when the sequence
   * is in a for each loop.
   * 
   * @return an iterator enabling iteration through each DamiaItem.
   */
  public Iterator<DamiaItem> iterator () {
    return this.itemCollection.iterator();
  }
  
  /**
   * Cache for atomize; once it is set, addItem and sequenceMerge are refused until clear.
   */
  private DamiaSequence atomized = null;

  /**
   * This operation atomizes this operand. If any of the operand components 
   * are nodes, the result is constructed by replacing each node with its
   * typed value.
   */
  public DamiaSequence atomize()
     throws DamiaException 
  {
    // Built once and reused under the same name. Atomic items are shared as they are, and every
    // other item is replaced by its typed value. For example, (<a>x<b>y</b></a>, 5) atomizes to
    // (untyped "xy", integer 5).
    // The result is cached only once every item is atomized, so a failure is raised again on the
    // next call.
    if (this.atomized == null) {
    DamiaSequence result = new DamiaSequence(sequenceName);
    Iterator<DamiaItem> it = getIterator();
    DamiaItem item;
    while (it.hasNext()) {
        if ((item = it.next()).isAtomic())
          result.addItem(item);
        else if ( (item = item.getTypedValue() ) == null )
          throw new DamiaException("CDHEN1630E.xml.atomizenotype",
                          new String[] {"Attempt to atomize a node without " +
                          "a typed value."});
        else
          result.addItem(item);
    }
    this.atomized = result;
    }
    return this.atomized;
  }

  /**
   * Cache for effectiveBooleanValue. The result is a one-item sequence holding either a shared
   * boolean item or this sequence's own boolean item. It is set only when no error is raised,
   * and dropped when items are added or cleared.
   */
  private DamiaSequence effectiveBooleanValue = null;

/**
 *The effective boolean value returns the effective boolean value of this Sequence.
 *@return the result of the effective boolean value rules operation as a single boolean item
 *@exception any exception during evaluation
 */
  public DamiaSequence effectiveBooleanValue ()
  throws DamiaException
  {
    // Rules in order: an empty sequence gives false; a node in first position gives true whatever
    // follows; otherwise more than one item is an error; a single boolean is returned as is; a
    // string or untyped value is true when non-empty; a number is false when zero or NaN; any
    // other type is an error.
    if (this.effectiveBooleanValue == null) {
    DamiaSequence result = new DamiaSequence(this.sequenceName);
    if (!this.hasItems())
        result.addItem(DamiaItem.ITEM_FALSE);
    else if (this.getItem(0).isNode())
        result.addItem(DamiaItem.ITEM_TRUE);
    else if (this.numItems() > 1)
        throw new DamiaException("CDHEN0190E.typebooleanfail");
    else {
          DamiaItem item;
          if( (item=this.getItem(0)).isBoolean() )
              result.addItem(item);
          else if ( item.isString() || item.isUntypedAtomic() ) {
              // Only the length counts, so the string "false" gives true and "" gives false.
              if (item.getItemValue().toString().length() == 0)
                  result.addItem(DamiaItem.ITEM_FALSE);
              else
                  result.addItem(DamiaItem.ITEM_TRUE);
          }
          else if (item.isNumeric()) {
              Double num;
              // Every numeric type is compared as a double. 0, 0.0 and -0.0 all equal zero and
              // give false, as does NaN.
              if (((num = Double.valueOf(DamiaDouble.Cast((DamiaNumeric)item.getItemValue() ).toDouble())).doubleValue() == 0) || (num.isNaN()))
                result.addItem(DamiaItem.ITEM_FALSE);
              else
                result.addItem(DamiaItem.ITEM_TRUE);
          }
          else
              throw new DamiaException("CDHEN0190E.typebooleanfail");
  }
    this.effectiveBooleanValue = result;
  }
  return effectiveBooleanValue;
  }

  /**
   * Debug rendering; each item uses its cached serialized value.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("<seq alias=\"").append(this.sequenceName)
      .append(" numitemsize=").append(this.itemCollection.size())
      .append(" \">");
    Iterator<DamiaItem> itr = iterator();
    DamiaItem item;
    while (itr.hasNext()) {
      sb.append("\n");
      item = itr.next();
      sb.append("<item>").append(item.getSerializedValue()).append("</item>");
    }
    sb.append("</seq>");
    return sb.toString();
  }

  public boolean isEmpty()
  { return this.itemCollection.isEmpty(); }

} // end of DamiaSequence class
