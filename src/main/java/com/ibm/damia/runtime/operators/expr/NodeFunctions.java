package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;

import org.w3c.dom.Node;

/**
 * Functions on the node items of a sequence.
 */
public class NodeFunctions {

	/**
	 * The node of the single item of the argument, or null when it is empty. An atomic item
	 * gives requiresNodeInput naming the function.
	 */
	private static Node node(DamiaSequence[] parms, String name) throws DamiaException {
		DamiaFunction.checkArgs(parms, name, 1, 1);
		if (!parms[0].hasItems())
			return null;
		DamiaItem item = parms[0].getItem(0);
		if (!item.isNode())
			throw new DamiaException("CDHEN2067E.expression.requiresNodeInput", new String[]{name});
		return item.getNodeFromItem();
	}

	// NODE-NAME(node): the qualified name, with its prefix
	public static class NodeName extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			Node n = node(parms, "NODE-NAME");
			return (n == null) ? DamiaSequence.createEmptySequence(seqname) : StringFunctions.stringResult(seqname, n.getNodeName());
		}
	}

	// NODE-LOCAL-NAME(node): the name without its prefix
	public static class NodeLocalName extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			Node n = node(parms, "NODE-LOCAL-NAME");
			if (n == null)
				return DamiaSequence.createEmptySequence(seqname);
			// nodes built without namespace support have no local name
			String name = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
			return StringFunctions.stringResult(seqname, name);
		}
	}
}
