package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.Expression;
import com.ibm.damia.util.DomUtils;
import com.ibm.damia.util.FunctionUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Expression node: evaluates an EXPR tree on each input tuple. The first LITERAL of each OUTPUT
 * names a variable the expression produces, and each SEQUENCE names a variable it reads.
 */
public class ExpressionNode extends FlowNode
{
	private String expression;
	private Set<String> exprOutVars = new LinkedHashSet<String>();

	/**
	 * @param exprElement the EXPR element; it is serialized for the operator, which parses it again
	 */
	public ExpressionNode( String alias, String inop, Element exprElement )
	{
		super( alias, inop, null, null );
		nodeType = NodeType.EXPRESSION;
		if( exprElement == null )
			return;
		expression = DomUtils.DomToXMLString( exprElement, true );
		NodeList outputs = exprElement.getElementsByTagName( "OUTPUT" );
		for( int i = 0; i < outputs.getLength(); i++ )
		{
			NodeList nl = ((Element)outputs.item(i)).getElementsByTagName( "LITERAL" );
			if( nl.getLength() > 0 )
				exprOutVars.add( nl.item(0).getTextContent().trim() );
		}
		NodeList seqs = exprElement.getElementsByTagName( "SEQUENCE" );
		for( int i = 0; i < seqs.getLength(); i++ )
			invars.add( seqs.item(i).getTextContent().trim() );
		// A variable the expression produces itself is not waited for.
		invars.removeAll( exprOutVars );
	}

	/**
	 * @return the first variable the expression produces
	 */
	@Override
	public String getOutvar()
	{
		return( FunctionUtils.anyElement( exprOutVars ) );
	}

	@Override
	public Set<String> getOutVars()
	{
		Set<String> out = super.getOutVars();
		out.addAll( exprOutVars );
		return( out );
	}

	@Override
	public Set<String> getOutputSequenceVars()
	{
		super.getOutputSequenceVars();
		outputSequenceVars.addAll( exprOutVars );
		return( outputSequenceVars );
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( expression == null )
			colError.add( new CompileError( -1, "CDHEN0770E.compile.invalidexpr", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		Expression oper = new Expression();
		oper.setContext( exeContext );
		if( input.size() > 0 )
			oper.setInop( getGraph().getOp( FunctionUtils.anyElement( input ) ) );
		oper.setExpression( expression );
		return( new CodeFragment( oper ) );
	}
}
