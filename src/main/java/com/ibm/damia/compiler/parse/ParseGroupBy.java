package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.GroupByNode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GROUPBY: groups the tuples of INOP by the INVAR of each GROUP child and nests, per group, the
 * items of the INVAR of each NEST child. Without GROUP children all tuples form one group. An
 * empty input gives one tuple of empty sequences unless EMPTY-ON-EMPTY="false".
 */
public class ParseGroupBy implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        GroupByNode node = new GroupByNode(ParseUtils.attr(ele, "ALIAS"),
                                           ParseUtils.attr(ele, "INOP"),
                                           !"false".equals(ele.getAttribute("EMPTY-ON-EMPTY")));
        NodeList nl = ele.getElementsByTagName("GROUP");
        for (int i = 0; i < nl.getLength(); i++)
            node.addGroupVar(((Element) nl.item(i)).getAttribute("INVAR"));
        nl = ele.getElementsByTagName("NEST");
        for (int i = 0; i < nl.getLength(); i++)
            node.addNestVar(((Element) nl.item(i)).getAttribute("INVAR"));
        graph.addNode(node);
    }
}
