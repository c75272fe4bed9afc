package com.ibm.damia.compiler.rewrite;

import com.ibm.damia.compiler.FlowGraph;

/**
 * Rewrites an ordered plan before its operators are validated and built. No rewrite is defined,
 * so the plan is left as it is.
 */
public class RewriteEngine
{
	public static void analyze( FlowGraph graph )
	{
	}
}
