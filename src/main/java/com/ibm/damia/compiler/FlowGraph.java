/*
 * Holds the nodes of a program by alias, orders them into an execution plan by the variables they
 * need and produce, validates them and creates their runtime operators inside a work unit. Nodes
 * and input variables must be added first; compile then runs the stages in order: an optional
 * restriction to the subtree of a chosen operator, dependency ordering, rewriting, validation,
 * operator creation and the choice of output sequence. Operators are created in plan order and
 * stored by alias, so each node can find the operators of its inputs. Errors from all stages
 * collect in one list instead of being thrown.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.damia.VarInfo;
import com.ibm.damia.compiler.rewrite.RewriteEngine;
import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.runtime.MashupWorkUnitImpl;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.util.FunctionUtils;
import com.ibm.damia.util.RegexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flow graph is the central figure for a DAMIA program.
 * Execution plan is in the flow graph. 
 * 
 *  FlowGraph -&gt; FlowNode -&gt; CodeFragment -&gt; BaseOperator
 * 
 */
public class FlowGraph 
{
	protected static final boolean 	CODEGENSTRING	= false; 
	
	public static final String 		CLASSNAME_PREFIX = "Mashup";

    static String copyright() {
        return "\n\nLicensed Materials - Property of Acme Works\nPackage: com.ibm.damia\n(C) Copyright Acme Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n";
    }
    
    public static final String[] DUMMY_OUTPUT_SEQUENCE = new String[] {"null"};

    public static final String NEWLINE = System.getProperty("line.separator");

    public static final String INPUTVAR_TYPE_DERIVED = "DERIVED";
    public static final String COMPILE_OPTION_FORMAT = "format";
    public static final String SUPPORTED_FORMAT_JSON = "json";
    public static final String SUPPORTED_FORMAT_XML  = "xml";
    public static final String COMPILE_OPTION_OP = "op";
    public static final String COMPILE_OPTION_SEQ = "seq";
    public static final String COMPILE_OPTION_TOPK = "topk";

    public static final String SERVER_OUTPUT_LIMIT = "50"; 
    
    /** Mapping from alias to graph node */
    private Map<String,FlowNode> graph = new HashMap<String,FlowNode>();

    /** Plan that follows execution order */
    private List<FlowNode> execPlan;
    
    /**
     * Alias to runtime operator, filled in plan order during compile and read by nodes through
     * getOp while their own operators are built.
     */
    private Map<String,BaseOperator> operGraph = new HashMap<String,BaseOperator>();
    
    /** the top of the eventual execution plan */
    private FlowNode root;

	/** Compile error list */
    private List<CompileError> errors = new ArrayList<CompileError>();

    /** Generated java code */
    private String runtimeCode;
    
    private String runtimeClassName;
    
    /**
     * Receives the root operator, the input variables and the namespace map when compile creates
     * the operators; getRuntimeInstance returns it.
     */
    private MashupWorkUnitImpl wrkUnit;

    private boolean inPreview = false;

    /**
     * Keyed by bind variable name, which addInputVar always prefixes with '$'.
     */
    private Map<String, VarInfo> inputVars = new HashMap<String, VarInfo>();

    /** Custom and reserved namespace mappings */
	private Map<String,String> nsprefix;
	
    public FlowGraph()
    {
    	inPreview = false;
    	nsprefix = new HashMap<String,String>();
    	// Every graph starts with the construct namespace prefix mapped; callers may add more or
    	// overwrite it.
    	addNamespacePrefixMapping( DamiaConstants.CONSTRUCT_NS_PREFIX, DamiaConstants.CONSTRUCT_NS_URI );
    	wrkUnit = new MashupWorkUnitImpl();
    }
    

    public FlowGraph( boolean previewFlag )
    {
    	inPreview = previewFlag;
       	nsprefix = new HashMap<String,String>();
    	addNamespacePrefixMapping( DamiaConstants.CONSTRUCT_NS_PREFIX, DamiaConstants.CONSTRUCT_NS_URI );
    	wrkUnit = new MashupWorkUnitImpl();     
    }
    
    /**
     * Replaces the whole alias map; the nodes in it are not given this graph, unlike nodes passed
     * to addNode.
     */
    void setGraph( Map<String,FlowNode> g )
    {
    	graph = g;
    }
    
