package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.Filter;
import com.ibm.damia.util.FunctionUtils;

import java.util.List;

/**
 * Filter node: passes on the tuples whose XPath condition holds on an item of the input variable.
 */
public class FilterNode extends FlowNode
{
	private String condition;
	private boolean negate;

	/**
	 * @param negate whether the tuples whose condition does not hold are passed on instead
	 */
	public FilterNode( String alias, String inop, String invar, String condition, boolean negate )
	{
		super( alias, inop, invar, null );
		this.condition = condition;
		this.negate = negate;
		nodeType = NodeType.FILTER;
	}

	/**
	 * The "$name"s of the condition are read from the tuple or the bound variables.
	 */
	@Override
	public void findVars()
	{
		searchVars( condition );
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
		Filter oper = new Filter();
		oper.setContext( exeContext );
		oper.setInop( getGraph().getOp( FunctionUtils.anyElement( input ) ) );
		oper.setInvar( getInSeq() );
		oper.setCondition( condition );
		oper.setNegate( negate );
		return( new CodeFragment( oper ) );
	}
}
