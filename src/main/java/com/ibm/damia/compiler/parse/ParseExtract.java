package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.ExtractNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.util.DomUtils;

import org.w3c.dom.Element;

/**
 * EXTRACT: runs the XPath given as CDATA content on each item of INVAR in the tuples of INOP and
 * puts the nodes found into OUTVAR.
 */
public class ParseExtract implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        graph.addNode(new ExtractNode(ParseUtils.attr(ele, "ALIAS"),
                                      ParseUtils.attr(ele, "INOP"),
                                      ParseUtils.attr(ele, "INVAR"),
                                      ParseUtils.attr(ele, "OUTVAR"),
                                      DomUtils.getCDataContent(ele, null)));
    }
}