    public String getRuntimeCode()
    {
    	return( runtimeCode );
    }
    
    public String getRuntimeClassName()
    {
    	return( runtimeClassName );
    }
    
	public MashupWorkUnit getRuntimeInstance()
	{
		return( wrkUnit );
	}
	
	/**
	 * Add a node to the graph. The alias shall be unique reference
	 * @param node node to add
	 * @return 0 on success, -1 if a node with the same alias exists
	 */
    public int addNode( FlowNode node )
    {
    	// A node without an alias gets a generated one built on "$op"; a duplicate alias is logged
    	// and rejected, leaving the existing node in place.
    	if( node.getAlias() == null )
    		// a node without alias, we make one upon the given prefix
    		node.setAlias( FunctionUtils.uniqid("$op") );
    	else if( graph.containsKey( node.getAlias() ) )
    	{
    		logError( "CDHEN0720E.compile.nodeexists", node.getAlias() );
    		return -1;
    	}
		graph.put( node.getAlias(), node  );
		// Nodes reach the graph through this link when they look up input operators.
		node.setGraph( this  ); // node is aware of the graph now.
		return 0;
    }

    public FlowNode getNode( String var )
    {
    	return( graph.get(var) );
    }
    
    public BaseOperator getOp( String var )
    {
    	return( operGraph.get(var) );
    }
    
    public void addOpNode( String var, BaseOperator op )
    {
    	operGraph.put(var, op);
    }
    
    public void removeNode( FlowNode node )
    {
    	graph.remove( node.getAlias() );
    	// The plan exists only after ordering, so before compile only the alias map changes.
    	if( execPlan != null )
    		execPlan.remove( node );
    }

    public FlowNode getRootNode()
    {
    	return( root );
    }
    
    public void addNamespacePrefixMapping(String prefix, String uri)
    {
    	nsprefix.put(prefix, uri);
    }
    
    public String getNamespaceUri(String prefix) 
    {
    	return( nsprefix.get(prefix) );
    }
    
	public Map<String,String> getNSMap()
	{
		return( nsprefix );
	}
	
    public void addInputVar( String name, String type, String bindvar,
                             String value, String prompt )
    {
        addInputVar( name, type, bindvar, value, prompt, false );
    }

    public void addInputVar( String name, String type, String bindvar,
    						String value, String prompt, boolean skipUrlEscaping )
    {
    	// The bind name defaults to the variable name and always gets a leading '$': name "zip"
    	// with no bind name is stored under "$zip". A later call with the same bind name replaces
    	// the earlier entry.
    	if( bindvar == null )
    		bindvar = name;
    	if( bindvar.charAt(0) != '$' )
    		bindvar = "$" + bindvar;
        // The flag is negated: skipUrlEscaping true stores false.
        inputVars.put( bindvar, new VarInfo(name, type, bindvar, value, prompt, !skipUrlEscaping) );    
    }
    
    public void logError( String msgKey, String...args )
    {
    	errors.add( new CompileError( -1, msgKey, args ) );
    }
    
    public List<CompileError> getErrors()
    {
    	return( errors );
    }
    
    public boolean hasError()
    {
    	return errors.size() > 0;
    }
    
    public boolean getInPreview()
    {
    	return inPreview;
    }
    
