package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaDecimal;
import com.ibm.damia.runtime.datamodel.DamiaDouble;
import com.ibm.damia.runtime.datamodel.DamiaFloat;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaNumeric;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Numeric expression functions. Operands are read with getNumericItemValue, so untyped values
 * are cast and other non-numeric values are rejected. The operands of a binary operation are
 * promoted to the wider of their two types, in the order integer, decimal, float, double, and the
 * result has that type, except that dividing two integers gives a decimal.
 */
public class DamiaMathOp {

	/**
	 * The position of the type in the promotion order integer, decimal, float, double.
	 */
	static int rank(DamiaNumeric n) {
		return n instanceof DamiaInteger ? 0 : n instanceof DamiaDecimal ? 1 : n instanceof DamiaFloat ? 2 : 3;
	}

	/**
	 * a op b for op one of + - * /. Integer or decimal division by zero throws zero_divide;
	 * float and double division follow IEEE and give INF or NaN.
	 */
	static DamiaNumeric arith(char op, DamiaNumeric a, DamiaNumeric b) throws DamiaException {
		switch (Math.max(rank(a), rank(b))) {
		case 0:
			BigInteger i = ((DamiaInteger) a).toBigInt(), j = ((DamiaInteger) b).toBigInt();
			if (op == '+') return new DamiaInteger(i.add(j));
			if (op == '-') return new DamiaInteger(i.subtract(j));
			if (op == '*') return new DamiaInteger(i.multiply(j));
			// integer division continues as decimal division
		case 1:
			BigDecimal x = DamiaDecimal.Cast(a).toBigDecimal(), y = DamiaDecimal.Cast(b).toBigDecimal();
			if (op == '+') return new DamiaDecimal(x.add(y));
			if (op == '-') return new DamiaDecimal(x.subtract(y));
			if (op == '*') return new DamiaDecimal(x.multiply(y));
			if (y.signum() == 0)
				throw new DamiaException("CDHEN3069E.numeric.zero_divide", new String[]{a.toString(), b.toString()});
			return new DamiaDecimal(x.divide(y, MathContext.DECIMAL128));
		case 2:
			float f = DamiaFloat.Cast(a).toFloat(), g = DamiaFloat.Cast(b).toFloat();
			return new DamiaFloat(op == '+' ? f + g : op == '-' ? f - g : op == '*' ? f * g : f / g);
		default:
			double d = DamiaDouble.Cast(a).toDouble(), e = DamiaDouble.Cast(b).toDouble();
			return new DamiaDouble(op == '+' ? d + e : op == '-' ? d - e : op == '*' ? d * e : d / e);
		}
	}

	/**
	 * The numeric value of the single item of argument i, or null when the argument is empty.
	 */
	static DamiaNumeric operand(DamiaFunction func, DamiaSequence[] parms, int i) throws DamiaException {
		DamiaSequence seq = func.getAtomicSeq(parms, i);
		return seq.hasItems() ? func.getNumericItemValue(seq.getItem(0)) : null;
	}

	/**
	 * The sum of every item of every argument, or null when there is no item at all.
	 */
	static DamiaNumeric sum(DamiaFunction func, DamiaSequence[] parms) throws DamiaException {
		DamiaNumeric total = null;
		for (int i = 0; i < parms.length; i++)
			for (DamiaItem item : func.getAtomicSeq(parms, i)) {
				DamiaNumeric n = func.getNumericItemValue(item);
				total = (total == null) ? n : arith('+', total, n);
			}
		return total;
	}

	static DamiaSequence numericResult(String seqname, DamiaNumeric n) throws DamiaException {
		return (n == null) ? DamiaSequence.createEmptySequence(seqname) : DamiaSequence.createSequence(seqname, n);
	}

	private static DamiaSequence binary(DamiaFunction func, String seqname, DamiaSequence[] parms, String name, char op) throws DamiaException {
		DamiaFunction.checkArgs(parms, name, 2, 2);
		if (DamiaFunction.anyEmpty(parms))
			return DamiaSequence.createEmptySequence(seqname);
		return numericResult(seqname, arith(op, operand(func, parms, 0), operand(func, parms, 1)));
	}

