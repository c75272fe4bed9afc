package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NAMESPACES: each NAMESPACE child maps its PREFIX to its URI on the graph, for the XPaths of the
 * flow. A mapping of a prefix already mapped, such as "mhub", replaces it.
 */
public class ParseNamespaces implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        NodeList nl = ele.getElementsByTagName("NAMESPACE");
        for (int i = 0; i < nl.getLength(); i++) {
            Element ns = (Element) nl.item(i);
            graph.addNamespacePrefixMapping(ns.getAttribute("PREFIX"), ns.getAttribute("URI"));
        }
    }
}
