package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.SortNode;
import com.ibm.damia.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SORT: in each tuple of INOP, orders the items of INVAR into OUTVAR by the values of the XPath
 * given as CDATA content of each KEY child, run against each item (no path: the item itself).
 * The first KEY is the most significant; DIRECTION is "ascending" (the default) or "descending".
 */
public class ParseSort implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        SortNode node = new SortNode(ParseUtils.attr(ele, "ALIAS"),
                                     ParseUtils.attr(ele, "INOP"),
                                     ParseUtils.attr(ele, "INVAR"),
                                     ParseUtils.attr(ele, "OUTVAR"));
        NodeList nl = ele.getElementsByTagName("KEY");
        for (int i = 0; i < nl.getLength(); i++) {
            Element key = (Element) nl.item(i);
            node.addKey(keyPath(DomUtils.getCDataContent(key, null)), ParseOrderBy.isDescending(graph, key));
        }
        graph.addNode(node);
    }

    /**
     * @return the XPath of a key as the operator runs it against each item
     */
    String keyPath(String path)
    {
        return path;
    }
}
