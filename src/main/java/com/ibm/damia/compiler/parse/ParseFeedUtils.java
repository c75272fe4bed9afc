package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.ConstructNode;
import com.ibm.damia.compiler.ExtractNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.FlowNode;
import com.ibm.damia.compiler.FuseNode;
import com.ibm.damia.compiler.GroupByNode;
import com.ibm.damia.compiler.IterateNode;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.XPathUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by the feed parse classes. A feed is one tuple whose sequence, named by the
 * feed operator's OUTVAR, holds the entries; an entry is an mhub:entry element holding the
 * fields of a source entry. Entry paths are written as in TRANSFORM-FEED: a leading
 * "/mhub:entry" stands for the entry, so "/mhub:entry/title" becomes "./title".
 */
class ParseFeedUtils
{
    /** An entry: the payload placeholder is replaced by the fields */
    static final String ENTRY_TEMPLATE = "<" + DamiaConstants.CONSTRUCT_NODENAME + " "
        + DamiaConstants.CONSTRUCT_XMLNSDECL + "><" + DamiaConstants.CONSTRUCT_PAYLOAD + "/></"
        + DamiaConstants.CONSTRUCT_NODENAME + ">";

    /** A placeholder element declaring the prefix itself, so nothing of it stays in the output */
    static String placeholder(String name)
    {
        return "<" + name + " " + DamiaConstants.CONSTRUCT_XMLNSDECL + "/>";
    }

    /**
     * @return the path relative to the entry, or null for no path
     */
    static String entryPath(String path)
    {
        return XPathUtils.rewriteBindexpXPath(path);
    }

    static FlowNode add(FlowGraph graph, FlowNode node)
    {
        graph.addNode(node);
        return node;
    }

    /**
     * Builds, in each tuple, an item of the template into outvar whose placeholder is replaced by
     * the fields (child nodes and attributes) of the item in invar.
     */
    static FlowNode wrap(FlowGraph graph, FlowNode node, String invar, String outvar,
                         String template, String placeholder)
    {
        String payload = FunctionUtils.uniqid("$payload");
        node = add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), node.getAlias(), invar,
                                          payload, DamiaConstants.PAYLOAD_EXTRACT_XPATH));
        Map<String, String> replace = new HashMap<String, String>();
        replace.put("//" + placeholder, payload);
        return add(graph, new ConstructNode(FunctionUtils.uniqid("$construct"), node.getAlias(),
                                            outvar, template, replace));
    }

    /**
     * Ends a feed operator: one tuple, named alias, holding the items of outvar of all tuples.
     */
    static void collect(FlowGraph graph, String alias, FlowNode node, String outvar)
    {
        GroupByNode group = new GroupByNode(alias, node.getAlias(), true);
        group.addNestVar(outvar);
        graph.addNode(group);
    }

    /**
     * Joins each entry of the OUTER feed (sequence OUTER-INVAR) with the entries of the INNER
     * feed (INNER-INVAR), reopened for every outer entry, and combines each pair into one entry
     * of OUTVAR; an operator of two feeds ends here. Each BINDEXP child binds the nodes its entry
     * path (CDATA) selects from the outer entry to the variable OUTVAR, seen by the inner side.
     * @param innerEntry sequence of the inner entry, given by innerEntries
     * @param inner last node of the inner side, which starts with innerEntries
     */
    static void join(FlowGraph graph, Element ele, String innerEntry, FlowNode inner, int joinType,
                     int abortThreshold)
    {
        String outerEntry = FunctionUtils.uniqid("$entry");
        FlowNode outer = add(graph, new IterateNode(FunctionUtils.uniqid("$iterate"), ParseUtils.attr(ele, "OUTER"),
                                                    ParseUtils.attr(ele, "OUTER-INVAR"), outerEntry));
        HashMap<String, String> bindvars = new HashMap<String, String>();
        NodeList nl = ele.getElementsByTagName("BINDEXP");
        for (int i = 0; i < nl.getLength(); i++) {
            Element bind = (Element) nl.item(i);
            String var = bind.getAttribute("OUTVAR");
            outer = add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), outer.getAlias(), outerEntry,
                                               var, entryPath(DomUtils.getCDataContent(bind, null))));
            bindvars.put(var, var);
        }
        FuseNode fuse = new FuseNode(FunctionUtils.uniqid("$fuse"), outer.getAlias(), inner.getAlias(),
                                     bindvars, joinType);
        fuse.setAbortThreshold(abortThreshold);
        FlowNode node = add(graph, fuse);

        String outerPay = FunctionUtils.uniqid("$payload");
        String innerPay = FunctionUtils.uniqid("$payload");
        node = add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), node.getAlias(), outerEntry,
                                          outerPay, DamiaConstants.PAYLOAD_EXTRACT_XPATH));
        node = add(graph, new ExtractNode(FunctionUtils.uniqid("$extract"), node.getAlias(), innerEntry,
                                          innerPay, DamiaConstants.PAYLOAD_EXTRACT_XPATH));
        Map<String, String> replace = new HashMap<String, String>();
        replace.put(DamiaConstants.CONSTRUCT_OUTER_PAYLOAD_XPATH, outerPay);
        replace.put(DamiaConstants.CONSTRUCT_INNER_PAYLOAD_XPATH, innerPay);
        String outvar = ParseUtils.attr(ele, "OUTVAR");
        node = add(graph, new ConstructNode(FunctionUtils.uniqid("$construct"), node.getAlias(), outvar,
                                            "<" + DamiaConstants.CONSTRUCT_NODENAME + " "
                                            + DamiaConstants.CONSTRUCT_XMLNSDECL + "><"
                                            + DamiaConstants.CONSTRUCT_OUTER_PAYLOAD + "/><"
                                            + DamiaConstants.CONSTRUCT_INNER_PAYLOAD + "/></"
                                            + DamiaConstants.CONSTRUCT_NODENAME + ">",
                                            replace));
        collect(graph, ParseUtils.attr(ele, "ALIAS"), node, outvar);
    }

    /**
     * @return the node giving one tuple per entry of the INNER feed, the entry in innerEntry
     */
    static FlowNode innerEntries(FlowGraph graph, Element ele, String innerEntry)
    {
        return add(graph, new IterateNode(FunctionUtils.uniqid("$iterate"), ParseUtils.attr(ele, "INNER"),
                                          ParseUtils.attr(ele, "INNER-INVAR"), innerEntry));
    }
}
