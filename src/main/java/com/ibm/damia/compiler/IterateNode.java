/*
 * Builds the runtime operator of an iterate step: the node reads one sequence from one input node,
 * validation requires both, and getCode wires the input node's operator, that sequence and the
 * output variable into an Iterate.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.Iterate;
import com.ibm.damia.util.FunctionUtils;

import java.util.List;

/**
 * Iterate node: one output tuple per item of the input sequence, the item in the output variable.
 */
public class IterateNode extends FlowNode
{
	public IterateNode( String alias, String inop, String invar, String outvar )
	{
		super( alias, inop, invar, outvar );
		nodeType = NodeType.ITERATE;
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		validateInopAndInvar( colError );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		Iterate oper = new Iterate();
		oper.setContext( exeContext );
		// Only the first input alias is used; this constructor records at most one.
		oper.setInop( getGraph().getOp( FunctionUtils.anyElement( input ) ) );
		oper.setInvar( getInSeq() );
		oper.setOutvar( getOutvar() );
		return( new CodeFragment( oper ) );
	}
}
