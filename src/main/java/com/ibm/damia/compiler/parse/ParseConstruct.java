package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.ConstructNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.util.DomUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CONSTRUCT: builds OUTVAR from the TEMPLATE (CDATA) for each tuple of INOP. Each REPLACE puts
 * the value of its INVAR at the template path given as its CDATA; a repeated path keeps the last
 * REPLACE. CONTAINER="true" builds a container over the input nodes instead of a copy of the
 * template, filled in the order of the REPLACEs, and keys each replacement by path and variable.
 */
public class ParseConstruct implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        boolean container = "true".equals(ele.getAttribute("CONTAINER"));
        Map<String, String> replace = new LinkedHashMap<String, String>();
        NodeList nl = ele.getElementsByTagName("REPLACE");
        for (int i = 0; i < nl.getLength(); i++) {
            Element rep = (Element) nl.item(i);
            String path = DomUtils.getCDataContent(rep, null);
            String var = rep.getAttribute("INVAR");
            // In container mode the key reads originalxpath$variablename.
            replace.put(container ? path + var : path, var);
        }
        graph.addNode(new ConstructNode(ParseUtils.attr(ele, "ALIAS"),
                                        ParseUtils.attr(ele, "INOP"),
                                        ParseUtils.attr(ele, "OUTVAR"),
                                        DomUtils.getCDataContent(ele, "TEMPLATE"),
                                        replace, container));
    }
}
