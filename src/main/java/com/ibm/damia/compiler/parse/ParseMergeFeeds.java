package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.FilterNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;

import org.w3c.dom.Element;

/**
 * MERGE-FEEDS: gives in OUTVAR one entry, holding the fields of both, per pair of an entry of the
 * feed OUTER-INVAR of OUTER and an entry of the feed INNER-INVAR of INNER for which the XPath
 * condition given as CDATA of CONDITION holds on the inner entry. The condition reads the outer
 * entry through the variables of the BINDEXP children: each binds the nodes its entry path
 * (CDATA) selects from the outer entry to the variable OUTVAR. TYPE="LEFTOUTER" also keeps each
 * outer entry that has no inner match, alone. The chain runs iterate and extracts on the outer
 * feed, iterate and filter on the inner one, fuse, extracts, construct and a group-by named by
 * ALIAS.
 */
public class ParseMergeFeeds implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        String condition = DomUtils.getCDataContent(ele, "CONDITION");
        if (condition == null) {
            graph.logError("CDHEN5030E.merge.nocond", ele.getAttribute("ALIAS"));
            return;
        }
        String innerEntry = FunctionUtils.uniqid("$entry");
        FlowNode inner = ParseFeedUtils.innerEntries(graph, ele, innerEntry);
        inner = ParseFeedUtils.add(graph, new FilterNode(FunctionUtils.uniqid("$filter"), inner.getAlias(),
                                                         innerEntry, ParseFeedUtils.entryPath(condition), false));
        ParseFeedUtils.join(graph, ele, innerEntry, inner,
                            DamiaConstants.LEFTOUTERMERGE.equals(ele.getAttribute("TYPE")) ?
                                DamiaConstants.LEFT_OUTER_JOIN : DamiaConstants.INNER_JOIN, 0);
    }
}
