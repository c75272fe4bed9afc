package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.ExpressionNode;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.util.DomUtils;

import org.w3c.dom.Element;

/**
 * EXPRESSION: evaluates its EXPR on each tuple of INOP, or once when there is no INOP. Each OUTPUT
 * of the EXPR adds the variable named by its first LITERAL to the tuple.
 */
public class ParseExpression implements ParseNode
{
    public void parseXML(FlowGraph graph, Element ele)
    {
        Element expr = DomUtils.getFirstElementsByTagName(ele, "EXPR");
        // Every LITERAL must hold CDATA.
        if (expr != null && DomUtils.validateExprLiterals(expr) != 0) {
            graph.logError("CDHEN1631E.xml.badliteral");
            return;
        }
        graph.addNode(new ExpressionNode(ParseUtils.attr(ele, "ALIAS"),
                                         ParseUtils.attr(ele, "INOP"), expr));
    }
}
