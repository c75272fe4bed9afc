package com.ibm.damia.compiler.parse;

import com.ibm.damia.compiler.FlowGraph;

import org.w3c.dom.Element;

/**
 * Parser of one top-level element of a flow. One instance serves every parse, so an
 * implementation keeps no state between calls. Problems are logged on the graph with
 * graph.logError, so that every error of a flow is reported together.
 */
public interface ParseNode
{
	/**
	 * Adds the nodes, input variables or namespace mappings the element describes to the graph.
	 */
	void parseXML( FlowGraph graph, Element ele );
}