    /**
     * Compile plan
     * @return 0 for success, -1 for failure
     */
    public int compile( Map<String,String> outopts ) throws DamiaException
    {
    	// Cleared so an earlier result is not left over from a previous compile.
    	runtimeCode = null;
    	int iTopk = 0;
    	String outSeq = null;
    	String topOp  = null;
    	// Options name the operator to run ("op"), a numeric "topk", '#'-separated sequences
    	// ("seq") and an output "format"; without options the whole graph is compiled.
    	if( outopts != null ) 
    	{
    		topOp = outopts.get(COMPILE_OPTION_OP);
    		FlowNode node = getNode( topOp );
    		if( node == null ) {
    			// An unknown operator is only logged when no error is recorded yet, so earlier
    			// errors stay the first ones reported; compile fails either way.
    			if( !hasError() )
    				logError( "CDHEN0160E.previewopmissing", topOp );
    			return -1;
    		}
    		
    		// check the "topk" option
    		String sTopk = outopts.get( COMPILE_OPTION_TOPK );
    		if( sTopk != null ) {
    			try {
    				// A value that is not an integer, such as "ten", logs an error and stops
    				// compiling.
    				iTopk = Integer.parseInt( sTopk );
    			}
    			catch( NumberFormatException nfe ) {
    				logError( "CDHEN0730E.compile.invalidtopk", sTopk );
    				return -1;
    			}
    		}
    		outSeq = outopts.get(COMPILE_OPTION_SEQ);
    	}

    	// Stage 1 - Order Operators
    	if( orderOperators( topOp ) != 0 )
    		return -1;
    	
    	// Stage 2 - Create Plan
    	if( execPlan == null || execPlan.size() <= 0 )
    	{  
    		// Also reached when the graph has no nodes, because ordering then succeeds with an
    		// empty plan.
    		logError( "CDHEN0700E.compile.noexecplan" );
    		return -1;
    	}
    			
		// Stage 2.5 - Rewrite the plan if necessary
        RewriteEngine.analyze( this );

    	// Stage 3 - Validate Operators
    	validateOperators();
    	// All node errors are gathered first, so one failed compile reports every invalid node.
    	if( hasError() )
    		return -1;

    	// Instantiate the runtime operators
    	generateJavaInitOperators();
    	// The last node in the plan is its root, and its operator was handed to the work unit as
    	// the root operator.
    	FlowNode lastOp = execPlan.get( execPlan.size() - 1 );
    	
    	// Stage 4 - Generate Output
    	// Decide what op to run and what seq to output
    	if( topOp != null ) 
    	{
    	    String[] seq;
    	    if( outSeq == null )
    	        seq = null;   // no sequence named: the preview shows every sequence of each tuple
    	    else
    	    {
    	        // "title#price" becomes {"title", "price"}; any name that fails the variable name
    	        // check stops compiling.
    	        seq = outSeq.split( "#" );
    	        for( String val : seq ) 
    	        {
    	        	if( !FlowNode.isVarNameValid( val, false ) ) {
    	        		logError( "CDHEN0740E.compile.invalidseq", val );
    	        		return -1;
    	        	}
    	        }
    	    }
    		String format = outopts.get(COMPILE_OPTION_FORMAT);
    		// Only "json", "xml" or no format pass; anything else is an error.
    		if( format != null && !SUPPORTED_FORMAT_JSON.equals(format) && !SUPPORTED_FORMAT_XML.equals(format) )
    		{
    			logError( "CDHEN0750E.compile.invalidfmt", format );
    			return -1;
    		}
    		// In this branch the work unit gets an array of sequence names, which may be null;
    		// otherwise it gets the single output variable of the last node.
    		wrkUnit.setOutSequence( seq );
    	}
    	else
    	{
    		outSeq = lastOp.getOutvar();
    		if( outSeq == null ) {
    			logError( "CDHEN0760E.compile.nooutvar", lastOp.alias );
    			return -1;
    		}
			wrkUnit.setOutSequence( outSeq );
    	}
    	return 0;
    }

    private void generateRuntimeCodeAsString( boolean preview,String[] seq,String outSeq  )
    throws DamiaException 
    {
        StringBuilder sb = new StringBuilder();
        generateJavaClassHeader( sb );
        generateJavaInitOperators( sb );
        generateJavaInitNVP( sb );
        generateJavaInitNSContext( sb );
        if( preview )
        	generateJavaInitMethod( sb, seq );
        else
        	generateJavaInitMethod( sb,  outSeq );
        generateJavaClassFooter( sb );
        runtimeCode = sb.toString();
    }

    public void getSubTree( String topOp, Set<String>  opArr  )
    {
    	// This collects the alias of topOp and, recursively, all of its children. An unknown alias,
    	// or one already collected (a shared branch or a loop), adds nothing.
    	FlowNode node = getNode( topOp );
    	if( node == null || !opArr.add( node.alias ) )
    		return;
        // Children are aliases, so the recursion goes down through the alias map.
        Set<String>  children = node.getChildren();
        if( children == null )
        	return;
        for( String child : children ) 
        	getSubTree( child, opArr );
    }
    
