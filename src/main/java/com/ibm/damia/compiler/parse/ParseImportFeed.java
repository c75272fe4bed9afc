package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.ExtractNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.ImportNode;
import com.ibm.damia.compiler.IterateNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;

import org.w3c.dom.Element;

/**
 * IMPORT-FEED: imports the feed at the URL (CDATA of URL) and gives its entries in OUTVAR: the
 * Atom entry or RSS item elements, or the elements the path given as CDATA of PATH selects.
 * FRESHNESS is the cache lifetime in seconds. The chain runs import, extract of the entries,
 * iterate, extract of each entry's fields, construct of an mhub:entry, and a group-by named by
 * ALIAS. The source is never read as a template: a feed-format preview builds its template from
 * the entries.
 */
public class ParseImportFeed implements ParseNode
{
    /** Atom entries, RSS 2.0 items and RSS 1.0 items */
    static final String ENTRIES_XPATH = "/*[local-name()='feed']/*[local-name()='entry'] | /rss/channel/item"
        + " | /*[local-name()='RDF']/*[local-name()='item']";

    public void parseXML(FlowGraph graph, Element ele)
    {
        String outvar = ParseUtils.attr(ele, "OUTVAR");
        String doc = FunctionUtils.uniqid("$feeddoc");
        String entries = FunctionUtils.uniqid("$entries");
        String path = DomUtils.getCDataContent(ele, "PATH");

        FlowNode node = ParseFeedUtils.add(graph, new ImportNode(FunctionUtils.uniqid("$import"), null, doc,
                                           ImportNode.URL, DomUtils.getCDataContent(ele, "URL"),
                                           ele.hasAttribute("FRESHNESS") ? ele.getAttribute("FRESHNESS") : null,
                                           null, false));
        node = ParseFeedUtils.add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), node.getAlias(),
                                                         doc, entries, (path == null) ? ENTRIES_XPATH : path));
        node = ParseFeedUtils.add(graph, new IterateNode(FunctionUtils.uniqid("$iterate"), node.getAlias(),
                                                         entries, entries));
        node = ParseFeedUtils.wrap(graph, node, entries, outvar, ParseFeedUtils.ENTRY_TEMPLATE,
                                   DamiaConstants.CONSTRUCT_PAYLOAD);
        ParseFeedUtils.collect(graph, ParseUtils.attr(ele, "ALIAS"), node, outvar);
    }
}
