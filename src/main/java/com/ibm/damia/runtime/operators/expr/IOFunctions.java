package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaNumeric;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaUntypedAtomic;
import com.ibm.damia.util.DomUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * The functions that bring values into an expression (LITERAL, VARIABLE, SEQUENCE) and the one
 * that writes a result into the tuple (OUTPUT). The first three have no element children, so the
 * element the function context holds when they run is their own.
 */
public class IOFunctions {

	// LITERAL: the CDATA text of the element
	public static class Literal extends DamiaFunction {
		/**
		 * The string value of the item is always the text. Text that prints back as the same
		 * number (5, -2, 2.5) gives that number, so that GREATER-THAN(SEQUENCE $price, LITERAL 5)
		 * compares numbers. Other text that reads as a number (2.50, 007, 1e3, 0.00) gives an
		 * untyped value, like text read from data: it is cast to a number in arithmetic and when
		 * compared with a number, compares as text with text, and keeps its spelling wherever a
		 * string is needed (a NUMERIC-FORMAT pattern, a TRANSLATE map). Any other text gives a
		 * string, so EQUAL(SEQUENCE $city, LITERAL Paris) compares strings.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			Element ele = context.getExprEle();
			String text = DomUtils.getCDataContent(ele, null);
			if (text == null)
				throw new DamiaException("CDHEN1632E.xml.missing_CDATA", new String[]{ele.getTextContent()});
			try {
				DamiaNumeric n = DamiaNumeric.Cast(new DamiaUntypedAtomic(text));
				if (n.toString().equals(text))
					return DamiaSequence.createSequence(seqname, n);
				return DamiaSequence.createSequence(seqname, text);
			} catch (DamiaException e) {
				// not a number: a string
			}
			return StringFunctions.stringResult(seqname, text);
		}
	}

	// VARIABLE: the bound sequence named by the element's text
	public static class Variable extends DamiaFunction {
		/**
		 * Bound names start with '$'; a name written without it gets it added.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			String name = context.getExprEle().getTextContent().trim();
			if (!name.startsWith("$"))
				name = "$" + name;
			Map<String, DamiaSequence> bound = context.getBindXprs();
			DamiaSequence seq = (bound == null) ? null : bound.get(name);
			if (seq == null)
				throw new DamiaException("CDHEN2050E.expression.nosequencefound", new String[]{name});
			return seq;
		}
	}

	// SEQUENCE: the sequence of the current tuple named by the element's text
	public static class Sequence extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			String name = context.getExprEle().getTextContent().trim();
			DamiaSequence seq = context.getTuple().getSequence(name);
			if (seq == null)
				throw new DamiaException("CDHEN2050E.expression.nosequencefound", new String[]{name});
			return seq;
		}
	}

	// OUTPUT(LITERAL name, value, ...)
	public static class Output extends DamiaFunction {
		/**
		 * The first argument names the output sequence. The items of the other arguments, as they
		 * are, make up that sequence, which replaces any sequence of that name in the tuple and is
		 * returned.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "OUTPUT", 2, Integer.MAX_VALUE);
			DamiaSequence result = new DamiaSequence(getStringArgument(parms, 0).toString().trim());
			for (int i = 1; i < parms.length; i++)
				for (DamiaItem item : parms[i])
					result.addItem(item);
			context.getTuple().replaceSequence(result);
			return result;
		}
	}
}
