/*
 * Holds an XPath expression that extracts data from one input sequence, checks at compile time
 * that the expression, input and input variable are present, and builds a runtime Extract operator
 * from them. A trailing namespace-axis step is split off in the constructor: the remaining path
 * becomes the XPath and the prefix is passed on separately.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Extract;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.XPathUtils;

import java.util.List;

/**
 * Extract node
 */
public class ExtractNode extends FlowNode
{
	private String       expr;
	/**
	 * Prefix taken from a trailing namespace-axis step; stays null when the expression has none.
	 */
	private String       nsDeclToFind;
	static String copyright() {
		return "\n\nLicensed Materials - Property of Acme Works\nPackage: com.ibm.damia\n(C) Copyright Acme Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n";
	}

	public ExtractNode( String alias, String inop, String invar, String outvar, String expr)
	{
		super( alias,inop,invar,outvar );
		this.expr = expr;
		nodeType = NodeType.EXTRACT;

		/**
		 * Resolves /a/b/c/namespace::z to /a/b/c
		 */
		String nsPrefix = XPathUtils.getNSPrefixFromXPath(expr);
		// The expression is cut at the last "/namespace::", so "/a/b/c/namespace::z" finds it at
		// index 6 and keeps "/a/b/c".
		if (nsPrefix != null) 
		{
			nsDeclToFind = nsPrefix;
			int pos = expr.lastIndexOf("/namespace::");
			this.expr = expr.substring(0, pos);
		}
	}

	@Override
	public void findVars()
	{
	    // Searches the expression after the namespace step has been removed.
	    searchVars( this.expr );
	}

	@Override
	public void validateInput( List<CompileError> colError )
	{
		super.validateInput( colError );
		if( (expr == null) || (expr.length() <= 0 ) )
			colError.add( new CompileError(-1, "CDHEN0550E.compile.extractmissing", alias ) );
		if( input.size() <= 0 )
			colError.add( new CompileError(-1, "CDHEN0580E.compile.inputmissing", alias ) );
		if( invars.size() <= 0 )
			colError.add( new CompileError(-1, "CDHEN0600E.compile.invarmissing", alias ) );
	}
	
	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		return( new CodeFragment( getOperator( exeContext ) ) );
	}
	
	private BaseOperator getOperator( ExecutionContext exeContext )
    {
		final Extract oper = new Extract();
		oper.setContext( exeContext );
		oper.setOutvar( getOutvar() );
		oper.setXpath( this.expr );
		// getInSeq supplies the name of the input sequence the XPath is applied to.
		oper.setInvar( getInSeq() );
		oper.setInop( getGraph().getOp( FunctionUtils.anyElement(input) ) );
		oper.setNSDeclToFind( nsDeclToFind );
		return( oper );
	}

}
