package com.ibm.damia.compiler;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.ExecutionContext;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A node of the flow graph. It names its input nodes and the variables it reads and produces,
 * which lets the graph order the nodes, and builds its runtime operator through getCode.
 */
public abstract class FlowNode
{
	/** Kinds of nodes; each parser builds one or more of them */
	public enum NodeType
	{
		IMPORT, EXTRACT, FILTER, ITERATE, ITERATE2, CONSTRUCT, FUSE, ORDERBY, GROUPBY, EXPRESSION,
		SORT, UNION, UNION_MULTIOP
	}

	/** Grammar of a variable name, as FlowGraph.locateVars finds them */
	private static final Pattern VARNAME = Pattern.compile( "\\$[a-zA-Z_\\x7f-\\xff][a-zA-Z0-9_\\x7f-\\xff]*" );

	/** Unique name of the node in the graph */
	protected String alias;
	protected NodeType nodeType;
	/** Aliases of the input nodes, in the order given (a fuse has outer first, inner second) */
	protected Set<String> input = new LinkedHashSet<String>();
	/** Variables this node reads */
	protected Set<String> invars = new HashSet<String>();
	protected FlowGraph graph;
	/** Names of the sequences in the output tuples */
	protected Set<String> outputSequenceVars = new HashSet<String>();
	private String invar;
	private String outvar;

	/**
	 * An absent (null or empty) input operator or input variable is not recorded.
	 */
	public FlowNode( String alias, String inop, String invar, String outvar )
	{
		this.alias = alias;
		this.outvar = outvar;
		this.invar = invar;
		if( (inop != null) && (inop.length() > 0) )
			input.add( inop );
		if( (invar != null) && (invar.length() > 0) )
			invars.add( invar );
	}

	/**
	 * A node with several input operators, kept in the order given.
	 */
	public FlowNode( String alias, String[] inops, String outvar )
	{
		this( alias, null, null, outvar );
		for( String inop : inops )
			if( (inop != null) && (inop.length() > 0) )
				input.add( inop );
	}

	public String getAlias()
	{
		return( alias );
	}

	public void setAlias( String alias )
	{
		this.alias = alias;
	}

	void setGraph( FlowGraph graph )
	{
		this.graph = graph;
	}

	public FlowGraph getGraph()
	{
		return( graph );
	}

	public String getOutvar()
	{
		return( outvar );
	}

	/**
	 * @return the input sequence name given to the constructor
	 */
	public String getInSeq()
	{
		return( invar );
	}

	/**
	 * @return the aliases of the input nodes
	 */
	public Set<String> getChildren()
	{
		return( input );
	}

	/**
	 * Input nodes (as "node " + alias, kept apart from variables of the same name) and variables
	 * the node needs before it can run. A fresh set is returned on each call, since the caller
	 * reduces it in place.
	 */
	public Set<String> getDependentVars()
	{
		findVars();
		Set<String> deps = new HashSet<String>( invars );
		for( String in : input )
			deps.add( "node " + in );
		return( deps );
	}

	/**
	 * @return the node ("node " + alias) and the output variable, which later nodes may depend on
	 */
	public Set<String> getOutVars()
	{
		Set<String> out = new HashSet<String>();
		out.add( "node " + alias );
		if( outvar != null )
			out.add( outvar );
		return( out );
	}

	/**
	 * The sequences of the input nodes' tuples plus the output variable. The set is kept across
	 * calls and returned itself.
	 */
	public Set<String> getOutputSequenceVars()
	{
		for( String in : input )
		{
			FlowNode node = graph.getNode( in );
			if( node != null )
				outputSequenceVars.addAll( node.getOutputSequenceVars() );
		}
		if( outvar != null )
			outputSequenceVars.add( outvar );
		return( outputSequenceVars );
	}

	/**
	 * @param name variable name, with its leading '$'
	 * @param emptyOk whether a null or empty name passes
	 * @return whether the name is a valid variable name
	 */
	public static boolean isVarNameValid( String name, boolean emptyOk )
	{
		if( (name == null) || (name.length() == 0) )
			return( emptyOk );
		return( VARNAME.matcher( name ).matches() );
	}

	/**
	 * Calculates the variables read by this node into invars.
	 */
	public void findVars()
	{
	}

	/**
	 * Adds the variables referenced in the string to invars. A null string adds nothing.
	 */
	protected void searchVars( String s )
	{
		if( s == null )
			return;
		Set<String> vars = graph.locateVars( s );
		if( vars != null )
			invars.addAll( vars );
	}

	/**
	 * Checks the alias and the output variable name.
	 * @param colError list to add the error messages to
	 */
	public void validateInput( List<CompileError> colError )
	{
		if( !isVarNameValid( alias, false ) )
			colError.add( new CompileError( -1, "CDHEN0530E.compile.aliasinvalid", alias ) );
		if( !isVarNameValid( outvar, true ) )
			colError.add( new CompileError( -1, "CDHEN0620E.compile.outvarinvalid", outvar ) );
	}

	/**
	 * Reports a missing input operator and a missing input variable, each separately, for the
	 * nodes that read one sequence of one input.
	 */
	protected void validateInopAndInvar( List<CompileError> colError )
	{
		if( input.size() <= 0 )
			colError.add( new CompileError( -1, "CDHEN0580E.compile.inputmissing", alias ) );
		if( (invar == null) || (invar.length() <= 0) )
			colError.add( new CompileError( -1, "CDHEN0600E.compile.invarmissing", alias ) );
	}

	/**
	 * Builds the runtime operator of this node. The operators of the input nodes already exist.
	 */
	public abstract CodeFragment getCode( ExecutionContext exeContext ) throws DamiaException;

	@Override
	public String toString()
	{
		return( nodeType + " " + alias + " " + input + " -> " + getOutvar() + "\n" );
	}
}
