package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * What the functions of an expression see while it is evaluated against one tuple: the tuple,
 * which is also the tuple OUTPUT writes into, the bound variables, the element of the function
 * being evaluated and the execution context.
 */
public class FunctionContext {

  public ExecutionContext exeContext;

  private DamiaTuple tuple;
  private Map<String, DamiaSequence> bindxprs;
  private Element exprEle;

  public FunctionContext() {
  }

  /**
   * Sets the tuple the expression is evaluated against, the bound variables and the context.
   */
  public void setFunctionContext(DamiaTuple tuple, Map<String, DamiaSequence> bindxprs, ExecutionContext exeContext) {
    this.tuple = tuple;
    this.bindxprs = bindxprs;
    this.exeContext = exeContext;
  }

  /**
   * @return the current tuple, with the sequences OUTPUT has written into it
   */
  public DamiaTuple getTuple() {
    return tuple;
  }

  /**
   * @return the bound variables ("$name" to sequence); may be null
   */
  public Map<String, DamiaSequence> getBindXprs() {
    return bindxprs;
  }

  /**
   * Records the element of the function about to be evaluated. It is set before the function's
   * arguments are evaluated, so when the function runs it holds the last element evaluated: only
   * functions without element children (LITERAL, SEQUENCE, VARIABLE) find their own element.
   */
  public void setExprEle(Element exprEle) {
    this.exprEle = exprEle;
  }

  public Element getExprEle() {
    return exprEle;
  }

  /**
   * Drops the references kept for the last evaluation.
   */
  public void close() {
    tuple = null;
    bindxprs = null;
    exprEle = null;
  }
}
