package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Union;

import java.util.Arrays;
import java.util.List;

/**
 * Union node: the tuples of each input node in turn, in the order the inputs are given.
 */
public class UnionNode extends FlowNode
{
	/** The input aliases given, in order and number (an alias may be given twice); absent ones left out */
	private String[] operands;

	/**
	 * @param type UNION for two inputs, UNION_MULTIOP for two or more
	 */
	public UnionNode( String alias, String[] inops, NodeType type )
	{
		super( alias, inops, null );
		operands = Arrays.stream( inops ).filter( in -> (in != null) && (in.length() > 0) ).toArray( String[]::new );
		nodeType = type;
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( operands.length < 2 )
			colError.add( new CompileError( -1, "CDHEN0630E.compile.insuffinputs", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		BaseOperator[] inops = new BaseOperator[operands.length];
		for( int i = 0; i < operands.length; i++ )
			inops[i] = getGraph().getOp( operands[i] );
		Union oper = new Union();
		oper.setContext( exeContext );
		oper.setInops( inops );
		return( new CodeFragment( oper ) );
	}
}
