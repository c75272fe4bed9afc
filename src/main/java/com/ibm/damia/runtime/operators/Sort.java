package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaContainer;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.XPathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.NodeList;

/**
 * custom operator for Damia <SORT> element. For each input tuple, the items of the input sequence
 * ordered by the values of the key paths, run against each item, go to the output sequence.
 * A null key path stands for the item itself. Keys compare as in OrderBy.
 */
public class Sort extends BaseOperator {

  private static final long serialVersionUID = 7307843356015740938L;

  private BaseOperator inop = null;
  private String invar = null;
  private String outvar = null;
  private String[] keyPaths = new String[0];
  private boolean[] descending = new boolean[0];
  private transient XPath[] xpathObjs = null;

  public void setInop(BaseOperator inop) {
    this.inop = inop;
  }

  public void setInvar(String var) {
    this.invar = var;
  }

  public void setOutvar(String var) {
    this.outvar = var;
  }

  /**
   * @param keyPaths the XPaths of the keys, most significant first; null for the item itself
   * @param descending for each key, whether it orders descending
   */
  public void setKeys(String[] keyPaths, boolean[] descending) {
    this.keyPaths = keyPaths;
    this.descending = descending;
  }

  public void open() throws DamiaException {
    if (inop == null)
      throw new DamiaException("CDHEN0060E.noinpop");
    if (invar == null)
      throw new DamiaException("CDHEN0080E.noinpseq");
    if (outvar == null)
      throw new DamiaException("CDHEN0120E.nooutseq");
    inop.bindIn(this.bindxprs);
    inop.open();
    xpathObjs = new XPath[keyPaths.length];
    try {
      for (int k = 0; k < keyPaths.length; k++) {
        if (keyPaths[k] == null)
          continue;
        xpathObjs[k] = new DOMXPath(keyPaths[k]);
        for (Entry<String, String> entry : exeContext.getNSMap().entrySet())
          xpathObjs[k].addNamespace(entry.getKey(), entry.getValue());
      }
    } catch (Exception e) {
      throw new DamiaException("CDHEN1840E.xpath.failed", e);
    }
  }

  /**
   * @return the next input tuple with the sorted output sequence added, or DAMIA_EOS
   */
  public DamiaTuple next() throws DamiaException {
    DamiaTuple intup = inop.next();
    if (intup == DamiaConstants.DAMIA_EOS)
      return DamiaConstants.DAMIA_EOS;
    DamiaSequence inseq = intup.getSequence(this.invar);
    if (inseq == null)
      throw new DamiaException("CDHEN0080E.noinpseq");
    List<DamiaItem> items = new ArrayList<DamiaItem>();
    List<DamiaAtomic[]> keys = new ArrayList<DamiaAtomic[]>();
    for (DamiaItem item : inseq) {
      DamiaAtomic[] key = new DamiaAtomic[keyPaths.length];
      for (int k = 0; k < keyPaths.length; k++)
        key[k] = OrderBy.keyValue(keySequence(item, k), keyPaths[k]);
      items.add(item);
      keys.add(key);
    }
    DamiaSequence sequence = new DamiaSequence(this.outvar);
    for (DamiaItem item : OrderBy.order(items, keys, descending))
      sequence.addItem(item);
    intup.addSequence(sequence);
    return intup;
  }

  /**
   * The nodes the k-th key path selects from the item, or the item itself when there is no path.
   */
  private DamiaSequence keySequence(DamiaItem item, int k) throws DamiaException {
    DamiaSequence seq = new DamiaSequence("key");
    if (keyPaths[k] == null) {
      seq.addItem(item);
      return seq;
    }
    try {
      NodeList nodes = item.isContainer() ?
          ((DamiaContainer)item).runXPath(xpathObjs[k], keyPaths[k]) :
          XPathUtils.runXPathJaxen(xpathObjs[k], item.getItemValue(), keyPaths[k]);
      for (int i = 0, n = (nodes == null) ? 0 : nodes.getLength(); i < n; i++)
        seq.addItem(new DamiaItem(nodes.item(i)));
    } catch (Exception e) {
      throw new DamiaException("CDHEN1840E.xpath.failed", e);
    }
    return seq;
  }

  public void close() {
    if (inop != null) inop.close();
  }

  public void destroy() {
    if (inop != null) inop.destroy();
  }
}
