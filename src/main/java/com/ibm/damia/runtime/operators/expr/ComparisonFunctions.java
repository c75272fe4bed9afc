/*
 * Implements the comparison predicates of the expression language, each returning a new one-item
 * sequence named seqname that holds true or false. The six relational classes first require
 * exactly two parameters and read them through the inherited getAtomicSeq. They then compare every
 * item of the first sequence with every item of the second using DamiaAtomic.compareTo, answering
 * true on the first pair that satisfies the relation. A type-mismatch error is rethrown, any other
 * DamiaException is recorded on the execution context and yields false, and TrueExpr and FalseExpr
 * return constants without looking at their inputs.
 */
package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;

public class ComparisonFunctions {
	
	static final String copyright() {return
	 ("\n\n" +
			  "Licensed Materials - Property of IBM\n" +
			  "Package: com.ibm.damia\n" +
			  "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n" +
			  "US Government Users Restricted Rights - Use, duplication or\n" +
			  "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n");
	}
	
	public static class EqExpr extends DamiaFunction {
		public EqExpr() {
		}
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException  {
			// The count is checked before getAtomicSeq is called with indexes 0 and 1, so a wrong
			// number of arguments fails with the argument-count message instead of an index error.
			if( parms.length != 2)
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",new String[]{"EQUAL","2"});
			DamiaSequence seq1 = getAtomicSeq(parms,0);
			DamiaSequence seq2 = getAtomicSeq(parms,1);
			DamiaSequence seq = new DamiaSequence(seqname);
			try {
				// The match is existential over all pairs: with seq1 (1, 5) and seq2 (5), i=0
				// gives compareTo 1 vs 5 (not zero), then i=1, j=0 gives 0 and the result is true;
				// if either sequence is empty the loops never run and the result is false.
				for ( int i = 0; i < seq1.numItems(); i++ ) 
					for ( int j = 0; j < seq2.numItems(); j++ ) {
						// The cast relies on getAtomicSeq having produced items whose values are
						// DamiaAtomic; compareTo may throw a DamiaException, which ends both loops
						// at once.
						int ret = ((DamiaAtomic)seq1.getItem(i).getItemValue()).compareTo
						((DamiaAtomic)seq2.getItem(j).getItemValue());
						if ( ret == 0 ) {
							seq.addItem(DamiaItem.ITEM_TRUE);
							// Returning at the first match skips the remaining pairs, so a later
							// pair can neither change the answer nor raise an error.
							return seq;
						}
					}
			} catch (DamiaException e) {
				// Only the uncomparable-types error propagates to the caller; any other
				// DamiaException is added as a non-fatal error and control falls through to the
				// false result, even if untested pairs might have matched.
				if( e.getMsgKey().contentEquals("CDHEN2070E.expression.types_uncomparable") )
					throw e;
				else
					context.exeContext.addNonFatalError(e);
			}
			// Reached when no pair satisfied the relation, when either input was empty, or after a
			// non-fatal error was recorded.
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}
	
	public static class NeExpr extends DamiaFunction {
		public NeExpr() {
		}
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException {
			if( parms.length != 2)
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",new String[]{"NOT-EQUAL","2"});
			DamiaSequence seq1 = getAtomicSeq(parms,0);
			DamiaSequence seq2 = getAtomicSeq(parms,1);
			DamiaSequence seq = new DamiaSequence(seqname);
			try { 
				for ( int i = 0; i < seq1.numItems(); i++ ) 
					for ( int j = 0; j < seq2.numItems(); j++ ) {
						int ret = ((DamiaAtomic)seq1.getItem(i).getItemValue()).compareTo
						((DamiaAtomic)seq2.getItem(j).getItemValue());
						// This is "some pair differs", not the negation of EQUAL: seq1 (1, 2)
						// against seq2 (1) gives true at i=1 because 2 vs 1 is nonzero, even
						// though EQUAL on the same inputs is also true; false only when every pair
						// compares equal or an input is empty.
						if ( ret != 0 ) {
							seq.addItem(DamiaItem.ITEM_TRUE);
							return seq;
						}
					}
			} catch (DamiaException e) {
				if( e.getMsgKey().contentEquals("CDHEN2070E.expression.types_uncomparable") )
					throw e;
				else
					context.exeContext.addNonFatalError(e);
			}
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}
	