    /**
     * 	Return the full URL of Import operators in this mashup
     * 
     * @return the input sources of the Import operators in the plan
     */
    public ArrayList<String> getInputSources() 
    {
    	final ArrayList<String> srcList =  new ArrayList<String>();
    	// Walks execPlan, which orderOperators sets, so this needs compile or orderOperators to
    	// have run; only Import nodes with a non-null source are listed.
    	for( FlowNode node : this.execPlan )
    	{
    		if( node instanceof ImportNode )
    		{
    			final String srcURL = ((ImportNode) node).getInputSource();
    			if( srcURL != null )
    				srcList.add( srcURL );
    		} 
    	}
    	return( srcList );
    }

    
    /**
     * 	Load content properties from source and save in the ContentRetriever
     * 
     * @param cr retriever receiving the content properties
     * @return the source keys returned by the Import operators
     */
    public List<String> loadSourceContentProperties( ContentRetriever cr ) 
    {
    	final List<String> srcKeys =  new ArrayList<String>();
    	for( FlowNode node : this.execPlan )
    	{
    		if( node instanceof ImportNode )
    		{
    			// Each Import node stores its properties in the retriever; only non-null keys are
    			// returned.
    			final String srcKey = ((ImportNode) node).loadContentProperties( cr );
    			if( srcKey != null )
    				srcKeys.add( srcKey );
    		} 
    	}
    	return( srcKeys );
    }
    
    /**
     * General DAMIA method for ordering operators to be run in the
     * runtime.  It will reorder the operator relationships into 
     * sequential execution. 
     *
     * A side effect is that it fixes the root of the plan
     * return 0 for success, -1 on error
     */
    int orderOperators( String topOp )
    {
    	// Aliases still waiting to be scheduled; whole graph without a chosen operator, else the
    	// chosen subtree.
    	Set<String> vararr = null;
    	if( topOp == null )
    		vararr = new HashSet<String>( graph.keySet() );
    	else
    	{
    		vararr = new HashSet<String>();
    		getSubTree( topOp, vararr );
    	}
    	
    	execPlan = new ArrayList<FlowNode>();
        // Variables available so far, seeded with the input bind variables. In a full compile
        // DERIVED inputs are left out, so nodes that use them wait until a node produces them.
        Set<String>  dependArr = new HashSet<String>();
        
        // Eventually it will contain all we've added to be executed
        for( String bvar : inputVars.keySet() )
        {
        	VarInfo inputVar = inputVars.get( bvar );
        	if( topOp == null && INPUTVAR_TYPE_DERIVED.equalsIgnoreCase( inputVar.getType() ) ) {
        		continue;
        	}
            dependArr.add(bvar);
        }
    	// Each pass schedules every waiting node whose variables are all available and continues
    	// until none are waiting. A node scheduled in a pass makes its outputs available to nodes
    	// visited later in the same pass.
    	while( vararr.size() > 0 )
    	{
            boolean isexecutable;
            boolean nodeAdded = false;
            
            for (final Iterator<String> iter = vararr.iterator(); iter.hasNext(); ) 
            {
                isexecutable = true;
                final String nodename = iter.next();
                final FlowNode node = getNode(nodename);
                final Set<String> input = node.getDependentVars(); // params
                // After removing the available variables, any variable left means this node must
                // wait for another pass.
                if (input != null && input.size() > 0) 
                {
                    input.removeAll( dependArr ); // remove all we've added
                    if (input.size() > 0) 
                    {
                        isexecutable = false; // not all input provided
                    }
                }
                if (isexecutable) 
                {
                    this.execPlan.add(node);
                    iter.remove();
                    dependArr.addAll( node.getOutVars() );
                    nodeAdded = true;
                } /* handle cases where var has a value yet not the position in the iterator */
                else if( node.nodeType == FlowNode.NodeType.FUSE )
                {
                	final Set<String> bindvars = ((FuseNode)node).getBindVars();
                	if( bindvars != null )
                	{
                		for( String s : bindvars )
                		{
                			if( !dependArr.contains(s) )
                			{
                				dependArr.add( s );
                				nodeAdded = true;
                			}
                		}
                	}
                }
            }

            // A pass with no progress means the waiting nodes need variables nothing will produce,
            // or need each other. For example, if A needs $b from B and B needs $a from A, neither
            // runs, and the error lists "A B ".
            if( !nodeAdded ) // not a single node added, cycle detected
            {
    			String err = "";
    			for( String var : vararr ) {
    				err += var + ' ';
    			}
    			logError( "CDHEN0710E.compile.badplan", err );
    			// Every node is still validated, so its own errors are reported with this one.
    			for( FlowNode node : execPlan )
    				node.validateInput( errors );
    			for( String var : vararr )
    				getNode( var ).validateInput( errors );
    			return -1;
            }
		}

    	if( !this.execPlan.isEmpty() )
    		this.root = this.execPlan.get( this.execPlan.size() - 1 );
		
		return 0;
	}
        
