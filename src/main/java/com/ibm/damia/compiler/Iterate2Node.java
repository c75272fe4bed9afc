package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.Iterate;

import java.util.List;

/**
 * Import of a bound variable: one output tuple per item of the variable named by path, which a
 * fuse binds from its outer tuple. The arguments follow ImportNode's; the only type is "VAR", and
 * a cache freshness means nothing for a variable, so neither is kept.
 */
public class Iterate2Node extends FlowNode
{
	private String path;

	public Iterate2Node( String alias, String inop, String outvar, String type, String path,
			String cacheFreshness )
	{
		super( alias, inop, null, outvar );
		this.path = path;
		nodeType = NodeType.ITERATE2;
	}

	@Override
	public void findVars()
	{
		searchVars( path );
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( (path == null) || (path.length() <= 0) )
			colError.add( new CompileError( -1, "CDHEN1360E.import.pathmissing", alias ) );
	}

	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		Iterate oper = new Iterate();
		oper.setContext( exeContext );
		oper.setInvar( path );
		oper.setOutvar( getOutvar() );
		return( new CodeFragment( oper ) );
	}
}