	public static class LtExpr extends DamiaFunction {
		public LtExpr() {
		}
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms)  throws  DamiaException{
			if( parms.length != 2)
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",new String[]{"LESS-THAN","2"});
			DamiaSequence seq1 = getAtomicSeq(parms,0);
			DamiaSequence seq2 = getAtomicSeq(parms,1);
			DamiaSequence seq = new DamiaSequence(seqname);
			try {
				for ( int i = 0; i < seq1.numItems(); i++ ) 
					for ( int j = 0; j < seq2.numItems(); j++ ) {
						int ret = ((DamiaAtomic)seq1.getItem(i).getItemValue()).compareTo
						((DamiaAtomic)seq2.getItem(j).getItemValue());
						// For seq1 (9, 3) and seq2 (4), 9 vs 4 is positive, then 3 vs 4 is
						// negative, so the result is true.
						if ( ret < 0 ) {
							seq.addItem(DamiaItem.ITEM_TRUE);
							return seq;
						}
					}
			} catch (DamiaException e) {
				if( e.getMsgKey().contentEquals("CDHEN2070E.expression.types_uncomparable") )
					throw e;
				else
					context.exeContext.addNonFatalError(e);
			}
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}
	
	public static class LeExpr extends DamiaFunction {
		public LeExpr() {
		}
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException{
			if( parms.length != 2)
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",new String[]{"LESS-THAN-OR-EQUAL","2"});
			DamiaSequence seq1 = getAtomicSeq(parms,0);
			DamiaSequence seq2 = getAtomicSeq(parms,1);
			DamiaSequence seq = new DamiaSequence(seqname);
			try {
				for ( int i = 0; i < seq1.numItems(); i++ ) 
					for ( int j = 0; j < seq2.numItems(); j++ ) {
						int ret = ((DamiaAtomic)seq1.getItem(i).getItemValue()).compareTo
						((DamiaAtomic)seq2.getItem(j).getItemValue());
						// Zero counts as a match here, so an equal pair alone makes the result
						// true.
						if ( ret <= 0 ) {
							seq.addItem(DamiaItem.ITEM_TRUE);
							return seq;
						}
					}
			} catch (DamiaException e) {
				if( e.getMsgKey().contentEquals("CDHEN2070E.expression.types_uncomparable") )
					throw e;
				else
					context.exeContext.addNonFatalError(e);
			}
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}
	
	public static class GtExpr extends DamiaFunction {
		public GtExpr() {
		}
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException {
			if( parms.length != 2)
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",new String[]{"GREATER-THAN","2"});
			DamiaSequence seq1 = getAtomicSeq(parms,0);
			DamiaSequence seq2 = getAtomicSeq(parms,1);
			DamiaSequence seq = new DamiaSequence(seqname);
			try {
				for ( int i = 0; i < seq1.numItems(); i++ ) 
					for ( int j = 0; j < seq2.numItems(); j++ ) {
						int ret = ((DamiaAtomic)seq1.getItem(i).getItemValue()).compareTo
						((DamiaAtomic)seq2.getItem(j).getItemValue());
						// True as soon as any item of the first sequence is greater than any item
						// of the second, e.g. (1, 7) against (5) at i=1.
						if ( ret > 0 ) {
							seq.addItem(DamiaItem.ITEM_TRUE);
							return seq;
						}
					}
			} catch (DamiaException e) {
				if( e.getMsgKey().contentEquals("CDHEN2070E.expression.types_uncomparable") )
					throw e;
				else
					context.exeContext.addNonFatalError(e);
			}
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}
	
	public static class GeExpr extends DamiaFunction {
		public GeExpr() {
		}
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException {
			if( parms.length != 2)
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",new String[]{"GREATER-THAN-OR-EQUAL","2"});
			DamiaSequence seq1 = getAtomicSeq(parms,0);
			DamiaSequence seq2 = getAtomicSeq(parms,1);
			DamiaSequence seq = new DamiaSequence(seqname);
			try {
				for ( int i = 0; i < seq1.numItems(); i++ ) 
					for ( int j = 0; j < seq2.numItems(); j++ ) {
						int ret = ((DamiaAtomic)seq1.getItem(i).getItemValue()).compareTo
						((DamiaAtomic)seq2.getItem(j).getItemValue());
						// Like GREATER-THAN but also true on an equal pair.
						if ( ret >= 0 ) {
							seq.addItem(DamiaItem.ITEM_TRUE);
							return seq;
						}
					}
			} catch (DamiaException e) {
				if( e.getMsgKey().contentEquals("CDHEN2070E.expression.types_uncomparable") )
					throw e;
				else
					context.exeContext.addNonFatalError(e);
			}
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}


	public static class TrueExpr extends DamiaFunction {
		public TrueExpr() {
		}
		/**
		 * Performs no argument-count check and ignores both context and parms, so it yields true
		 * for any inputs.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException{
			DamiaSequence seq = new DamiaSequence(seqname);
			seq.addItem(DamiaItem.ITEM_TRUE);
			return seq;
		}
	}
	
	public static class FalseExpr extends DamiaFunction {
		public FalseExpr() {
		}
		/**
		 * Like TrueExpr, it accepts any parameters and always yields a single false item.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws  DamiaException {
			DamiaSequence seq = new DamiaSequence(seqname);
			seq.addItem(DamiaItem.ITEM_FALSE);
			return seq;
		}
	}
}
