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
 * condition given as CDATA of CONDITION holds. The condition is run on the inner entry and reads
 * the current entries as the variables OUTER-INVAR and INNER-INVAR. TYPE="LEFTOUTER" also keeps
 * each outer entry that has no inner match, alone. The chain runs iterate on both feeds, a filter
 * on the inner side, fuse, extracts, construct and a group-by named by ALIAS.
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
        FlowNode inner = ParseFeedUtils.innerEntries(graph, ele);
        inner = ParseFeedUtils.add(graph, new FilterNode(FunctionUtils.uniqid("$filter"), inner.getAlias(),
                                                         ParseUtils.attr(ele, "INNER-INVAR"),
                                                         ParseFeedUtils.entryPath(condition), false));
        ParseFeedUtils.join(graph, ele, inner,
                            DamiaConstants.LEFTOUTERMERGE.equals(ele.getAttribute("TYPE")) ?
                                DamiaConstants.LEFT_OUTER_JOIN : DamiaConstants.INNER_JOIN, 0);
    }
}
