package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.Sort;
import com.ibm.damia.util.FunctionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort node: orders the items of the input variable by the values of key paths into the output
 * variable.
 */
public class SortNode extends FlowNode
{
	private List<String> keys = new ArrayList<String>();
	private List<Boolean> descending = new ArrayList<Boolean>();

	public SortNode( String alias, String inop, String invar, String outvar )
	{
		super( alias, inop, invar, outvar );
		nodeType = NodeType.SORT;
	}

	/**
	 * Adds a key after those already added, so the first key added is the most significant.
	 * @param path XPath run against each item; null for the item itself
	 */
	public void addKey( String path, boolean descending )
	{
		keys.add( path );
		this.descending.add( descending );
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		validateInopAndInvar( colError );
		if( keys.isEmpty() )
			colError.add( new CompileError( -1, "CDHEN0610E.compile.missingkey", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		Sort oper = new Sort();
		oper.setContext( exeContext );
		oper.setInop( getGraph().getOp( FunctionUtils.anyElement( input ) ) );
		oper.setInvar( getInSeq() );
		oper.setOutvar( getOutvar() );
		oper.setKeys( keys.toArray( new String[0] ), toArray( descending ) );
		return( new CodeFragment( oper ) );
	}

	static boolean[] toArray( List<Boolean> flags )
	{
		boolean[] result = new boolean[flags.size()];
		for( int i = 0; i < result.length; i++ )
			result[i] = flags.get( i );
		return( result );
	}
}
