package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.UnionNode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * UNION-MULTIOP: the tuples of the INOP of each OPERAND child in turn, in document order; two or
 * more operands are needed.
 */
public class ParseUnionMultiOp implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        NodeList nl = ele.getElementsByTagName("OPERAND");
        String[] inops = new String[nl.getLength()];
        for (int i = 0; i < inops.length; i++)
            inops[i] = ((Element) nl.item(i)).getAttribute("INOP");
        graph.addNode(new UnionNode(ParseUtils.attr(ele, "ALIAS"), inops, FlowNode.NodeType.UNION_MULTIOP));
    }
}
