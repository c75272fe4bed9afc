package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;

import org.w3c.dom.Element;

/**
 * Helpers shared by the parse classes.
 */
class ParseUtils
{
    /**
     * @return the attribute's value, or null when it is absent or empty
     */
    static String attr(Element ele, String name)
    {
        String value = ele.getAttribute(name);
        return (value.length() == 0) ? null : value;
    }

    /**
     * @return ABORT-THRESHOLD, the number of failed inner imports that stops a join; 0 (never)
     *         when it is absent or not a number, which is logged as CDHEN5071E
     */
    static int abortThreshold(FlowGraph graph, Element ele)
    {
        String abort = attr(ele, "ABORT-THRESHOLD");
        if (abort != null) {
            try {
                return Integer.parseInt(abort);
            } catch (NumberFormatException nfe) {
                graph.logError("CDHEN5071E.invalid.abort", abort);
            }
        }
        return 0;
    }
}
