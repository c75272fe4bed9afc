package com.ibm.damia.runtime.operators;

import com.ibm.damia.DamiaException;
import com.ibm.damia.ProductInfo;
import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.DamiaExternalServiceException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.SourceHTTPInfo;
import com.ibm.damia.util.TemplateBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;

/**
    Operator that imports XML data from a URL, a string or a file
    and binds it to the output variable, either as a single tuple
    or added to each tuple coming from its input operator.
*/ 
public class Import extends BaseOperator {
  static final private long serialVersionUID = -2312195361237919729L;
  static final String copyright() {
    return 
    "\n\nLicensed Materials - Property of Sample Vendor\n"+
    "Package: com.ibm.damia\n"+
    "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"+
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
  }
  /**
     Input type enumerator.
  */
  public enum InputType { 
    /** Input is a file name */
    FILE,
    /** Input is an XML string */
    STRING,
    /** Input is a URL to get xml data from */
    URL
  }

  private BaseOperator inop;
  private String input;
  private InputType intype;
  private String inputx;
  private transient DamiaItem damiaItem;
  private String varname = null;
  private transient boolean justOpened = false;
  private SourceHTTPInfo httpInfo = null;
  private int lifetime = 3600;
  private boolean templateOnly = false;
  private String urlSpecifiedAs = null;

  /** Set the lifetime of the cached import */
  public void setLifetime (int lifetime) {
    this.lifetime = lifetime;
  }

  /** Set the input operator */
  public void setInop (BaseOperator inop) {
    this.inop = inop;
  }

  /** Set the file used as source of xml data */
  public void setInputFile  (String xml) { 
    this.input = xml; 
    this.inputx = xml;
    this.intype = InputType.FILE;
  }

  /** Set the string used as source of xml data */
  public void setInputString (String xml) {
    this.input = xml;
    this.inputx = xml;
    this.intype = InputType.STRING;
  }

  /** Set the input data as data from URL request */
  public void setInputUrl (String url, String data) {
    this.input = url;
    this.inputx = url;
    this.intype = InputType.URL;
    searchVars(input);
  }

  /** Set the input data as data from URL request */
  public void setInputUrl (String url) {
    setInputUrl (url, null);
    searchVars(input);
  }

  /** Set the output variable name */
  public void setOutvar(String var) {
    this.varname = var;
  }

  /** Set a flag indicating if the data to import is to be parsed as a template. This flag
   * is only used when the report is executed in preview feed format.
   */
  public void setTemplateOnly (boolean asTemplate) {
    this.templateOnly = asTemplate;
  }

  /** Set the URL as originally specified.
   */
  public void setURLSpecifiedAs (String specifiedAs) { 
    this.urlSpecifiedAs = specifiedAs; 
  }

  /** Set the HTTP INFO parameters for the HTTP GET operation */
  public void setHttpInfo(SourceHTTPInfo httpInfo)
  {
    this.httpInfo = httpInfo;
  }

  public void close () {
    if (inop != null) inop.close();
    damiaItem = null;
  }

  public void destroy() {
    if(inop != null) {
      inop.destroy();
    }
  }

  /**
   * Returns null when the variable is not bound, and the caller then leaves it untouched. An empty
   * sequence gives "", and otherwise only the first item is used.
   */
  private String getBindValue(String bindVar, boolean useTypedValue) throws DamiaException {
    DamiaSequence bindSeq = bindxprs.get(bindVar);
    if(bindSeq == null) {
      return null;
    }
    if(bindSeq.numItems() == 0) {
      return "";
    }
    DamiaItem bindItem = bindSeq.getItem(0);

    return (! useTypedValue && ! bindItem.isSimpleItem()) ?
        (exeContext.getSerializedValue(bindItem)) : 
          (bindItem.getStringValue());
  }

  /**
   * Keeps its own copy of the bind map. Only URL input uses the values: they are substituted into
   * the URL and collected for the HTTP info variables.
   */
  public void bindIn(Map<String, DamiaSequence> bindInParams) throws DamiaException {
    if(bindInParams == null) {
      return;
    }
    bindxprs = new HashMap<String,DamiaSequence>();
    bindxprs.putAll(bindInParams);

    if(bvars == null && 
        (httpInfo != null && httpInfo.getHttpInfoVarList() == null)) {
      return;
    }

    if(intype == InputType.URL) {
      // Starts again from the unsubstituted URL, so values from an earlier bind do not remain.
      inputx = input;

      boolean useTypedValue = exeContext.schemaVersionIsAtLeast(ProductInfo.SCHEMA_VERSION_2_0);


      if (bvars != null) {
        // Reverse sorted, so longer variable names are replaced before
        // shorter ones that are their prefixes.
        String [] sortedVars =  FunctionUtils.krsort(bvars);

        for (String bindVar : sortedVars) {
          String bindValue = getBindValue(bindVar, useTypedValue);
          if (bindValue != null) {
            // The value is URL-encoded unless it stands for the whole URL or the context skips
            // escaping for this variable.
            if (! inputx.trim().equals(bindVar) && 
                ! exeContext.skipUrlEscaping(bindVar)) {
              bindValue = FunctionUtils.urlEncode(bindValue);
            }
            // Replaces every occurrence of the variable in the URL.
            inputx = inputx.replace(bindVar, bindValue);
          }  
        }
      }

      // handles import-httpinfo variables
      if(httpInfo != null && httpInfo.getHttpInfoVarList() != null) {
        List<String> httpInfoVarList = httpInfo.getHttpInfoVarList();
        HashMap<String, String> httpInfoVarValuesMap = new HashMap<String, String>(httpInfoVarList.size());
        String value = null;
        // Unbound variables are left out of the map.
        for(String variable : httpInfoVarList) {
          value = getBindValue(variable, useTypedValue);
          if(value != null) {
            httpInfoVarValuesMap.put(variable, value);
          }
        }
        httpInfo.setHttpInfoVarValuesMap(httpInfoVarValuesMap);
      }
    }
    else if (intype != InputType.STRING && intype != InputType.FILE) {
      throw new DamiaException("CDHEN1350E.import.inputnotyet");
    }
  }

