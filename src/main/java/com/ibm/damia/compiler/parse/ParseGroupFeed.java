package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.ConstructNode;
import com.ibm.damia.compiler.ExtractNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.GroupByNode;
import com.ibm.damia.compiler.IterateNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * GROUP-FEED: gives in OUTVAR one entry per distinct value of the entry path given as CDATA of
 * GROUP, over the entries of the feed INVAR of INOP. The entry holds the nodes the path selects
 * in mhub:groupval and the grouped entries, or the nodes the entry path given as CDATA of NEST
 * selects in them, in mhub:nestval. The chain runs iterate, extracts, group-by, construct and a
 * group-by named by ALIAS; groups come in no particular order.
 */
public class ParseGroupFeed implements ParseNode
{
    static final String TEMPLATE = "<" + DamiaConstants.CONSTRUCT_NODENAME + " " + DamiaConstants.CONSTRUCT_XMLNSDECL
        + "><" + DamiaConstants.CONSTRUCT_GROUPVAL + "><" + DamiaConstants.CONSTRUCT_GROUPEXP + "/></"
        + DamiaConstants.CONSTRUCT_GROUPVAL + "><" + DamiaConstants.CONSTRUCT_NESTVAL + "><"
        + DamiaConstants.CONSTRUCT_NESTEXP + "/></" + DamiaConstants.CONSTRUCT_NESTVAL + "></"
        + DamiaConstants.CONSTRUCT_NODENAME + ">";

    public void parseXML(FlowGraph graph, Element ele)
    {
        String outvar = ParseUtils.attr(ele, "OUTVAR");
        String entry = FunctionUtils.uniqid("$entry");
        String groupVal = FunctionUtils.uniqid("$groupval");
        String nestVal = entry;
        String nestPath = DomUtils.getCDataContent(ele, "NEST");

        FlowNode node = ParseFeedUtils.add(graph, new IterateNode(FunctionUtils.uniqid("$iterate"),
                                                                  ParseUtils.attr(ele, "INOP"),
                                                                  ParseUtils.attr(ele, "INVAR"), entry));
        node = ParseFeedUtils.add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), node.getAlias(), entry,
                                  groupVal, ParseFeedUtils.entryPath(DomUtils.getCDataContent(ele, "GROUP"))));
        if (nestPath != null) {
            nestVal = FunctionUtils.uniqid("$nestval");
            node = ParseFeedUtils.add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), node.getAlias(),
                                      entry, nestVal, ParseFeedUtils.entryPath(nestPath)));
        }
        // An empty feed gives no group.
        GroupByNode group = new GroupByNode(FunctionUtils.uniqid("$group"), node.getAlias(), false);
        group.addGroupVar(groupVal);
        group.addNestVar(nestVal);
        node = ParseFeedUtils.add(graph, group);

        // The placeholders are found by their qualified names, whatever URI the graph maps "mhub" to.
        Map<String, String> replace = new HashMap<String, String>();
        replace.put("//*[name()='" + DamiaConstants.CONSTRUCT_GROUPEXP + "']", groupVal);
        replace.put("//*[name()='" + DamiaConstants.CONSTRUCT_NESTEXP + "']", nestVal);
        node = ParseFeedUtils.add(graph, new ConstructNode(FunctionUtils.uniqid("$construct"), node.getAlias(),
                                                           outvar, TEMPLATE, replace));
        ParseFeedUtils.collect(graph, ParseUtils.attr(ele, "ALIAS"), node, outvar);
    }
}
