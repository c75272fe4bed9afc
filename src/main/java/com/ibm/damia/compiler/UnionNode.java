package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Union;

import java.util.List;

/**
 * Union node: the tuples of each input node in turn, in the order the inputs are given.
 */
public class UnionNode extends FlowNode
{
	/**
	 * @param type UNION for two inputs, UNION_MULTIOP for two or more
	 */
	public UnionNode( String alias, String[] inops, NodeType type )
	{
		super( alias, inops, null );
		nodeType = type;
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( input.size() < 2 )
			colError.add( new CompileError( -1, "CDHEN0630E.compile.insuffinputs", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		BaseOperator[] inops = new BaseOperator[input.size()];
		int i = 0;
		for( String in : input )
			inops[i++] = getGraph().getOp( in );
		Union oper = new Union();
		oper.setContext( exeContext );
		oper.setInops( inops );
		return( new CodeFragment( oper ) );
	}
}
