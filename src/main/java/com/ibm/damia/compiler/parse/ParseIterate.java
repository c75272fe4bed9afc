package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.IterateNode;

import org.w3c.dom.Element;

/**
 * ITERATE: gives one tuple per item of INVAR in the tuples of INOP, with the item in OUTVAR.
 */
public class ParseIterate implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        graph.addNode(new IterateNode(ParseUtils.attr(ele, "ALIAS"),
                                      ParseUtils.attr(ele, "INOP"),
                                      ParseUtils.attr(ele, "INVAR"),
                                      ParseUtils.attr(ele, "OUTVAR")));
    }
}
