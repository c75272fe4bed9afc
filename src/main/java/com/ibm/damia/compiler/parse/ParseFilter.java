package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.FilterNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.util.DomUtils;

import org.w3c.dom.Element;

/**
 * FILTER: passes on the tuples of INOP for which the XPath condition given as CDATA content is
 * true on an item of INVAR; with GLOBAL_NOT="true", those for which it is true on none. A "$name"
 * in the condition is the tuple's sequence of that name, or else the bound variable.
 */
public class ParseFilter implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        graph.addNode(new FilterNode(ParseUtils.attr(ele, "ALIAS"),
                                     ParseUtils.attr(ele, "INOP"),
                                     ParseUtils.attr(ele, "INVAR"),
                                     DomUtils.getCDataContent(ele, null),
                                     "true".equals(ele.getAttribute(DamiaConstants.GLOBAL_NOT))));
    }
}
