package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaDateTime;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaNumeric;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.runtime.datamodel.DamiaUntypedAtomic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * custom operator for Damia <ORDERBY> element. Reads all input tuples in open() and returns them
 * ordered by the values of the key sequences, each ascending or descending.
 */
public class OrderBy extends BaseOperator {

  private static final long serialVersionUID = -2203174718624465094L;

  private BaseOperator inop = null;
  private String[] keySeqs = new String[0];
  private boolean[] descending = new boolean[0];

  private transient List<DamiaTuple> tuples = null;
  private transient int pos = 0;

  public void setInop(BaseOperator inop) {
    this.inop = inop;
  }

  /**
   * @param keySeqs the names of the key sequences, most significant first
   * @param descending for each key, whether it orders descending
   */
  public void setKeys(String[] keySeqs, boolean[] descending) {
    this.keySeqs = keySeqs;
    this.descending = descending;
  }

  public void open() throws DamiaException {
    if (inop == null)
      throw new DamiaException("CDHEN0060E.noinpop");
    inop.bindIn(this.bindxprs);
    inop.open();
    List<DamiaTuple> rows = new ArrayList<DamiaTuple>();
    List<DamiaAtomic[]> keys = new ArrayList<DamiaAtomic[]>();
    DamiaTuple intup;
    while ((intup = inop.next()) != DamiaConstants.DAMIA_EOS) {
      DamiaAtomic[] key = new DamiaAtomic[keySeqs.length];
      for (int k = 0; k < keySeqs.length; k++) {
        DamiaSequence seq = intup.getSequence(keySeqs[k]);
        if (seq == null)
          throw new DamiaException("CDHEN0080E.noinpseq");
        key[k] = keyValue(seq, keySeqs[k]);
      }
      rows.add(intup);
      keys.add(key);
    }
    tuples = order(rows, keys, descending);
    pos = 0;
  }

  public DamiaTuple next() throws DamiaException {
    if (tuples == null || pos >= tuples.size())
      return DamiaConstants.DAMIA_EOS;
    return tuples.get(pos++);
  }

  public void close() {
    if (inop != null) inop.close();
    tuples = null;
  }

  public void destroy() {
    if (inop != null) inop.destroy();
  }

  /**
   * The atomized value of a key: null for an empty sequence.
   * @param key the key named in the error
   * @throws DamiaException CDHEN5020E.sort.fail if the key has more than one item
   */
  static DamiaAtomic keyValue(DamiaSequence seq, String key) throws DamiaException {
    if (seq.numItems() > 1)
      throw new DamiaException("CDHEN5020E.sort.fail", new String[]{key});
    if (seq.numItems() == 0)
      return null;
    DamiaItem item = seq.getItem(0);
    return (DamiaAtomic)(item.isAtomic() ? item : item.getTypedValue()).getItemValue();
  }

  /**
   * Orders rows by their keys, keys.get(r)[k] being the k-th key of row r (null when empty). A key
   * whose values are all numbers, or untyped text of numbers, compares as numbers; else one whose
   * values are all dates, or untyped text of dates, compares as dates; else each value compares
   * by its own type. An empty key comes before any value; rows with equal keys keep their order.
   * @return the rows in order
   * @throws DamiaException CDHEN5020E.sort.fail if two values of a key cannot be compared
   */
  static <T> List<T> order(List<T> rows, final List<DamiaAtomic[]> keys, final boolean[] descending)
    throws DamiaException {
    for (int k = 0; k < descending.length; k++) {
      if (!castKey(keys, k, true))
        castKey(keys, k, false);
    }
    List<Integer> idx = new ArrayList<Integer>();
    for (int r = 0; r < rows.size(); r++)
      idx.add(r);
    try {
      Collections.sort(idx, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          for (int k = 0; k < descending.length; k++) {
            DamiaAtomic va = keys.get(a)[k];
            DamiaAtomic vb = keys.get(b)[k];
            int c;
            try {
              c = (va == null) ? ((vb == null) ? 0 : -1) : ((vb == null) ? 1 : va.compareTo(vb));
            } catch (DamiaException e) {
              throw new IllegalStateException(e);
            }
            if (c != 0)
              return descending[k] ? -c : c;
          }
          return 0;
        }
      });
    } catch (IllegalStateException e) {
      throw new DamiaException("CDHEN5020E.sort.fail", e.getCause());
    }
    List<T> sorted = new ArrayList<T>(rows.size());
    for (Integer r : idx)
      sorted.add(rows.get(r));
    return sorted;
  }

  /**
   * Casts the k-th key of every row to a number (toNumber) or a date when each one is of that
   * type or untyped text that casts to it; otherwise leaves the keys as they are.
   * @return whether the keys were cast
   */
  private static boolean castKey(List<DamiaAtomic[]> keys, int k, boolean toNumber) {
    DamiaAtomic[] cast = new DamiaAtomic[keys.size()];
    try {
      for (int r = 0; r < cast.length; r++) {
        DamiaAtomic v = keys.get(r)[k];
        if (v instanceof DamiaUntypedAtomic)
          v = toNumber ? DamiaNumeric.Cast((DamiaUntypedAtomic)v) : DamiaDateTime.Cast(v);
        else if (v != null && !(toNumber ? (v instanceof DamiaNumeric) : (v instanceof DamiaDateTime)))
          return false;
        cast[r] = v;
      }
    } catch (DamiaException e) {
      return false;
    }
    for (int r = 0; r < cast.length; r++)
      keys.get(r)[k] = cast[r];
    return true;
  }
}
