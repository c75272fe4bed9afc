package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

/**
 * Un-nests a sequence, the inverse of Group. For each input tuple it returns one tuple per item of
 * the invar sequence: a copy of the input tuple whose outvar sequence holds that single item. An
 * input tuple with an empty invar sequence gives no tuple.
 * Without an input operator the items come from the bound variable named invar, and each output
 * tuple holds only the outvar sequence.
 */
public class Iterate extends BaseOperator {
  private static final long serialVersionUID = 2961054871374620117L;

  private BaseOperator inop = null;
  private String invar = null;
  private String outvar = null;

  // the input tuple being iterated, its invar sequence and the position of the next item
  private transient DamiaTuple intup = null;
  private transient DamiaSequence inseq = null;
  private transient int pos = 0;
  // without an input operator the bound sequence is read once after open
  private transient boolean justOpened = false;

  public void setInop(BaseOperator inop) {
    this.inop = inop;
  }

  public void setInvar(String var) {
    this.invar = var;
  }

  public void setOutvar(String var) {
    this.outvar = var;
  }

  public void open() throws DamiaException {
    if (invar == null)
      throw new DamiaException("CDHEN0080E.noinpseq");
    if (outvar == null)
      throw new DamiaException("CDHEN0120E.nooutseq");
    if (inop != null) {
      inop.bindIn(this.bindxprs);
      inop.open();
    }
    intup = null;
    inseq = null;
    pos = 0;
    justOpened = true;
  }

  public DamiaTuple next() throws DamiaException {
    while (inseq == null || pos >= inseq.numItems()) {
      if (inop != null) {
        intup = inop.next();
        if (intup == DamiaConstants.DAMIA_EOS)
          return DamiaConstants.DAMIA_EOS;
        inseq = intup.getSequence(invar);
      } else {
        if (!justOpened)
          return DamiaConstants.DAMIA_EOS;
        justOpened = false;
        intup = new DamiaTuple();
        inseq = (bindxprs == null) ? null : bindxprs.get(invar);
      }
      if (inseq == null)
        throw new DamiaException("CDHEN0080E.noinpseq");
      pos = 0;
    }

    DamiaTuple result = intup.clone();
    DamiaSequence single = new DamiaSequence(outvar);
    single.addItem(inseq.getItem(pos++));
    result.replaceSequence(single);
    return result;
  }

  public void close() {
    if (inop != null) inop.close();
    intup = null;
    inseq = null;
  }

  public void destroy() {
    if (inop != null) inop.destroy();
  }
}
