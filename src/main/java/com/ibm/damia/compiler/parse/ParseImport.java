package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.ImportNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.SourceHTTPInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IMPORT: reads the source at the URL (CDATA of URL) into OUTVAR. TYPE "URL" is the only type
 * that yields a source, FRESHNESS is the cache lifetime in seconds, URL-SPECIFIED-AS the URL as the
 * user wrote it, TEMPLATE-ONLY="true" parses the source as a template in feed-format previews.
 * An optional HTTP child gives the request: METHOD (GET when absent), CONTENT-TYPE and CHARSET of
 * posted data, HEADER and PARAM (form parameter) children named by NAME with CDATA values, and
 * POSTDATA. A header, parameter or post data value that is a variable name is replaced by the
 * variable's value when the flow runs.
 */
public class ParseImport implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        SourceHTTPInfo httpInfo = null;
        Element http = DomUtils.getFirstElementsByTagName(ele, "HTTP");
        if (http != null) {
            List<String> vars = new ArrayList<String>();
            HashMap<String, List<String>> headers = namedValues(http, "HEADER", vars);
            HashMap<String, List<String>> params = namedValues(http, "PARAM", vars);
            String postData = DomUtils.getCDataContent(http, "POSTDATA");
            if (FlowNode.isVarNameValid(postData, false))
                vars.add(postData);
            String method = ParseUtils.attr(http, "METHOD");
            String charset = ParseUtils.attr(http, "CHARSET");
            // Variables are only looked up when there are some, so an empty list is left out.
            httpInfo = new SourceHTTPInfo((method == null) ? "GET" : method.toUpperCase(),
                                          headers, params,
                                          ParseUtils.attr(http, "CONTENT-TYPE"),
                                          (charset == null) ? "UTF-8" : charset,
                                          postData,
                                          vars.isEmpty() ? null : vars);
        }

        String freshness = ele.hasAttribute("FRESHNESS") ? ele.getAttribute("FRESHNESS") : null;
        graph.addNode(new ImportNode(ParseUtils.attr(ele, "ALIAS"),
                                     ParseUtils.attr(ele, "INOP"),
                                     ParseUtils.attr(ele, "OUTVAR"),
                                     ParseUtils.attr(ele, "TYPE"),
                                     DomUtils.getCDataContent(ele, "URL"),
                                     freshness,
                                     ParseUtils.attr(ele, "URL-SPECIFIED-AS"),
                                     "true".equals(ele.getAttribute("TEMPLATE-ONLY")),
                                     httpInfo));
    }

    /**
     * Collects the children with the given tag: NAME to its CDATA values, in document order. The
     * values that are variable names are added to vars.
     */
    private static HashMap<String, List<String>> namedValues(Element http, String tag, List<String> vars)
    {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        NodeList nl = http.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String value = DomUtils.getCDataContent(e, null);
            if (value == null)
                value = "";
            List<String> values = map.get(e.getAttribute("NAME"));
            if (values == null) {
                values = new ArrayList<String>();
                map.put(e.getAttribute("NAME"), values);
            }
            values.add(value);
            if (FlowNode.isVarNameValid(value, false))
                vars.add(value);
        }
        return map;
    }
}
