package com.ibm.damia.compiler;

import com.ibm.damia.runtime.operators.BaseOperator;

/**
 * The code a flow node produces: its runtime operator.
 */
public class CodeFragment
{
	private BaseOperator op;

	public CodeFragment( BaseOperator op )
	{
		this.op = op;
	}

	public BaseOperator getBaseOperator()
	{
		return( op );
	}

	/**
	 * No Java source is generated for an operator, so this is empty.
	 */
	public String getJavaCode()
	{
		return( "" );
	}
}
