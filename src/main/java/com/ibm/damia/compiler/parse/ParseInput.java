package com.ibm.damia.compiler.parse;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.compiler.FlowGraph;

import org.w3c.dom.Element;

/**
 * INPUT: declares one input variable. NAME is the name a caller gives a value under, TYPE is
 * "URL" (the default: the caller supplies it) or another type, BINDVAR the variable ("$" + NAME
 * when absent), DEFAULT the value used when the caller gives none, PROMPT the text shown to the
 * user, and SKIP-URL-ESCAPING="true" puts the value into URLs unescaped.
 */
public class ParseInput implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        // A variable needs a name; the parameter is reported and left out.
        String name = ele.getAttribute("NAME");
        if (name.length() == 0) {
            graph.logError("CDHEN0650E.compile.funcparamnameinvalid", name);
            return;
        }
        String type = ParseUtils.attr(ele, "TYPE");
        graph.addInputVar(name,
                          (type == null) ? DamiaConstants.URL_INPUT_PARAM_TYPE : type,
                          ParseUtils.attr(ele, "BINDVAR"),
                          ele.getAttribute("DEFAULT"),
                          ele.getAttribute("PROMPT"),
                          "true".equals(ele.getAttribute("SKIP-URL-ESCAPING")));
    }
}
