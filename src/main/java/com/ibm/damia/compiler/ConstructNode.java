/*
 * Collects a template, its replacement map and optional settings for a construct step, checks them
 * at compile time and turns them into a runtime Construct operator. The setters only store values;
 * getCode reads them all when the operator is built. That build looks up the operator of one input
 * alias through the owning graph, so the input's operator must already be registered there, which
 * the graph's plan-order operator creation provides.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Construct;
import com.ibm.damia.util.FunctionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flow node that builds a Construct operator from a template and its replacements.
 */
public class ConstructNode extends FlowNode
{
	/**
	 * Template text handed to the operator as its output document; validateInput reports an error
	 * when it is null or empty.
	 */
	private String   template;
	static String copyright() {
		return "\n\nLicensed Materials - Property of Acme Works\nPackage: com.ibm.damia\n(C) Copyright Acme Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n";
	}
	/**
	 * Both constructors replace this initial empty map with the caller's map, so it can end up
	 * null; validateInput reports that case.
	 */
	protected Map<String,String> replace = new HashMap<String,String>();
	/**
	 * Container mode flag; the shorter constructor leaves it false.
	 */
	private boolean asContainer;
	private boolean returnAtLeastOneTuple = false;
	/** Generate code to implicitly wrap text nodes and attributes in templates */
	private boolean wrapAttsAndText = false;
	/** Replacement vars in same order as template */
	private List<String>	repVarsInTemplateOrder = null;
	/** Renames map */
	private Map<String, String[]> nodeRenames = null;
	/** User namespace declarations */
	private Map<String,String> userNSDecls = null;
	private String origTemplatePath = null;
	/** List of nested iterativeConstructs declared in the template */
	private List<String> nestedICVars = null;

	/**
	 * Passes null as the input variable to the superclass, so this node names no input sequence of
	 * its own.
	 */
	public ConstructNode( String alias, String inop, String outvar, String template, 
												Map<String,String> replace )
	{
		super( alias, inop, null, outvar );
		this.template = template;
		this.replace = replace;
		nodeType = NodeType.CONSTRUCT;
		asContainer = false;
	}

	/**
	 * @param asContainer whether the operator runs in container mode
	 */
	public ConstructNode( String alias, String inop, String outvar, String template,
										Map<String,String> replace, boolean asContainer )
	{
		super( alias, inop, null, outvar );
		this.template = template;
		this.replace = replace;
		nodeType = NodeType.CONSTRUCT;
		this.asContainer = asContainer;
	}

	/**
	 * Protected, so only subclasses or classes in this package can ask for the one-tuple minimum.
	 */
	protected void setOneTupleMinimum( boolean atLeastOne )
	{
		returnAtLeastOneTuple = atLeastOne;
	}
	
	public void setAttributeAndTextWrapping( boolean wrap )
	{
		wrapAttsAndText = wrap;
	}

	public void setReplaceVarsInTemplateOrder( List<String> repVars )
	{
		repVarsInTemplateOrder = repVars;
	}
	
	/**
	 * An empty map is stored as null, so the operator sees null both when no renames exist and
	 * when none were given.
	 */
	public void setRenames( Map<String, String[]> renames )
	{
		nodeRenames = ((renames == null) || renames.isEmpty()) ? null : renames;
	}
	
	/**
	 * Same empty-to-null rule as the renames.
	 */
	public void setUserNSDecls( Map<String,String> decls )
	{
		userNSDecls = ((decls == null) || decls.isEmpty()) ? null : decls;
	}

	public void setOriginalTemplatePath( String tPath )
	{
		origTemplatePath = tPath;
	}
	
	public void setNestedICVars( List<String> nestedICs )
	{
		nestedICVars = nestedICs;
	}
	
	/**
	 * The map's string form lists keys and values together, for example "{title=$name}", so
	 * variable references on either side are found.
	 */
	@Override
	public void findVars()
	{
		// search the replacement map for variable references
	    searchVars( replace.toString() );
	}
	
	/**
	 * @see FlowNode#validateInput(List)
	 * @param colError list to add the error message to
	 */
	@Override
	public void validateInput( List<CompileError> colError )
	{
		// The superclass checks run first; the three local checks are independent, so one call can
		// add several errors.
		super.validateInput( colError );
		// ensure there is an input
		if( input.size() <= 0 )
			colError.add( new CompileError( -1, "CDHEN0580E.compile.inputmissing", alias ) );
		if( (template == null) || template.isEmpty() )
			colError.add( new CompileError(-1, "CDHEN1060E.construct.tmplmissing", alias) );
		if( replace == null )
			colError.add( new CompileError(-1, "CDHEN1040E.construct.replacemissing", alias) );
	}
	
	@Override
	public CodeFragment getCode( ExecutionContext exeContext )
	{
		return( new CodeFragment( getOperator(exeContext) ) );
	}
	
	private BaseOperator getOperator( ExecutionContext exeContext )
    {
		final Construct op = new Construct();
		op.setContext( exeContext );
		// anyElement picks one alias from the input set, and getOp returns the operator registered
		// under it; the graph registers operators in plan order, so an input's operator exists
		// before this one is built.
		op.setInop( getGraph().getOp( FunctionUtils.anyElement(input) ) );
		op.setOutvar( getOutvar() );
		op.setOutdoc( template );
		op.setSubstitutions( replace, nestedICVars );
		op.setContainerMode( asContainer );
		op.setOneTupleMinimum( returnAtLeastOneTuple );
		op.setAttributeAndTextWrapping( wrapAttsAndText );
		// The operator keeps its own default order unless a list was set.
		if( repVarsInTemplateOrder != null )
			op.setRepVarsInTemplateOrder( repVarsInTemplateOrder );
		op.setRenames( nodeRenames );
		op.setUserNSDecls( userNSDecls );
		op.setOriginalTemplatePath( origTemplatePath );
		return( op );
	}

}
