package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.OrderByNode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ORDERBY: orders the tuples of INOP by the values of the INVAR of each KEY child, the first KEY
 * being the most significant. DIRECTION is "ascending" (the default) or "descending".
 */
public class ParseOrderBy implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        OrderByNode node = new OrderByNode(ParseUtils.attr(ele, "ALIAS"),
                                           ParseUtils.attr(ele, "INOP"));
        NodeList nl = ele.getElementsByTagName("KEY");
        for (int i = 0; i < nl.getLength(); i++) {
            Element key = (Element) nl.item(i);
            node.addKey(key.getAttribute("INVAR"), isDescending(graph, key));
        }
        graph.addNode(node);
    }

    /**
     * @return whether the DIRECTION of the key is "descending"; any value other than "ascending",
     *         "descending" or none is logged as CDHEN5000E
     */
    static boolean isDescending(FlowGraph graph, Element key)
    {
        String dir = key.getAttribute("DIRECTION");
        if ("descending".equalsIgnoreCase(dir))
            return true;
        if (dir.length() > 0 && !"ascending".equalsIgnoreCase(dir))
            graph.logError("CDHEN5000E.orderby.invordbydir", dir);
        return false;
    }
}
