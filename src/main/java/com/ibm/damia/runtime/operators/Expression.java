package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.runtime.operators.expr.DamiaFuncFactory;
import com.ibm.damia.runtime.operators.expr.DamiaFunction;
import com.ibm.damia.runtime.operators.expr.FunctionContext;
import com.ibm.damia.runtime.operators.expr.UserDefinedFunction;
import com.ibm.damia.util.DomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;

/**
 * Generic execution handler for Damia <EXPRESSION> element.
 * 
 */
public class Expression extends BaseOperator {

  static final String copyright() {
    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

  //-----------------------------------------------------------------------------
  // define version constant for serializable interface
  //-----------------------------------------------------------------------------
  private static final long serialVersionUID = -2897561083071186377L;

  // pieces needed to create in-op and out-op - constituents specified in XML
  private BaseOperator inop = null;
  private String damiaExpression = null;

  // take next from in-op if defined, otherwise an empty tuple is created once
  private transient DamiaTuple inputTuple = null;
  // first call to next when in-op is not set
  private transient boolean justOpened = false;

  // stuff to be saved across invocations of udfs
  private transient FunctionContext funcContext = null;
  private transient int functionId = 0;
  // function instances have to be kept across invocations of next in same expression instance
  private transient HashMap<String, DamiaFunction> udfInstancesMap;

  // the top-most function node list
  private transient NodeList exprsToEvaluate = null;

  private transient Map<Integer, DamiaSequence[]> funcArgHolder = null;
  private static final transient int MAX_ARGS_TO_PRE_ALLOCATE = 5;

  public void setInop(BaseOperator inop) {
    this.inop = inop;
  }

  public void setExpression(String expr) {
    this.damiaExpression = expr;
  }

  @Override
  public void close() {
    if (inop != null) inop.close();
    if(funcContext != null) funcContext.close();

    inputTuple = null;
    justOpened = false;

    if(udfInstancesMap != null) {
      Iterator<DamiaFunction> it = udfInstancesMap.values().iterator();
      while(it.hasNext()) {
        DamiaFunction func = it.next();
        func.close();
      }
      udfInstancesMap.clear();
    }
    udfInstancesMap = null;
  }

  public void destroy() {
    if (this.inop != null) inop.destroy();

    if(this.funcArgHolder != null) {
      this.funcArgHolder.clear();
      this.funcArgHolder = null;
    }
    this.exprsToEvaluate = null;
  }

  /**
   * open the EXPRESSION and its input. The set of damia expression paths to be
   * evaluated is made available in the next() method.
   * 
   * @throws DamiaException -- generic Damia runtime
   */
  @Override
  public void open() throws DamiaException {
    if (this.damiaExpression == null) {
      throw new DamiaException("CDHEN0060E.noinpop");
    }

    if (this.inop != null) {
      inop.bindIn(this.bindxprs);
      inop.open();
      // don't try to get first from input yet
    }

    getDamiaExprFunctionNodes();

    if(funcArgHolder == null) {

      funcArgHolder = new HashMap<Integer,DamiaSequence[]>(MAX_ARGS_TO_PRE_ALLOCATE);
      for (int i = 0; i <= MAX_ARGS_TO_PRE_ALLOCATE; i++) {
        DamiaSequence[] f = new DamiaSequence[i];
        funcArgHolder.put(i, f);
      }
    }

    funcContext = new FunctionContext();
    udfInstancesMap = new HashMap<String, DamiaFunction>();

    // distinguish first call on next()
    this.justOpened = true;
  }

  /**
   * evaluate each top-level damia function of the expression against the next input tuple.
   * The results of child functions are passed as arguments to their parent function.
   * 
   * @return the tuple built by the evaluated functions;
   *         or Damia_EOS if no more in-op input tuples.
   * @throws DamiaException if there are no expressions to evaluate or evaluation fails
   * 
   */
  @Override
  public DamiaTuple next() throws DamiaException {

    DamiaTuple inputTuple = null;
    if (this.inop == null) {
      if(this.justOpened) {
        //no input operator: evaluate once against an empty tuple
        this.inputTuple = new DamiaTuple();
        this.justOpened = false;
      } else {
        //none available, and no more
        return DamiaConstants.DAMIA_EOS;
      }

    } else if ((inputTuple = inop.next()) == DamiaConstants.DAMIA_EOS) {
      return DamiaConstants.DAMIA_EOS;
    } else {
      //assure both this.inputTuple and inputTuple point to the same for consistency
      this.inputTuple = inputTuple;
    }

    funcContext.setFunctionContext(this.inputTuple, this.bindxprs, exeContext);
    this.functionId = 0;

    int sz = exprsToEvaluate.getLength();
    //  evaluate the listed damia functions in sequence
    if(sz == 0){
      throw new DamiaException("CDHEN2030E.expression.nodamiaexpr");
    }

    for (int i = 0; i < sz; i++) {
      Node node = exprsToEvaluate.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      this.evaluateExpression(node);
    }
    return funcContext.getTuple();
  }

  /**
   * parse the expression once and keep the children of its EXPR element.
   */
  private void getDamiaExprFunctionNodes() throws DamiaException {
    if(this.exprsToEvaluate != null) {
      return; // already done
    }
    try {

      Document doc = DomUtils.stringToDom(this.damiaExpression);
      NodeList nl = doc.getElementsByTagName("EXPR");
      if (nl.getLength() == 0) {
        throw new DamiaException("CDHEN2030E.expression.nodamiaexpr");
      }

      //expect only one top-level expr element with damia functionality
      this.exprsToEvaluate = nl.item(0).getChildNodes();

    } catch (LSException e) {
      throw new DamiaException("CDHEN2020E.expression.parseerror", e);
    }
  }

  /**
   * evaluate the function of the given node, its element children first as arguments.
   */
  private DamiaSequence evaluateExpression(Node node) throws DamiaException {
    String funcName = node.getNodeName();
    DamiaFunction func = DamiaFuncFactory.getFunctionByName(funcName);

    if(funcName.equals("UDF")) {
      this.functionId++;
      String udfName = ((Element)node).getAttribute("udfname");
      String fnKey = udfName + "-" + this.functionId;

      //there could be multiple instances of the same function in a damia expression.
      //associate a unique id. the functionId field value is always changing.
      func = this.udfInstancesMap.get(fnKey);
      if (func == null) {
        String pkgName =  ((Element)node).getAttribute("pkgname");
        func = DamiaFuncFactory.getUserDefinedFunction(udfName, pkgName);
        ((UserDefinedFunction)func).init(funcContext);
        this.udfInstancesMap.put(fnKey, func);
      }
    }

    if(func == null) {
      throw new DamiaException("CDHEN2040E.expression.unsupported_function", new String[]{funcName});
    }
    ArrayList<DamiaSequence> arguments = new ArrayList<DamiaSequence>();

    funcContext.setExprEle((Element)node);
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node childNode = nodeList.item(i);
      if (childNode.getNodeType() != Node.ELEMENT_NODE)
        continue;
      arguments.add(evaluateExpression(childNode));
    }

    int numArgs = arguments.size();
    DamiaSequence[] argArr;
    if(numArgs > this.MAX_ARGS_TO_PRE_ALLOCATE){
      //exceptional, not much we can do about this
      argArr = new DamiaSequence[numArgs];
    } else {
      //arrays saved for index:0 - MAX_ARGS_TO_PRE_ALLOCATE
      argArr = this.funcArgHolder.get(numArgs);
    }
    return func.invoke(funcContext, arguments.toArray(argArr));
  }
}
