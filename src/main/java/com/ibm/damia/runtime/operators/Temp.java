/*
 * Caches the input operator's tuples so they can be read again without rerunning the input. The
 * first open, or the first open after a changed bindIn, reads the input into tupleArray and closes
 * it. Later opens only rewind the cursor, and next returns the cached tuples in input order, then
 * DAMIA_EOS. bindIn keeps the cache when the new parameters match the stored ones by name, item
 * count and item string values; otherwise it stores them and forces a reload. The serialize
 * methods load the cache if needed and preview it.
 */
package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.Serialize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Temp extends BaseOperator {
  static final private long serialVersionUID = -8676747014045987643L;
  static final String copyright() {
    return 
    "\n\nLicensed Materials - Property of Sample Vendor\n"+
    "Package: com.ibm.damia\n"+
    "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"+
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
  }

  private BaseOperator inop;
  /**
   * Cached tuples in input order; null until the first open, which next requires.
   */
  private transient ArrayList<DamiaTuple> tupleArray;
  /**
   * True when the next open must rebuild the cache from the input.
   */
  private transient boolean firstTime = true;
  /**
   * Index of the next cached tuple to return.
   */
  private transient int currTuple;
  private Map<String,DamiaSequence> bindInParams;

  public void setInop (BaseOperator inop) {
    this.inop = inop;
  }

  @Override
  public void bindIn(Map<String, DamiaSequence> bindInParams) throws DamiaException {
    if(bindInParams == null) {
      return;
    }
    // A first bind, or a parameter set of a different size, always counts as changed.
    if( (this.bindInParams != null) && (this.bindInParams.size() == bindInParams.size()) ) {
      boolean issame = true;

      for( Iterator<Map.Entry<String, DamiaSequence>> itr  =  bindInParams.entrySet( ).iterator( ) ; itr.hasNext( ) ; )
      {  
        Map.Entry<String, DamiaSequence> bindEntry  =  itr.next( );
        String name  =  bindEntry.getKey( );
        DamiaSequence bindseq  =  bindEntry.getValue( );

        DamiaSequence oldseq = this.bindInParams.get(name);
        // A name missing from the old set, a different item count or any differing string value
        // marks the parameters as changed.
        if(oldseq == null) {
          issame = false;
          break;
        }
        if(oldseq.numItems() != bindseq.numItems()) {
          issame = false;
          break;
        }
        //check values
        int nItems = bindseq.numItems();
        for(int i = 0; i < nItems; i++) {
          DamiaItem item1 = bindseq.getItem(i);
          DamiaItem item2 = oldseq.getItem(i);
          String val1 = item1.getStringValue();
          String val2 = item2.getStringValue();
          if(val1.equals(val2) == false) {
            issame = false;
            break;
          }
        }
      }
      // Matching parameters leave the cache valid, so the input is not read again.
      if(issame) {
        return;
      }
    }

    this.bindInParams = bindInParams;
    firstTime = true;
  }

  public void close () {
    // Only rewinds the cursor; the cache is kept so that a reopen can replay it.
    currTuple = 0;
  }

  public void destroy() {
    if(inop != null) {
      inop.destroy();
    }
  }

  public DamiaTuple next () throws DamiaException {
    DamiaTuple tuple = DamiaConstants.DAMIA_EOS;
    if (currTuple < tupleArray.size()) {
      tuple = tupleArray.get(currTuple);
      currTuple++;
    }
    return tuple;
  }

  public void open () throws DamiaException {
    if (firstTime) {
      if (inop == null) {
        throw new DamiaException("CDHEN0060E.noinpop");
      }
      if (tupleArray != null) {
        tupleArray = null;
      }
      tupleArray = new ArrayList<DamiaTuple>();
      currTuple = 0;
      // The stored parameters go to the input before it is opened, so the cache reflects them.
      inop.bindIn(bindInParams);
      try {
        DamiaTuple intup;
        inop.open();
        while ((intup = inop.next()) != DamiaConstants.DAMIA_EOS) {
          DamiaTuple copyTuple = null;
          // The sequences of each input tuple are gathered into a new tuple for the cache.
          for (DamiaSequence seq:intup) {
            if (copyTuple == null) {
              copyTuple = new DamiaTuple(seq);
            } else {
              copyTuple.addSequence(seq);
            }
          }
          tupleArray.add(copyTuple);
        }
      } finally {
        // The input is closed even when reading fails; firstTime then stays true, so the next open
        // retries the load.
        inop.close();
      } 
      firstTime = false;
    } else {
      // The cache is already valid, so replay starts from the first tuple.
      currTuple = 0;
    }
  }

  /**
   * Loads the cache if it is not yet built, then passes the cached tuples, with inseq and
   * numEntries, to Serialize for a preview.
   */
  public String serialize(String[] inseq, int numEntries) throws DamiaException {
    if(firstTime) {
      open();
    }
    return Serialize.getSerializedPreview(inseq, numEntries, tupleArray);
  }

  public String feedSerialize(String[] inseq, int numEntries, Map<String, String> nsDecls) 
  throws DamiaException {
    if(firstTime) {
      open();
    }
    return Serialize.getFeedSerializedPreview(inseq, numEntries, tupleArray, nsDecls);
  }
}
