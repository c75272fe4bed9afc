package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

/**
 * custom operator for Damia <UNION> and <UNION-MULTIOP> elements. Returns the tuples of each
 * input operator in turn, all of the first input's before those of the second, and so on.
 */
public class Union extends BaseOperator {

  private static final long serialVersionUID = 5598730145931870227L;

  private BaseOperator[] inops = null;
  // the input operator being read
  private transient int current = 0;

  public void setInops(BaseOperator[] inops) {
    this.inops = inops;
  }

  public void open() throws DamiaException {
    if (inops == null || inops.length == 0)
      throw new DamiaException("CDHEN0060E.noinpop");
    // each input is opened when its turn comes, so inputs sharing an operator each read it whole
    current = 0;
    inops[0].bindIn(this.bindxprs);
    inops[0].open();
  }

  public DamiaTuple next() throws DamiaException {
    while (current < inops.length) {
      DamiaTuple tuple = inops[current].next();
      if (tuple != DamiaConstants.DAMIA_EOS)
        return tuple;
      if (++current < inops.length) {
        inops[current - 1].close();
        inops[current].bindIn(this.bindxprs);
        inops[current].open();
      }
    }
    return DamiaConstants.DAMIA_EOS;
  }

  public void close() {
    if (inops != null)
      for (BaseOperator inop : inops)
        inop.close();
  }

  public void destroy() {
    if (inops != null)
      for (BaseOperator inop : inops)
        inop.destroy();
  }
}
