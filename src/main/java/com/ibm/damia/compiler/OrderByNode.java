package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.OrderBy;
import com.ibm.damia.util.FunctionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Order-by node: orders the input tuples by the values of key variables.
 */
public class OrderByNode extends FlowNode
{
	private List<String> keys = new ArrayList<String>();
	private List<Boolean> descending = new ArrayList<Boolean>();

	public OrderByNode( String alias, String inop )
	{
		super( alias, inop, null, null );
		nodeType = NodeType.ORDERBY;
	}

	/**
	 * Adds a key after those already added, so the first key added is the most significant.
	 */
	public void addKey( String var, boolean descending )
	{
		keys.add( var );
		this.descending.add( descending );
	}

	@Override
	public void findVars()
	{
		invars.addAll( keys );
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( input.size() <= 0 )
			colError.add( new CompileError( -1, "CDHEN0580E.compile.inputmissing", alias ) );
		if( keys.isEmpty() )
			colError.add( new CompileError( -1, "CDHEN0610E.compile.missingkey", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		OrderBy oper = new OrderBy();
		oper.setContext( exeContext );
		oper.setInop( getGraph().getOp( FunctionUtils.anyElement( input ) ) );
		oper.setKeys( keys.toArray( new String[0] ), SortNode.toArray( descending ) );
		return( new CodeFragment( oper ) );
	}
}
