package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaBoolean;
import com.ibm.damia.runtime.datamodel.DamiaDateTime;
import com.ibm.damia.runtime.datamodel.DamiaDecimal;
import com.ibm.damia.runtime.datamodel.DamiaDouble;
import com.ibm.damia.runtime.datamodel.DamiaDuration;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaNumeric;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;
import com.ibm.damia.runtime.datamodel.DamiaUntypedAtomic;
import com.ibm.damia.util.FunctionUtils;

import org.w3c.dom.Node;

/**
 * Base class for expression functions. Subclasses implement the three-argument invoke. The helpers
 * read the i-th argument and use only its first item; callers that need one value reject longer
 * sequences themselves.
 */
abstract public class DamiaFunction {
  public DamiaFunction() {
    super();
  }

  /**
   * The copyright notice.
   */
  static final String copyright() {
    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }

  /**
   * Invokes the function.
   * @param context Function context information
   * @param input The sequence of parameter values
   * @return The results sequence
   * @throws DamiaException
   */
  public DamiaSequence invoke(FunctionContext context, DamiaSequence[] input) throws DamiaException {
    // Default to a generated unique name
    return invoke(context, FunctionUtils.uniqid("$s"), input);
  }

  public abstract DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException;

  /**
   * Checks the argument count against min and max, naming the registered function: a count
   * above max, or any wrong count when min equals max, is reported as requiring exactly that
   * many. Every argument must then hold at most one item, unless the name is in
   * multiItemInputSeqsOK.
   */
  protected static void checkArgs(DamiaSequence[] parms, String name, int min, int max) throws DamiaException {
    if (parms.length > max || (parms.length < min && min == max))
      throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",
        new String[]{name, String.valueOf(parms.length > max ? max : min)});
    if (parms.length < min)
      throw new DamiaException("CDHEN2066E.expression.requiresArgsMin",
        new String[]{name, String.valueOf(min)});
    if (!DamiaFuncFactory.multiItemInputSeqsOK.contains(name))
      for (int i = 0; i < parms.length; i++)
        if (parms[i].numItems() > 1)
          throw new DamiaException("CDHEN2060E.expression.atomic_input", new String[]{name});
  }

  /**
   * True when some argument is the empty sequence; the function result is then empty.
   */
  protected static boolean anyEmpty(DamiaSequence[] parms) {
    for (int i = 0; i < parms.length; i++)
      if (!parms[i].hasItems())
        return true;
    return false;
  }

  // Atomizes the i-th input sequence, or returns null if there is no such parameter
  protected DamiaSequence getAtomicSeq(DamiaSequence[] inputseq, int i) throws DamiaException {
    // An index past the end reads as an absent parameter (null), so trailing optional arguments
    // need no length checks in callers.
    if ( (inputseq == null) || (inputseq.length <= i) ) {
      return null;
    }
    return inputseq[i].atomize();
  }
  
  protected DamiaString getStringArgument(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaString result = null;
    
    // Atomize the input sequence
    DamiaSequence seq = getAtomicSeq(inputseq, i);
    
    // If a null sequence is returned then the source sequence was null
    if ( seq == null ) {
      return null;
    }

    // An empty sequence gives "" rather than null, so callers can tell an absent parameter (null)
    // from an empty value ("").
    if( seq.isEmpty() ) {
      result = new DamiaString("");
    }
    else {
      // Return the first item in the sequence as a DamiaString
      // The item must have a string data type or must be castable to a string
      // from its actual data type.
      result = DamiaString.Cast((DamiaAtomic)seq.getItem(0).getItemValue());
    }

    return result;
  }

  /**
   * Unlike the string helper, both an absent parameter and an empty sequence give null here.
   */
  protected DamiaInteger getIntegerArgument(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaInteger result = null;
    DamiaSequence seq = getAtomicSeq(inputseq, i);
    if (seq == null) {
      return result;
    }
    if (seq.hasItems()) {
      // Return the first item in the sequence as a DamiaInteger
      result = DamiaInteger.Cast((DamiaAtomic) seq.getItem(0).getItemValue());
    }
    return result;
  }


  protected DamiaDecimal getDecimalArgument(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaDecimal result = null;
    DamiaSequence seq = getAtomicSeq(inputseq, i);
    if (seq == null) {
      return result;
    }
    if (seq.hasItems()) {
      // Return the first item in the sequence as a DamiaDecimal
      result = DamiaDecimal.Cast((DamiaAtomic)seq.getItem(0).getItemValue());
    }
    return result;
  }

  /**
   * The first item is cast to a DamiaDouble whatever its numeric type.
   */
  protected DamiaDouble getNumericArgument(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaDouble result = null;
    DamiaSequence seq = getAtomicSeq(inputseq, i);
    if (seq == null) {
      return result;
    }
    if (seq.hasItems()) {
      // Return the first item in the sequence as a DamiaDouble
      result = DamiaDouble.Cast((DamiaAtomic)seq.getItem(0).getItemValue());
    }    
    return result;
  }

  /**
   * An absent parameter or an empty sequence gives null; the date functions turn that into an
   * empty result.
   */
  protected DamiaDateTime getDateTimeArg(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaSequence seq = getAtomicSeq(inputseq, i);
    if (seq != null && seq.hasItems()) {
      return DamiaDateTime.Cast((DamiaAtomic)seq.getItem(0).getItemValue());
    }
    return null;
  }

  protected DamiaDuration getDurationArg(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaSequence seq = getAtomicSeq(inputseq, i);
    if (seq != null && seq.hasItems()) {
      return DamiaDuration.Cast((DamiaAtomic)seq.getItem(0).getItemValue());
    }
    return null;
  }

  /**
   * Uses the effective boolean value, not atomization. The first item is assumed to be a
   * DamiaBoolean, and an empty result gives null.
   */
  protected DamiaBoolean getBoolArgument(DamiaSequence[] inputseq, int i) throws DamiaException {
    DamiaBoolean result = null;
    
    if ( (inputseq != null) && (inputseq.length > i) ) {
      // Get the effective boolean value
      DamiaSequence seq = inputseq[i].effectiveBooleanValue();
      
      if ( seq.hasItems() ) {
        // Return the value of the boolean object
        result = (DamiaBoolean)seq.getItem(0).getItemValue();
      }

      return result;
    }

    // No such parameter so return null
    return null;
  }
  
  /**
   * Numeric items are returned unchanged and untyped atomics are cast. Any other type throws
   * not_numeric with the item's string value.
   */
  protected DamiaNumeric getNumericItemValue(DamiaItem damiaItem) throws DamiaException {
    if (damiaItem.isNumeric()) {
      return (DamiaNumeric) damiaItem.getItemValue();
    }
    
    if (damiaItem.isUntypedAtomic()) {
      return DamiaNumeric.Cast((DamiaUntypedAtomic) damiaItem.getItemValue());
    }
    
    throw new DamiaException("CDHEN3071E.numeric.not_numeric",
                             new String[] { damiaItem.getStringValue() });

  }
      
  /**
   * Reads the raw sequence without atomizing it. A null element gives null, an empty sequence
   * gives "", otherwise the execution context serializes the first item.
   */
  protected String getSerializedValue(DamiaSequence[] inputseq, int i, ExecutionContext exeContext ) throws DamiaException {
    String result = null;
    
    if ( (inputseq != null) && (inputseq.length > i) ) {
      DamiaSequence seq = inputseq[i];
      if(seq == null) {
        return null;
      }

      if( seq.isEmpty() ) {
        result = "";
      }
      else {
        // Return the serialized value of the first item
        DamiaItem item = seq.getItem(0);
        result = exeContext.getSerializedValue(item);
      }

      return result;
    }

    // No such parameter so return null
    return null;
  }
  
  /**
   * Not atomized, because a Node is needed; itemIndex picks the item. An empty sequence gives
   * null, and a non-node item throws.
   */
  protected Node getNodeArgument(DamiaSequence[] inputseq, int i, int itemIndex)
  throws DamiaException{
    Node result = null;
    if ( (inputseq != null) && (inputseq.length > i) ) {
      //Allow empty selections to flow through
      if(inputseq[i].hasItems()) {
        //Throw an exception so the user knows what is wrong
        DamiaItem item = inputseq[i].getItem(itemIndex);
        if(!item.isNode()) {
          throw new DamiaException("CDHEN2067E.expression.requiresNodeInput", new String[]{"udffunction"});
        }
        result = item.getNodeFromItem();
      }
      return result;
    }
    // No such parameter so return null
    return null;
  }

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void close() {

  }
}
