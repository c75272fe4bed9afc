package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.util.FunctionUtils;

import org.w3c.dom.Element;

/**
 * AUGMENT-FEEDS: for each entry of the feed OUTER-INVAR of OUTER, reopens INNER, whose source URL
 * names the variables of the BINDEXP children: each binds the nodes its entry path (CDATA) selects
 * from the outer entry to the variable OUTVAR. Each entry of the feed INNER-INVAR of INNER then
 * gives, with the outer entry, one entry of OUTVAR holding the fields of both; an outer entry
 * without any is kept alone. ABORT-THRESHOLD stops after that many failed inner imports (0:
 * never). The chain runs iterate and extracts on the outer feed, iterate on the inner one, fuse,
 * extracts, construct and a group-by named by ALIAS.
 */
public class ParseAugmentFeeds implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        String innerEntry = FunctionUtils.uniqid("$entry");
        ParseFeedUtils.join(graph, ele, innerEntry, ParseFeedUtils.innerEntries(graph, ele, innerEntry),
                            DamiaConstants.LEFT_OUTER_JOIN, ParseUtils.abortThreshold(graph, ele));
    }
}
