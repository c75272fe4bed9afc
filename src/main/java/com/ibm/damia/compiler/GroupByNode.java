package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.Group;
import com.ibm.damia.util.FunctionUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Group-by node: groups the input tuples by the group variables and nests the items of the nest
 * variables of each group. The output tuples hold only the group and nest variables.
 */
public class GroupByNode extends FlowNode
{
	private Set<String> groupVars = new LinkedHashSet<String>();
	private Set<String> nestVars = new LinkedHashSet<String>();
	private boolean emptyOnEmpty;

	/**
	 * @param emptyOnEmpty whether an empty input still gives one tuple, with empty sequences
	 */
	public GroupByNode( String alias, String inop, boolean emptyOnEmpty )
	{
		super( alias, inop, null, null );
		this.emptyOnEmpty = emptyOnEmpty;
		nodeType = NodeType.GROUPBY;
	}

	public void addNestVar( String var )
	{
		nestVars.add( var );
	}

	public void addGroupVar( String var )
	{
		groupVars.add( var );
	}

	/**
	 * @return the first nest variable, or the first group variable when nothing is nested
	 */
	@Override
	public String getOutvar()
	{
		if( !nestVars.isEmpty() )
			return( FunctionUtils.anyElement( nestVars ) );
		return( FunctionUtils.anyElement( groupVars ) );
	}

	@Override
	public void findVars()
	{
		invars.addAll( groupVars );
		invars.addAll( nestVars );
	}

	@Override
	public Set<String> getOutVars()
	{
		Set<String> out = super.getOutVars();
		out.addAll( groupVars );
		out.addAll( nestVars );
		return( out );
	}

	@Override
	public Set<String> getOutputSequenceVars()
	{
		outputSequenceVars.addAll( groupVars );
		outputSequenceVars.addAll( nestVars );
		return( outputSequenceVars );
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( input.size() <= 0 )
			colError.add( new CompileError( -1, "CDHEN0580E.compile.inputmissing", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		Group oper = new Group();
		oper.setContext( exeContext );
		oper.setInop( getGraph().getOp( FunctionUtils.anyElement( input ) ) );
		oper.setGroupSeqs( groupVars.toArray( new String[0] ) );
		oper.setNestSeqs( nestVars.toArray( new String[0] ) );
		oper.setEmptyOnEmpty( emptyOnEmpty );
		return( new CodeFragment( oper ) );
	}
}