    /**
     *  Locate variable references from an input string leadin with a $ character
     * 
     * @param inpStr
     * @return  variables with preceding '$' character if found/exist, otherwise null 
     */
    public Set<String> locateVars( final String inpStr )
    {
        // Group 2 is the $name itself; groups 1 and 3 take optional surrounding braces, so
        // "{$city}" and "$city" both give "$city".
        final String[][] aasMatch = RegexUtils.preg_match_all(
        				"(\\{[^{$]*)?(\\$[a-zA-Z_\\x7f-\\xff][a-zA-Z0-9_\\x7f-\\xff]*)([^}$]*\\})?", 
        				inpStr );

        // Null is returned unless at least three groups come back.
        if( aasMatch == null || aasMatch.length <= 2 )
        	 return( null );
        final Set<String> result = new HashSet<String>();
        for( String s : aasMatch[2] )
        	result.add( s );
        return( result );
    }
    
    // VALIDATE THE OPERATORS
    
	private void validateOperators() 
	{
    	for( FlowNode node : execPlan )
			node.validateInput( errors );
	}

	// GENERATE JAVA CODE
	
    private void generateJavaClassHeader( StringBuilder sb )
    {
    	// Each generated class gets a new name built on "Mashup".
    	this.runtimeClassName = FunctionUtils.uniqid( CLASSNAME_PREFIX );
        sb.append( "package com.ibm.damia.user;" ).append( NEWLINE );
        sb.append( NEWLINE );
        sb.append( "import java.util.Map;" ).append( NEWLINE );
        sb.append( "import java.util.HashMap;" ).append( NEWLINE );
        sb.append( "import java.util.List;" ).append( NEWLINE );
        sb.append( "import java.util.ArrayList;" ).append( NEWLINE );
        sb.append( "import com.ibm.damia.DamiaException;" ).append( NEWLINE );
        sb.append( "import com.ibm.damia.runtime.datamodel.DamiaSequence;" ).append( NEWLINE );
        sb.append( "import com.ibm.damia.runtime.MashupWorkUnitImpl;" ).append( NEWLINE );
        sb.append( "import com.ibm.damia.runtime.operators.*;" ).append( NEWLINE );
        sb.append( "import com.ibm.damia.VarInfo;" ).append( NEWLINE );
        sb.append( NEWLINE );
        sb.append( "public  class " ).append( runtimeClassName )
        				.append( " extends  MashupWorkUnitImpl " ).append( " {" ).append( NEWLINE );
        sb.append( NEWLINE );
    }

    private void generateJavaInitOperators(StringBuilder sb) 
    throws DamiaException
    {
        // No code is generated once errors are recorded.
        if( hasError() )
            return;
        CodeFragment code = null;
        sb.append( "    public   BaseOperator  initOperators() {" ).append( NEWLINE );
    	for( FlowNode node : execPlan )
    	{
    		code = node.getCode( wrkUnit );
    		sb.append( code.getJavaCode() );
    	}
        // The generated method returns the variable named after the last plan node's alias, its
        // root.
        sb.append( "        return " ).append( execPlan.get( execPlan.size()-1 ).getAlias() ).append( ';' ).append ( NEWLINE );
        sb.append( "    }" ).append( NEWLINE );
    }

    private void generateJavaInitOperators() 
    throws DamiaException
    {
        if( hasError() )
            return;
        CodeFragment code = null;
    	// Each operator is stored before the next node is asked for code, so nodes later in the
    	// plan can look up the operators of their inputs through getOp.
    	for( FlowNode node : execPlan )
    	{
    		code = node.getCode( wrkUnit );
    		addOpNode( node.getAlias(), code.getBaseOperator() );
    	}
    	// code holds the last node's fragment, so the plan's last operator becomes the work unit's
    	// root. This needs a non-empty plan, which compile checks before it gets here.
    	wrkUnit.init( code.getBaseOperator(), inputVars, nsprefix );
    }
    
