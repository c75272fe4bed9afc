/*
 * Groups the input operator's tuples by the values of the group sequences and gathers the nest
 * sequences of each group. open reads the input to its end, builds a string key for each tuple,
 * keeps one result tuple per key in a map and merges every nest sequence into it. next then hands
 * out those stored tuples one per call, ending with DAMIA_EOS. Tuples come out in HashMap key
 * order, not input order. open must run before next, since next reads the map and the iterator
 * that open creates.
 */
package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.DamiaInternalError;
import com.ibm.damia.ProductInfo;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Group extends BaseOperator {
  static final private long serialVersionUID = -8712746499094976359L;
  static final String copyright() {
    return 
    "\n\nLicensed Materials - Property of Sample Vendor\n"+
    "Package: com.ibm.damia\n"+
    "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"+
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
  }

  /**
   * Source of tuples; this operator binds, opens, reads and later closes it.
   */
  private BaseOperator inop = null;

  /**
   * Names of sequences whose values form the group key; each may hold at most one item per tuple.
   */
  private String[] groupSeqs = new String[0];
  /**
   * Names of sequences whose items are collected across all tuples of a group.
   */
  private String[] nestSeqs = new String[0];

  /**
   * Built in open and keyed by the encoded group key; each value is the tuple that next returns
   * for that group.
   */
  private transient HashMap<String,DamiaTuple> groups = null;
  private transient Set<String> groupKeys = null;
  private transient Iterator<String> groupKeysIt = null;
  /**
   * Lets next tell its first call after open from later calls, for the emptyOnEmpty case.
   */
  private transient boolean justOpened = true;

  /**
   * When set, empty input yields one tuple of empty sequences instead of no tuples.
   */
  private boolean emptyOnEmpty = false;

  public void setInop (BaseOperator inop) {
    this.inop = inop;
  }

  public void setGroupSeqs (String[] groupSeq) {
    this.groupSeqs = groupSeq;
  }

  public void setNestSeqs  (String[] nestSeq) {
    this.nestSeqs = nestSeq;
  }

  public void setEmptyOnEmpty(boolean eoe) {
    this.emptyOnEmpty = eoe;
  }

  /**
   * Maps a group sequence name to the text shown in the too-many-items error in place of the bare
   * name.
   */
  private HashMap<String,String> groupSeqXpathMap = new HashMap<String, String>();
  public void setGroupSeqXpathMap (HashMap<String,String> map) {
    this.groupSeqXpathMap = map;
  }

  public void open () throws DamiaException {
    DamiaTuple intup = null;

    justOpened = true;

    if (inop == null) {
      throw new DamiaException("CDHEN0060E.noinpop");
    }

    if (groupSeqs == null || nestSeqs == null) {
      throw new DamiaException("CDHEN1120E.group.groupnestseqsnull");
    }
    else if (groupSeqs.length == 0 &&
        nestSeqs.length == 0) {
      throw new DamiaException("CDHEN1130E.group.emptygroupnestseqs");
    }

    // Bind parameters are passed on before the input is opened.
    inop.bindIn(bindxprs);

    groups = new HashMap<String,DamiaTuple>();

    inop.open();

    intup = DamiaConstants.DAMIA_EOS;

    // From schema 2.0 on, keys use each item's string value; older schemas use the serialized form
    // of non-simple items.
    boolean useTypedValue = exeContext.schemaVersionIsAtLeast(ProductInfo.SCHEMA_VERSION_2_0); 

    while ((intup = inop.next()) != DamiaConstants.DAMIA_EOS) {
      String groupKey = new String("");

      // Compute the group key for this tuple; each value is followed by its
      // length so that differently written values give different keys.
      for (int i = 0; i < groupSeqs.length; i++) {
        String inSeqName = groupSeqs[i];
        DamiaSequence inSeq = intup.getSequence(inSeqName);
        try {
          // More than one item is rejected because the key holds a single value per group
          // sequence; a NullPointerException here is rethrown as an internal error.
          if (inSeq.numItems() > 1) {
            if (groupSeqXpathMap.containsKey(inSeqName)) {
              throw new DamiaException ("CDHEN1110E.group.toomanyitems",
                  new String[]{groupSeqXpathMap.get(inSeqName)});
            } else {
              throw new DamiaException ("CDHEN1110E.group.toomanyitems",
                  new String[]{inSeqName});
            }
          }
        } catch (NullPointerException npe) {
          throw new DamiaInternalError(npe);
        }

        String inSeqVal;

        if (inSeq.numItems() == 0) {
          // An empty sequence gets a fixed marker, which the concatenation below follows with its
          // length, 10.
          inSeqVal = "DAMIA:NULL";
        } else {
          DamiaItem item = inSeq.getItem(0);
          inSeqVal = (! useTypedValue && ! item.isSimpleItem()) ? 
              (exeContext.getSerializedValue(item)) : 
                (item.getStringValue());          
        }
        // Example: values "ab" and "c" give "ab2c1", while "a" and "bc" give "a1bc2", so the two
        // tuples land in separate groups.
        groupKey = groupKey.concat(inSeqVal + inSeqVal.length());
      }

      // Only the first tuple of a group supplies the group sequences; later tuples with the same
      // key add only to the nest sequences.
      if (! groups.containsKey(groupKey)) {
        // Start a new group by creating a tuple of the group by sequences and saving it
        DamiaTuple groupTuple = new DamiaTuple();

        for (int i = 0; i < groupSeqs.length; i++) {
          String groupSeqName = groupSeqs[i];
          DamiaSequence groupSeq = new DamiaSequence(groupSeqName);

          groupSeq.sequenceMerge(intup.getSequence(groupSeqName));
          groupTuple.addSequence(groupSeq);
        }

        groups.put(groupKey,groupTuple);
      }

      // Append this tuple to the appropriate group
      for (int i = 0; i < nestSeqs.length; i++) {
        String inSeqName = nestSeqs[i];
        DamiaSequence inSeq = intup.getSequence(inSeqName);

        DamiaTuple groupTuple = groups.get(groupKey);

        // The first tuple of a group creates the nest sequence, and later tuples merge their items
        // onto it.
        if (groupTuple.hasSequence(inSeqName)) {
          DamiaSequence nestSeq = groupTuple.getSequence(inSeqName);
          nestSeq.sequenceMerge(inSeq);
        } else {
          DamiaSequence nestSeq = new DamiaSequence(inSeqName);
          try {
            nestSeq.sequenceMerge(inSeq);
          } catch (NullPointerException npe) {
            throw new DamiaInternalError(npe);
          }
          groupTuple.addSequence(nestSeq);
        }
      }
    }

    // Iterator over the finished keys; next advances it by one group per call.
    groupKeys = groups.keySet();
    groupKeysIt = groupKeys.iterator();
  }

  @SuppressWarnings("null") 
  public DamiaTuple next () throws DamiaException {
    String inSeqName = null;
    DamiaTuple result = null;
    String nextGroupKey = null;

    // Only the first call after open can take this path; the following call finds the iterator
    // empty and returns DAMIA_EOS.
    if (justOpened && groups.isEmpty() && emptyOnEmpty) {
      // No input and emptyOnEmpty is set: return one tuple with empty
      // group and nest sequences.
      result = new DamiaTuple();
      for (int i = 0; i < groupSeqs.length; i++) {
        inSeqName = groupSeqs[i];
        result.addSequence(new DamiaSequence(inSeqName));
      }
      for (int i = 0; i < nestSeqs.length; i++) {
        inSeqName = nestSeqs[i];
        result.addSequence(new DamiaSequence(inSeqName));
      }

      justOpened = false;      
      return result;
    }

    // Returns the tuple stored in the map for that key, which holds the merged sequences.
    if (groupKeysIt.hasNext()) {
      nextGroupKey = groupKeysIt.next();
      result = groups.get(nextGroupKey);
    } else {
      result = DamiaConstants.DAMIA_EOS;
    }

    justOpened = false;
    return result;
  }

  /**
   * Closes the input and empties the groups; a later open rebuilds them from the input.
   */
  public void close () {
    inop.close();
    if (groups != null) {
      groups.clear();
    }
    if (groupKeys != null) {
      groupKeys.clear();
    }
  }

  public void destroy () {
    if (inop != null) {
      inop.destroy();
    }
  }
}
