/*
 * Turns a UNION element into one UnionNode, tagged as the two-input union type, and adds it to the
 * graph with the LEFT and RIGHT aliases as its inputs.
 */
package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.UnionNode;

import org.w3c.dom.Element;

/**
 * UNION: the tuples of LEFT followed by those of RIGHT.
 */
public class ParseUnion implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        // ParseUtils.attr returns null for an absent or empty attribute, so a missing LEFT or
        // RIGHT becomes a null entry in the input array rather than an error here.
        graph.addNode(new UnionNode(ParseUtils.attr(ele, "ALIAS"),
                                    new String[]{ParseUtils.attr(ele, "LEFT"), ParseUtils.attr(ele, "RIGHT")},
                                    FlowNode.NodeType.UNION));
    }
}
