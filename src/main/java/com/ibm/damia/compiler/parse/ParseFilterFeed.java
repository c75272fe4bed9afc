package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FilterNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.IterateNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FILTER-FEED: keeps the entries of the feed INVAR of INOP for which the XPath condition given as
 * CDATA of every CONDITION child holds on the entry, into OUTVAR. The chain runs iterate, one
 * filter per condition, and a group-by named by ALIAS.
 */
public class ParseFilterFeed implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        String outvar = ParseUtils.attr(ele, "OUTVAR");
        FlowNode node = ParseFeedUtils.add(graph, new IterateNode(FunctionUtils.uniqid("$iterate"),
                                                                  ParseUtils.attr(ele, "INOP"),
                                                                  ParseUtils.attr(ele, "INVAR"), outvar));
        NodeList nl = ele.getElementsByTagName("CONDITION");
        for (int i = 0; i < nl.getLength(); i++) {
            String condition = ParseFeedUtils.entryPath(DomUtils.getCDataContent((Element) nl.item(i), null));
            node = ParseFeedUtils.add(graph, new FilterNode(FunctionUtils.uniqid("$filter"), node.getAlias(),
                                                            outvar, condition, false));
        }
        ParseFeedUtils.collect(graph, ParseUtils.attr(ele, "ALIAS"), node, outvar);
    }
}
