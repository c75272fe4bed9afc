package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.FunctionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;

/**
 * custom operator for Damia <FILTER> element. Passes on the input tuples for which the XPath
 * condition is true on at least one item of the input sequence, or, when negated, on none.
 * A "$name" in the condition is the sequence of that name in the tuple, else the bound variable.
 */
public class Filter extends BaseOperator {

  private static final long serialVersionUID = 4120631754809372216L;

  private BaseOperator inop = null;
  private String invar = null;
  private String condition = null;
  private boolean negate = false;
  private transient XPath xpathObj = null;
  // the tuple whose items are being tested, seen by the condition's variables
  private transient DamiaTuple current = null;

  public void setInop(BaseOperator inop) {
    this.inop = inop;
  }

  public void setInvar(String var) {
    this.invar = var;
  }

  public void setCondition(String condition) {
    this.condition = FunctionUtils.stripslashes(condition);
  }

  public void setNegate(boolean negate) {
    this.negate = negate;
  }

  public void open() throws DamiaException {
    if (inop == null)
      throw new DamiaException("CDHEN0060E.noinpop");
    if (condition == null || condition.length() == 0)
      throw new DamiaException("CDHEN1830E.xpath.noinpxpath");
    if (invar == null)
      throw new DamiaException("CDHEN0080E.noinpseq");
    inop.bindIn(this.bindxprs);
    inop.open();
    try {
      xpathObj = new DOMXPath(condition);
      for (Entry<String, String> entry : exeContext.getNSMap().entrySet())
        xpathObj.addNamespace(entry.getKey(), entry.getValue());
    } catch (Exception e) {
      throw new DamiaException("CDHEN1840E.xpath.failed", e);
    }
    xpathObj.setVariableContext(new VariableContext() {
      public Object getVariableValue(String uri, String prefix, String name) throws UnresolvableException {
        DamiaSequence seq = current.getSequence("$" + name);
        if (seq == null && bindxprs != null)
          seq = bindxprs.get("$" + name);
        if (seq == null)
          throw new UnresolvableException("$" + name);
        try {
          return xpathValue(seq);
        } catch (DamiaException e) {
          throw new UnresolvableException(e.getMessage());
        }
      }
    });
  }

  /**
   * @return the next input tuple whose condition holds (fails, when negated), or DAMIA_EOS
   * @throws DamiaException if the condition cannot be evaluated on an item
   */
  public DamiaTuple next() throws DamiaException {
    DamiaTuple intup;
    while ((intup = inop.next()) != DamiaConstants.DAMIA_EOS) {
      DamiaSequence inseq = intup.getSequence(this.invar);
      if (inseq == null)
        throw new DamiaException("CDHEN0080E.noinpseq");
      current = intup;
      boolean holds = false;
      try {
        for (DamiaItem item : inseq) {
          if (xpathObj.booleanValueOf(item.getItemValue())) {
            holds = true;
            break;
          }
        }
      } catch (Exception e) {
        throw new DamiaException("CDHEN1840E.xpath.failed", e);
      }
      if (holds != negate)
        return intup;
    }
    return DamiaConstants.DAMIA_EOS;
  }

  /**
   * The XPath value of a sequence: its nodes as a node-set, or the string value of its first item
   * when it holds other items. An empty sequence is an empty node-set.
   */
  private static Object xpathValue(DamiaSequence seq) throws DamiaException {
    List<Object> nodes = new ArrayList<Object>();
    for (DamiaItem item : seq) {
      if (!item.isNode())
        return seq.getItem(0).getStringValue();
      nodes.add(item.getItemValue());
    }
    return nodes;
  }

  public void close() {
    if (inop != null) inop.close();
    current = null;
  }

  public void destroy() {
    if (inop != null) inop.destroy();
  }
}
