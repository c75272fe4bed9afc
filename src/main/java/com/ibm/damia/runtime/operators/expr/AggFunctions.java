package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaDouble;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaNumeric;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaUntypedAtomic;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregate expression functions. Each one runs over all items of all its arguments, so
 * SUM(SEQUENCE $a, SEQUENCE $b) adds the items of both.
 */
public class AggFunctions {

	/**
	 * MIN or MAX with DamiaAtomic.compareTo. An untyped value that reads as a number is compared
	 * as that number, as XPath casts untyped values to numbers here; other untyped values are
	 * compared as they are, so strings, dates and durations work too. The item found is
	 * returned unchanged.
	 */
	private static DamiaSequence extreme(DamiaFunction func, String seqname, DamiaSequence[] parms, String name, int sign) throws DamiaException {
		DamiaFunction.checkArgs(parms, name, 1, Integer.MAX_VALUE);
		DamiaItem best = null;
		DamiaAtomic bestValue = null;
		for (int i = 0; i < parms.length; i++)
			for (DamiaItem item : func.getAtomicSeq(parms, i)) {
				DamiaAtomic v = (DamiaAtomic) item.getItemValue();
				if (v instanceof DamiaUntypedAtomic) {
					try {
						v = DamiaNumeric.Cast((DamiaUntypedAtomic) v);
					} catch (DamiaException e) {
						// not a number: compared as untyped
					}
				}
				if (best == null || Integer.signum(v.compareTo(bestValue)) == sign) {
					best = item;
					bestValue = v;
				}
			}
		return (best == null) ? DamiaSequence.createEmptySequence(seqname) : DamiaSequence.createSequence(seqname, best);
	}

	/**
	 * The number of items of all arguments.
	 */
	private static int count(DamiaSequence[] parms) {
		int n = 0;
		for (int i = 0; i < parms.length; i++)
			n += parms[i].numItems();
		return n;
	}

	// MIN(sequence, ...): the smallest item; empty when there are no items
	public static class Min extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return extreme(this, seqname, parms, "MIN", -1);
		}
	}

	// MAX(sequence, ...): the largest item; empty when there are no items
	public static class Max extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return extreme(this, seqname, parms, "MAX", 1);
		}
	}

	// COUNT(sequence, ...): the number of items as an integer, 0 when there are none
	public static class Count extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "COUNT", 1, Integer.MAX_VALUE);
			return DamiaSequence.createSequence(seqname, new DamiaInteger(count(parms)));
		}
	}

	// SUM(sequence, ...): the sum of the numeric items, integer 0 when there are none
	public static class Sum extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "SUM", 1, Integer.MAX_VALUE);
			DamiaNumeric total = DamiaMathOp.sum(this, parms);
			return DamiaSequence.createSequence(seqname, total == null ? new DamiaInteger(0) : total);
		}
	}

	// AVG(sequence, ...): the sum divided by the count, so integers give a decimal; empty when
	// there are no items
	public static class Avg extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "AVG", 1, Integer.MAX_VALUE);
			DamiaNumeric total = DamiaMathOp.sum(this, parms);
			return DamiaMathOp.numericResult(seqname,
				total == null ? null : DamiaMathOp.arith('/', total, new DamiaInteger(count(parms))));
		}
	}

	// VARIANCE(sequence, ...): the population variance (the mean squared distance from the
	// mean) of the numeric items, as a double; empty when there are no items
	public static class Variance extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "VARIANCE", 1, Integer.MAX_VALUE);
			List<Double> values = new ArrayList<Double>();
			double sum = 0, sq = 0;
			for (int i = 0; i < parms.length; i++)
				for (DamiaItem item : getAtomicSeq(parms, i)) {
					values.add(DamiaDouble.Cast(getNumericItemValue(item)).toDouble());
					sum += values.get(values.size() - 1);
				}
			if (values.isEmpty())
				return DamiaSequence.createEmptySequence(seqname);
			double mean = sum / values.size();
			for (double d : values)
				sq += (d - mean) * (d - mean);
			return DamiaSequence.createSequence(seqname, new DamiaDouble(sq / values.size()));
		}
	}
}
