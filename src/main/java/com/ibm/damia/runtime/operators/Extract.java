package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaContainer;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.XPathUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.NodeList;

/**
 * custom operator for Damia <EXTRACT> element.
 * 
 */
public class Extract extends BaseOperator {

  static final String copyright() {
    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

  //-----------------------------------------------------------------------------
  // define version constant for serializable interface
  //-----------------------------------------------------------------------------
  private static final long serialVersionUID = -5872143243906854261L;

  //-----------------------------------------------------------------------------
  // instance variables
  //-----------------------------------------------------------------------------
  // pieces needed to create the operator - constituents specified in XML
  private BaseOperator inop = null;
  private String invar = null;
  private String xpath = null;
  private String xpathx = null;
  private String outvar = null;
  private XPath xpathObj = null;
  private String nsDeclToFind = null;

  //-----------------------------------------------------------------------------
  // setter functions called during creation of opcode
  //-----------------------------------------------------------------------------
  public void setInop(BaseOperator inop) {
    this.inop = inop;
  }

  public void setInvar(String var){
    this.invar = var;
  }

  public void setXpath(String xpath){
    this.xpath  = FunctionUtils.stripslashes(xpath);
    this.xpathx = FunctionUtils.stripslashes(xpath);
    searchVars(this.xpath);
  }

  public void setOutvar(String var){
    this.outvar = var;
  }

  public void setNSDeclToFind(String nsPrefix) {
    if (nsPrefix != null && nsPrefix.length() != 0) {
      this.nsDeclToFind = nsPrefix;
    } else {
      this.nsDeclToFind = null;
    }
  }

  /*--------------------------------------------------------------------------
   * bind-in gets passed a set of name=>sequence pairs for binding. some of the
   * sequences sent here may not be needed in that names not found in bvars.
   *--------------------------------------------------------------------------
   */
  public void bindIn(Map<String,DamiaSequence> bindInParams) throws DamiaException {
    if (bindInParams == null)
      return;

    this.bindxprs = new HashMap<String, DamiaSequence>();
    this.bindxprs.putAll(bindInParams);
    if (bvars == null)
      return;

    // spin through the BIND variables used by this EXTRACT and their xpath set
    // sort the names from longest to shortest - earlier ones may supersede successors
    // incorrect substitution if $a and $ab both present, but $a is replaced first
    // replace each variable in the xpath string with its quoted value
    //   when subst value contains quote, use double-quote
    //   when subst value contains both, throw exception
    String[] sortedVars = FunctionUtils.krsort(this.bvars);
    xpathx = xpath;
    for (String bindVar : sortedVars) {
      DamiaSequence bindSeq = this.bindxprs.get(bindVar);
      if (bindSeq == null) continue;

      String bindValue = null;
      if (bindSeq.numItems() == 0) {
        bindValue = "EMPTY"; // deal with ill-formed XPath comparision nodesets
      } else {
        DamiaItem bindItem = bindSeq.getItem(0);
        bindValue = bindItem.getStringValue();
      }
      // use the value in subst string, but if quote, used double-quotes
      if ( bindValue.contains("'")) {
        if ( bindValue.contains("\"")) {
          throw new DamiaException("CDHEN1810E.xpath.badquotes");
        } else {
          bindValue = "\"" + bindValue + "\"";
        }
      } else {
        bindValue = "'" + bindValue + "'";
      }
      xpathx = xpathx.replace(bindVar, bindValue);
    }
  }

  /**
   * close the input then self
   */
  public void close() {
    inop.close();
  }

  /**
   * release input operator before operator destruction
   */
  public void destroy() {
    if(inop != null) inop.destroy();
  }

  /**
   * extract the xpath from the input sequence to the given variable.
   *
   * If any error occurs in the computed xpath expression, throw DamiaException
   * telling the error text to the user.
   * 
   * @return a tuple with the output sequence
   * @throws DamiaException
   * 
   */
  public DamiaTuple next() throws DamiaException {
    DamiaTuple intup = inop.next();
    if (intup != DamiaConstants.DAMIA_EOS){
      // make sure the input variables in the tuple, find the input sequence
      DamiaSequence inseq = intup.getSequence(this.invar);
      if(inseq == null)
        throw new DamiaException("CDHEN0080E.noinpseq");
      // create an empty output sequence, add the nodes found in every non-atomic item
      DamiaSequence sequence = new DamiaSequence(this.outvar);

      //spin through the input sequence that was given to extract
      Iterator<DamiaItem> it = inseq.getIterator();
      while(it.hasNext()) {
        DamiaItem item = it.next();

        //please note Extract does not allow atomic values to be part of the sequence

        if(item.isAtomic() == false) {
          Object itemValue = item.getItemValue();

          // run the trimmed xpath expression against the input item

          try {
            NodeList nodes = null;

            if(item.isContainer()) {
              nodes = ((DamiaContainer)item).runXPath(this.xpathObj, this.xpathx);
            } else {
              nodes = XPathUtils.runXPathJaxen(this.xpathObj, itemValue, this.xpathx);
            }

            // if requested, keep only the namespace declarations with the given prefix
            if(nsDeclToFind != null) {
              nodes = XPathUtils.findNSDecls(nodes, nsDeclToFind);
            }
            int n = (nodes == null) ? 0 : nodes.getLength();
            for (int i = 0; i < n; i++) {
              //add a component of the resulting node set to the output sequence
              sequence.addItem(new DamiaItem(nodes.item(i)));
            }
          } catch (Exception e) {

            throw new DamiaException ("CDHEN1840E.xpath.failed", new String[]{e.getMessage()});

          }
        }
      } // all items in the input sequence
      intup.addSequence(sequence);
      return intup;
    } // got an input tuple from in-op
    return DamiaConstants.DAMIA_EOS;
  }

  /**
   *
   * open the extract operator's input operator.
   *
   * If any error occurs , throw DamiaException
   * telling the error text to the user.
   * @throws DamiaException
   */
  public void open() throws DamiaException { // open the in-op
    //make sure we have input op defined
    if(inop == null)
      throw new DamiaException("CDHEN0060E.noinpop");
    //see if predicate or path exists . nothing to work on if these are not available
    if(this.xpath == null)
      throw new DamiaException("CDHEN1830E.xpath.noinpxpath");
    //assure the input and output sequence names have some value

    if (invar == null)
      throw new DamiaException("CDHEN0080E.noinpseq");
    if (outvar == null)
      throw new DamiaException("CDHEN0120E.nooutseq");
    //now get the input operator ready
    this.inop.bindIn(this.bindxprs);
    this.inop.open();
    try {
      xpathObj = new DOMXPath(xpathx);
      Map<String,String> map = exeContext.getNSMap();
      Iterator<Entry<String, String>> it = map.entrySet().iterator();
      while(it.hasNext()) {
        Entry<String, String> entry= it.next();
        xpathObj.addNamespace(entry.getKey(), entry.getValue());
      }
    } catch (Exception e) {
      throw new DamiaException ("CDHEN1840E.xpath.failed", new String[]{e.getMessage()});
    }

  }

} // end of Extract class