    private Map<String,DamiaSequence> generateJavaInitNVP()
    throws DamiaException
    {
    	Map<String,DamiaSequence> nvp = new HashMap<String,DamiaSequence>();
        for( String bvar : inputVars.keySet() )
        {
        	VarInfo info = inputVars.get( bvar );
        	// Each input variable becomes a sequence built from its name and value.
        	nvp.put( bvar, DamiaSequence.createSequence(info.getName(), info.getValue()) );
        }
    	return nvp;
    }

    private void generateJavaInitNVP( StringBuilder sb )
    {
        sb.append( "    public   Map<String, VarInfo>  initNVP()  throws DamiaException" ).append( NEWLINE );
        sb.append( "    {" ).append( NEWLINE );
        sb.append( "        Map<String, VarInfo>  nvp = new HashMap<String,VarInfo>();" ).append( NEWLINE );
    	for( String bvar : inputVars.keySet() )
    	{
    		VarInfo info = inputVars.get( bvar );
    		// Each field is written between double quotes exactly as it is stored.
    		sb.append( "        nvp.put( \"" ).append( bvar ).append( "\"," )
    			.append( "new VarInfo(" + "\"" + info.getName() + "\","
    									+ "\"" + info.getType() + "\","
    									+ "\"" + info.getBindVarName() + "\"," 
    									+ "\"" + info.getValue() + "\"," 
    									+ "\"" + info.getPrompt() + "\"));" );
    	}
        sb.append( "        return nvp;" ).append( NEWLINE );
        sb.append( "    }" ).append( NEWLINE );
    }
    
 	private void generateJavaInitNSContext( StringBuilder sb ) 
	{
        sb.append( "    public  Map<String,String>  initNSContext()" ).append( NEWLINE );
        sb.append( "    {" ).append( NEWLINE );
        sb.append( "        Map<String,String>  ctxt = new HashMap<String,String>();" ).append( NEWLINE );
    	for( String var : nsprefix.keySet() )
    	{
    		String uri = nsprefix.get( var );
    		// Each prefix and URI is written as a quoted literal in a put call.
    		sb.append( "        ctxt.put( \"" ).append( var ).append( "\",\"" ).append( uri ).append( "\");" ).append( NEWLINE );
    	}
        sb.append( "        return ctxt;" ).append( NEWLINE );
        sb.append( "    }" ).append( NEWLINE );
	}
    
    private void generateJavaInitMethod( StringBuilder sb, String seq )
    {
        sb.append( "    public void  init()  throws DamiaException" ).append( NEWLINE );
        sb.append( "    {" ).append( NEWLINE );
        sb.append( "        init( initOperators(), " ).append( "initNVP(), initNSContext() );" ).append( NEWLINE );
        // The single-name form is used for a normal run.
        sb.append( "        setOutSequence( \"" ).append( seq ).append( "\" );" ).append( NEWLINE );
        sb.append( "    }" ).append( NEWLINE );
        sb.append( NEWLINE );
     }

    private void generateJavaInitMethod( StringBuilder sb, String[] seq )
    {
        sb.append( "    public void  init()  throws DamiaException" ).append( NEWLINE );
        sb.append( "    {" ).append( NEWLINE );
        sb.append( "        init( initOperators(), " ).append( "initNVP(), initNSContext() );" ).append( NEWLINE );
        sb.append( "        setOutSequence( new String[] { " );
        // A null array produces an empty array literal, "new String[] { }".
        int n = seq == null ? 0 : seq.length;
        for( int i = 0; i < n; i++ ) {
        	if( i > 0 ) sb.append( ',' );
        	sb.append( "\"" ).append( seq[i] ).append( "\"" );
        }
        sb.append( "} );" ).append( NEWLINE );
        sb.append( "    }" ).append( NEWLINE );
        sb.append( NEWLINE );
     }

    private void generateJavaClassFooter( StringBuilder sb )
    {
        sb.append( "}" ).append( NEWLINE );
    }
    
    @Override
    public String toString()
    {
    	// Before ordering has run there is no plan, so a fixed message is returned.
    	if( execPlan == null )
    		return( "Plan not generated!\n" );
    	StringBuilder sb = new StringBuilder();
    	for( FlowNode node : execPlan )
			sb.append( node.toString() );
    	return( sb.toString() );
    }
    
}
