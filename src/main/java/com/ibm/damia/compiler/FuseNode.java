/*
 * Compile-time graph node for a two-input fuse (join) step that becomes a runtime Fuse operator.
 * It records the outer and inner input aliases, a map of bind variables, the join type and an
 * abort threshold. validateInput requires two inputs and valid bind-variable names, and findVars
 * publishes the bind-variable keys as visible variables. getCode wires the Fuse to the graph's
 * operators for both inputs, and the output sequence variables are the union of both inputs' sets,
 * looked up through the graph by alias.
 */
package com.ibm.damia.compiler;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.runtime.ExecutionContext;
import com.ibm.damia.runtime.operators.BaseOperator;
import com.ibm.damia.runtime.operators.Fuse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FuseNode extends FlowNode
{
	static String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	
	/**
	 * Keyed by output variable name with the input variable as the value, as addBindVar stores
	 * them. A non-null map handed to init replaces this one and is then shared with the caller.
	 */
	private HashMap<String, String> bindvars = new HashMap<String, String>();
	protected String outerOp;
	protected String innerOp;
	private int joinType = DamiaConstants.INNER_JOIN;
	private int abortThreshold = 0;
	
	public FuseNode(String alias, String outer, String inner, HashMap<String, String> bindvars) {
		super(alias, new String[]{outer,inner},null);
		init(alias, outer, inner, bindvars); 
	}
	
	public FuseNode(String alias, String outer, String inner, HashMap<String, String> bindvars, int joinType) {
		super(alias, new String[]{outer,inner},null);
		init(alias, outer, inner, bindvars); 
		this.joinType = joinType;
	}


	public void init(String alias, String outer, String inner, HashMap<String, String> bindvars) {
		this.nodeType = NodeType.FUSE;
		if (bindvars != null)
			this.bindvars = bindvars; 
		this.outerOp = outer;
		this.innerOp = inner;
	}

	protected void setOuterOp( String outer )
	{ 
		this.outerOp = outer;
	}

	protected void setInnerOp( String inner )
	{ 
		this.innerOp = inner;
	}

	protected void setJoinType( int joinType )
	{ 
		this.joinType = joinType;
	}
	
	public void setAbortThreshold(int tReq)
	{
		abortThreshold = tReq;
	}
	
	public void addBindVar(String invar, String outvar) { 
		// The output name becomes the key, so adding the same outvar twice keeps only the last
		// input variable.
		bindvars.put(outvar, invar);
	}
	public Set<String>getBindVars() {
		// Returns a copy of the keys, so callers cannot change the node's map through it.
		return new HashSet<String>(bindvars.keySet());
	}
	


	/** Calculates graphs fields that can be seen by this node.
	 * 
	 */
	public void findVars() {
		invars.addAll( bindvars.keySet() );
	}    

	@Override
	public void validateInput(List<CompileError> colError) {
		super.validateInput(colError);
		// A fuse needs both an outer and an inner input; one or none is reported as a
		// missing-input error.
		if (input.size() <= 1)
			colError.add(new CompileError(-1, "CDHEN0580E.compile.inputmissing", alias));

		Iterator<Map.Entry<String,String>> itr = bindvars.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String,String> bindEntry = itr.next();
			String varName = bindEntry.getKey();
			if (!isVarNameValid(varName,false))
				colError.add(new CompileError(-1,"CDHEN0540E.compile.bindvarinvalid",
						alias, varName));
		}

	}

	/** Returns the FragmentCode prepared for this node type at a location
	 * that can see all input variables and the proper vars malloc'd.
	 * 
	 */
	@Override
	public CodeFragment getCode(ExecutionContext exeContext){
		return new CodeFragment(getOperator(exeContext));
	}

	private BaseOperator getOperator(ExecutionContext exeContext) {
		Fuse op = new Fuse();
		op.setContext( exeContext );
		op.setInOps( getGraph().getOp( outerOp ),
				getGraph().getOp( innerOp ) );
		
		op.setBindVars( bindvars );
		
		op.setJoinType(joinType);
		
		// A left outer join gives the Fuse the inner side's sequence variables, and a right outer
		// join gives it the outer side's; other join types set neither.
		if (joinType == DamiaConstants.LEFT_OUTER_JOIN) {
			op.setOutputSequenceVarsForInner(graph.getNode(innerOp).getOutputSequenceVars());
		}
		if (joinType == DamiaConstants.RIGHT_OUTER_JOIN) {
			op.setOutputSequenceVarsForOuter(graph.getNode(outerOp).getOutputSequenceVars());
		}
		
		op.setAbortThreshold(abortThreshold);

		return op;
	}

	/**
	 * Get output sequence vars for this operation.
	 */
	@Override
	public Set<String> getOutputSequenceVars() {
		// Accumulates into the inherited set on each call, recursing through the graph into each
		// input node; because it is a set, repeated calls add no duplicates.
		outputSequenceVars.addAll(graph.getNode(outerOp).getOutputSequenceVars());
		outputSequenceVars.addAll(graph.getNode(innerOp).getOutputSequenceVars());
		 return outputSequenceVars;
	}

}