  /** Load the data from the URL or String and open the input operator.

      @throws DamiaException if the source input is null, the input
        type is not supported or the URL retrieval fails fatally.
  */
  public void open () throws DamiaException {

    byte[] content = null;

    if (input == null) {
      throw new DamiaException("CDHEN0090E.noinpsrc");
    }

    // Lets next() emit its single tuple when there is no input operator.
    justOpened = true;

    switch (intype) {
      case STRING:
        // Encoded with the platform default charset.
        content = inputx.getBytes();
        break;
      case FILE:
        break;
      case URL:
        try {
          // httpInfo may override the configured lifetime, which is 3600 unless it is set.
          int cacheLifetime = (httpInfo != null) ? 
              httpInfo.getCacheLifeTime(exeContext.isPreviewFeedFormat(), lifetime) : lifetime;

          ContentRetriever retrieverImpl = exeContext.getContentRetriever();
          // The retriever keeps its properties under the output variable name, and failures
          // release that same key.
          String srcKey = varname;
          retrieverImpl.setContentProperty(srcKey, "SOURCE-URL", inputx);
          retrieverImpl.setContentProperty(srcKey, "SOURCE-CACHE-LIFETIME", String.valueOf(cacheLifetime));

          if(httpInfo != null) {
            retrieverImpl.setContentObject(srcKey, "SOURCE-HTTP-INFO", httpInfo);
          }
          retrieverImpl.setContentProperty(srcKey, "URL-SPECIFIED-AS", urlSpecifiedAs);
          content = retrieverImpl.getContent(srcKey);
        } catch (DamiaExternalServiceException de) {
          // Fatal errors release the content and propagate. Non-fatal ones are recorded and
          // counted. content stays null, so the output sequence will be empty.
          if (de.isFatal()) {
            ContentRetriever retrieverImpl = exeContext.getContentRetriever();
            retrieverImpl.release(varname);
            throw de;
          } 
          else {
            exeContext.addNonFatalError(de);
            exeContext.addNonFatalImportCount(1);
          }
        }
        break;
      default:
        throw new DamiaException("CDHEN1350E.import.inputnotyet");
    }

    if (content != null) {
      try {
        TemplateBuilder tBuilder = null;
        // Templates are built only in preview feed format. If no template results, the data is
        // parsed as a plain DOM below.
        if (templateOnly && exeContext.isPreviewFeedFormat()) {
          tBuilder = new TemplateBuilder();
          Node template = tBuilder.buildTemplate(content);

          if (template != null) {
            tBuilder.insertLRPAtts(template,exeContext.getNSMap());
            damiaItem = new DamiaItem(template);
          }
          else { // templateOnly failed, just build the dom
            tBuilder = null;
          }
        }
        if (tBuilder == null) { // we didn't build a template 
          Document dom = DomUtils.byteToDom(content);
          damiaItem = new DamiaItem(dom.getDocumentElement());
        }
      } 
      catch (LSException e) {
        damiaItem = null;
        exeContext.addNonFatalError(new DamiaException("CDHEN1380E.import.unableToParseData",e));
        ContentRetriever retrieverImpl = exeContext.getContentRetriever();
        retrieverImpl.release(varname);
      }      
    }

    // The input operator gets the same bind values this operator received.
    if(inop != null) {
      if(bindxprs != null) {
        inop.bindIn(bindxprs);
      }
      inop.open();
    }

  }

  /** Return the source of data as $varname(requested variable)/documentElement
   */
  public DamiaTuple next () throws DamiaException {
    DamiaTuple result = null;
    DamiaSequence sequence = null;
    DamiaTuple tempTuple = null;
    if(inop != null) {
      //add the $varName sequence to each tuple coming from the inop
      tempTuple = inop.next();
      if (tempTuple != null && tempTuple.numSequences() > 0) {//inop non-null, non-eos
        sequence = new DamiaSequence(varname);
        if (damiaItem != null)
          sequence.addItem(damiaItem);
        // The input tuple itself is changed by replacing its varname sequence, and then returned.
        // When the input gives null or a tuple with no sequences, null is returned.
        tempTuple.replaceSequence(sequence);
        result = tempTuple;
      }
    } else {
      //inop is null, this happens when Import is the first in the report tree
      if (justOpened) { //Import must return just one tuple, at first next()
        sequence = new DamiaSequence(varname);
        if (damiaItem != null)
          sequence.addItem(damiaItem);
        tempTuple = new DamiaTuple(sequence);
        // Later calls return null.
        result = tempTuple;
      }
    }

    justOpened = false;
    return result;
  }

}
