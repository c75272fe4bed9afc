package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FuseNode;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FUSE: joins each tuple of OUTER with the tuples of INNER, which is reopened for every outer
 * tuple. Each BIND passes the outer sequence INVAR to the inner side as the variable OUTVAR.
 * JOIN-TYPE is 0 (inner, the default), 1 (outer: an unmatched outer tuple is kept) or 2 (full).
 * ABORT-THRESHOLD stops the join after that many failed inner imports (0: never).
 */
public class ParseFuse implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        HashMap<String, String> bindvars = new HashMap<String, String>();
        NodeList nl = ele.getElementsByTagName("BIND");
        for (int i = 0; i < nl.getLength(); i++) {
            Element bind = (Element) nl.item(i);
            // Keys are output names and values input names.
            bindvars.put(bind.getAttribute("OUTVAR"), bind.getAttribute("INVAR"));
        }
        String joinType = ele.getAttribute("JOIN-TYPE");
        FuseNode node = new FuseNode(ParseUtils.attr(ele, "ALIAS"),
                                     ParseUtils.attr(ele, "OUTER"),
                                     ParseUtils.attr(ele, "INNER"),
                                     bindvars,
                                     "1".equals(joinType) ? DamiaConstants.LEFT_OUTER_JOIN
                                         : "2".equals(joinType) ? DamiaConstants.RIGHT_OUTER_JOIN : DamiaConstants.INNER_JOIN);
        node.setAbortThreshold(ParseUtils.abortThreshold(graph, ele));
        graph.addNode(node);
    }
}
