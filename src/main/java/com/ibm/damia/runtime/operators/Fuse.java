package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class Fuse extends BaseOperator {

  static final String copyright() {
    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

  //-----------------------------------------------------------------------------
  // define version constant for serializable interface
  //-----------------------------------------------------------------------------
  private static final long serialVersionUID = 3108783737854234299L;

  //-----------------------------------------------------------------------------
  // instance variables
  //-----------------------------------------------------------------------------
  private BaseOperator outerInOp = null; // left side of join
  private BaseOperator innerInOp = null; // right side of join
  private transient DamiaTuple currentOuter = null;
  private HashMap<String, String> bindvars = null;

  private transient HashMap<String, DamiaSequence> ibindxprs = null;

  private transient boolean innerOpened = false;
  private transient boolean currentOuterMatched = false;
  private transient boolean sawAtLeastOneOuter = false;


  private Set<String> outputSequenceVarsForInner = null;
  private Set<String> outputSequenceVarsForOuter = null;
  //Inner Tuple that has elements set to null.
  private transient DamiaTuple innerTuple = null;
  //Outer Tuple that has elements set to null.
  private transient DamiaTuple outerTuple = null;

  //join type: 1 = outer, 2 = full, 0 (default) = inner
  private int joinType = DamiaConstants.INNER_JOIN;
  // abort threshold. defaults to zero
  private int abortThreshold = 0;
  // current abort count
  private transient int importFailures = 0;

  /**
   * the sequences of the empty inner tuple added to unmatched outer tuples in an outer join
   * @param seqNames
   */
  public void setOutputSequenceVarsForInner(Set<String> seqNames) {
    this.outputSequenceVarsForInner = seqNames;
  }

  /**
   * the sequences of the empty outer tuple used in a full join
   * @param seqNames
   */
  public void setOutputSequenceVarsForOuter(Set<String> seqNames) {
    this.outputSequenceVarsForOuter = seqNames;
  }

  /**
   * join type
   * @param joinType value 0x0000 | 0x0001 (outer) | 0x0002 (full)
   */
  public void setJoinType(int joinType) {
    this.joinType = joinType;
  }

  /**
   * how many failed inner opens before an abort 0=continue for always
   * @param abortThreshold
   */
  public void setAbortThreshold(int abortThreshold) {
    this.abortThreshold = abortThreshold;
  }

  public void setInOps(BaseOperator outerInOp, BaseOperator innerInOp) {
    this.outerInOp = outerInOp;
    this.innerInOp = innerInOp;
  }

  public void setBindVars(HashMap<String, String> bindvars) {
    this.bindvars = bindvars;
  }

  private void extractBindXprs() throws DamiaException {
    // stick the bind variables from this operator in with the rest
    if (this.bindvars != null) {
      this.ibindxprs = new HashMap<String,DamiaSequence>();
      if (this.bindxprs != null) {
        this.ibindxprs.putAll(this.bindxprs);
      }

      Iterator<Entry<String,String>> itr = this.bindvars.entrySet().iterator();
      while(itr.hasNext()) {
        Entry<String, String> bindEntry = itr.next();

        // get the set of variable definitions
        String varName = bindEntry.getKey();
        String seqName = bindEntry.getValue();

        //insure current outer tuple has the named sequence
        if (this.currentOuter.hasSequence(seqName) == false)
          throw new DamiaException("CDHEN0080E.noinpseq");

        //bind the XPATH expression <--> sequence
        DamiaSequence seq = this.currentOuter.getSequence(seqName);
        this.ibindxprs.put(varName, seq);
      }
    } else {
      if (this.bindxprs != null) {
        this.ibindxprs = new HashMap<String,DamiaSequence>();
        this.ibindxprs.putAll(this.bindxprs);
      }
    }
  }

  /**
   * Open the fuse op.
   * @throws DamiaException
   */
  public void open() throws DamiaException {

    if (this.outerInOp == null)
      throw new DamiaException("CDHEN0060E.noinpop");

    this.outerInOp.bindIn(this.bindxprs);
    this.outerInOp.open();
    // get current outer, inner not opened until have bind values
    this.currentOuter = outerInOp.next();
    if(this.joinType == DamiaConstants.LEFT_OUTER_JOIN){
      //initialize inner Tuple
      this.innerTuple= new DamiaTuple(this.outputSequenceVarsForInner);//since some of them were null values
    }
    if(this.joinType == DamiaConstants.RIGHT_OUTER_JOIN){
      //initialize outer Tuple
      this.outerTuple= new DamiaTuple(this.outputSequenceVarsForOuter);//since some of them were null values
    }
    this.sawAtLeastOneOuter = false;
    this.currentOuterMatched = false;
    // an abort leaves the inner marked open, and failures count per run
    this.innerOpened = false;
    this.importFailures = 0;
  }

  /**
   * call next on the outer operator until one outer tuple is matched with one inner tuple.
   * The inner operator is reopened with the bind values of each outer tuple.
   *
   */
  public DamiaTuple next() throws DamiaException {
    boolean fuse = false;
    DamiaTuple nextInner = DamiaConstants.DAMIA_EOS;
    DamiaTuple result = DamiaConstants.DAMIA_EOS;

    while(fuse == false) {
      if (this.currentOuter == DamiaConstants.DAMIA_EOS) {

        // a full join without any outer tuple still uses the empty outer tuple once
        if((!sawAtLeastOneOuter) && (this.joinType == DamiaConstants.RIGHT_OUTER_JOIN)){
          this.currentOuter = this.outerTuple.clone();//since some of them were null values
        } else {
          this.innerInOp.close();
          //end of the world
          return DamiaConstants.DAMIA_EOS;
        }
      } else if( (this.abortThreshold > 0)
        && (this.importFailures >= this.abortThreshold)) {
        DamiaException de = new DamiaException("CDHEN5070I.fuse.abort",
          new String[] { Integer.toString(
            exeContext.getNonFatalImportCount()) } );
        exeContext.addNonFatalError(de);
        this.innerInOp.close();
        return DamiaConstants.DAMIA_EOS;
      }

      sawAtLeastOneOuter = true;
      if (innerOpened == false) {
        //extract the next set of bindings
        extractBindXprs();
        if (this.innerInOp == null)
          throw new DamiaException("CDHEN0060E.noinpop");

        //set up bindings
        this.innerInOp.bindIn(ibindxprs);

        int before = abortThreshold > 0 ? exeContext.getNonFatalImportCount() : 0;

        this.innerInOp.open();

        if(abortThreshold > 0 && exeContext.getNonFatalImportCount() > before) {
          this.importFailures++;
        }
        innerOpened = true;
      }

      nextInner = innerInOp.next();

      if (nextInner == DamiaConstants.DAMIA_EOS) {
        // try the next outer tuple, have to close inner and reopen
        //For outer-join currentOuterMatched is false, if the condition is not true for any of the tuples in inner loop

        if((!currentOuterMatched) && (this.joinType == DamiaConstants.LEFT_OUTER_JOIN)){
          //in this case write result, else do not write.
          result = this.currentOuter.clone();
          //now add the nullTuple to the outerResultTuple to have the outer-join support
          result.addAll(this.innerTuple);
          //set this for next iteration.
          currentOuter = outerInOp.next();
          //we close - Need to re-open the inner with 'this.currentOuter'
          innerInOp.close();
          //we also need to set innerOpened to false as we closed it
          innerOpened = false;

          return result;
        }

        currentOuter = outerInOp.next();
        // long time to wait for close/open -- could do rescan call
        innerInOp.close();
        innerOpened = false;
        currentOuterMatched = false;
      } else {
        // matched condition and have an inner and possibly an outer tuple
        fuse = true;
      }

    }// end of while

    //just ran "while" through to match outer + inner, "fuse" the two (four) sequences
    if(fuse == true){
      //clone so that each result tuple is fresh
      result = this.currentOuter.clone();
      result.addAll(nextInner);

      //set the flag, that we have atleast one result from inner matched with current
      //outer for the joinType as "outer-join"
      if(this.joinType == DamiaConstants.LEFT_OUTER_JOIN)
        this.currentOuterMatched = true;
    }
    //do not close inner for another iteration, do not close outer because we may need it again
    return result;
  }

  public void close(){
    this.innerInOp.close();
    this.outerInOp.close();

    this.innerTuple = null;
    this.outerTuple = null;
  }

  public void destroy() {
    // destroy in reverse order of definition
    if(innerInOp != null) innerInOp.destroy();
    if(outerInOp != null) outerInOp.destroy();
  }
}