	/**
	 * FLOOR or CEILING in the type of the operand; integers are returned as they are.
	 */
	private static DamiaSequence round(DamiaFunction func, String seqname, DamiaSequence[] parms, String name, boolean up) throws DamiaException {
		DamiaFunction.checkArgs(parms, name, 1, 1);
		DamiaNumeric n = operand(func, parms, 0);
		if (n == null || n instanceof DamiaInteger)
			return numericResult(seqname, n);
		if (n instanceof DamiaDecimal)
			return numericResult(seqname, new DamiaDecimal(((DamiaDecimal) n).toBigDecimal().setScale(0, up ? RoundingMode.CEILING : RoundingMode.FLOOR)));
		double d = DamiaDouble.Cast(n).toDouble();
		d = up ? Math.ceil(d) : Math.floor(d);
		return numericResult(seqname, (n instanceof DamiaFloat) ? new DamiaFloat((float) d) : new DamiaDouble(d));
	}

	// NUMERIC-UNARY-PLUS(number): the number unchanged
	public static class NumericUnaryPlus extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "NUMERIC-UNARY-PLUS", 1, 1);
			return numericResult(seqname, operand(this, parms, 0));
		}
	}

	// NUMERIC-UNARY-MINUS(number): the negated number, in the same type
	public static class NumericUnaryMinus extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "NUMERIC-UNARY-MINUS", 1, 1);
			DamiaNumeric n = operand(this, parms, 0);
			return numericResult(seqname, n == null ? null : arith('*', new DamiaInteger(-1), n));
		}
	}

	// NUMERIC-ADD(a, b)
	public static class NumericAdd extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return binary(this, seqname, parms, "NUMERIC-ADD", '+');
		}
	}

	// NUMERIC-SUM(a, ...): the sum of all items of all arguments; no items give an empty result
	public static class NumericSum extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "NUMERIC-SUM", 1, Integer.MAX_VALUE);
			return numericResult(seqname, sum(this, parms));
		}
	}

	// NUMERIC-SUBTRACT(a, b)
	public static class NumericSubtract extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return binary(this, seqname, parms, "NUMERIC-SUBTRACT", '-');
		}
	}

	// NUMERIC-MULTIPLY(a, b)
	public static class NumericMultiply extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return binary(this, seqname, parms, "NUMERIC-MULTIPLY", '*');
		}
	}

	// NUMERIC-DIVIDE(a, b): a decimal quotient for integers and decimals, rounded to 34 digits
	public static class NumericDivide extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return binary(this, seqname, parms, "NUMERIC-DIVIDE", '/');
		}
	}

	// NUMERIC-SQRT(number): a double
	public static class NumericSqrt extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "NUMERIC-SQRT", 1, 1);
			DamiaNumeric n = operand(this, parms, 0);
			return numericResult(seqname, n == null ? null : new DamiaDouble(Math.sqrt(DamiaDouble.Cast(n).toDouble())));
		}
	}

	// NUMERIC-POW(base, exponent): a double
	public static class NumericPow extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "NUMERIC-POW", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			return numericResult(seqname, new DamiaDouble(Math.pow(DamiaDouble.Cast(operand(this, parms, 0)).toDouble(),
				DamiaDouble.Cast(operand(this, parms, 1)).toDouble())));
		}
	}

	// NUMERIC-FLOOR(number)
	public static class NumericFloor extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return round(this, seqname, parms, "NUMERIC-FLOOR", false);
		}
	}

	// NUMERIC-CEILING(number)
	public static class NumericCeiling extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return round(this, seqname, parms, "NUMERIC-CEILING", true);
		}
	}

	// NUMERIC-FORMAT(number, pattern)
	public static class NumericFormat extends DamiaFunction {
		/**
		 * The pattern is a java.text.DecimalFormat pattern such as "#,##0.00", applied with the
		 * symbols of the client locale. Integers and decimals are formatted exactly.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "NUMERIC-FORMAT", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			DamiaNumeric n = operand(this, parms, 0);
			String pattern = getStringArgument(parms, 1).toString();
			DecimalFormat df;
			try {
				df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(context.exeContext.getClientLocale()));
			} catch (IllegalArgumentException e) {
				throw new DamiaException("CDHEN2082E.expression.pattern_invalid", new String[]{pattern, e.getMessage()});
			}
			Object value = rank(n) <= 1 ? DamiaDecimal.Cast(n).toBigDecimal() : (Object) DamiaDouble.Cast(n).toDouble();
			return DamiaSequence.createSequence(seqname, new DamiaItem(new DamiaString(df.format(value))));
		}
	}
}
