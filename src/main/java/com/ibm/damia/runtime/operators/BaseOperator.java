package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class of the runtime operators. An operator is bound (bindIn), opened, read tuple by tuple
 * with next() until it returns DamiaConstants.DAMIA_EOS, and closed; destroy releases it and its
 * inputs. close() may be called on an operator whose open() failed or never ran.
 */
public abstract class BaseOperator implements Serializable {

  private static final long serialVersionUID = -1367398270431542870L;

  /** Bind variable references: '$' and a name */
  private static final Pattern BIND_VAR = Pattern.compile("\\$[a-zA-Z_\\x7f-\\xff][a-zA-Z0-9_\\x7f-\\xff]*");

  /** The bound variables, "$name" mapped to its sequence */
  protected transient Map<String, DamiaSequence> bindxprs;

  /** The bind variables this operator's text refers to, or null if it refers to none */
  protected String[] bvars;

  protected ExecutionContext exeContext;

  public void setContext(ExecutionContext exeContext) {
    this.exeContext = exeContext;
  }

  /**
   * Keeps the bound variables for open(), which passes them on to the input operators.
   * Inputs must be bound before open().
   */
  public void bindIn(Map<String, DamiaSequence> bindInParams) throws DamiaException {
    this.bindxprs = bindInParams;
  }

  /**
   * Sets bvars to the distinct bind variables ("$name") found in text, or to null if there are
   * none.
   */
  protected void searchVars(String text) {
    Set<String> vars = new LinkedHashSet<String>();
    if (text != null) {
      Matcher m = BIND_VAR.matcher(text);
      while (m.find())
        vars.add(m.group());
    }
    bvars = vars.isEmpty() ? null : vars.toArray(new String[vars.size()]);
  }

  public abstract void open() throws DamiaException;

  /**
   * @return the next tuple, or DamiaConstants.DAMIA_EOS at the end
   */
  public abstract DamiaTuple next() throws DamiaException;

  public abstract void close();

  public abstract void destroy();
}
