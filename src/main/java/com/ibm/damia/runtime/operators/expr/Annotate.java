package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.util.DomUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ANNOTATE(annotator name, text or node) runs an installed annotator over the text, or over the
 * text content of the node, and returns one element item for each annotation found:
 * &lt;annotation type="..." begin="..." end="..."&gt;matched text&lt;/annotation&gt;, where begin and
 * end are character offsets into the text.
 */
public class Annotate extends DamiaFunction {

	public Annotate() {
		super();
	}

	public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
		checkArgs(parms, "ANNOTATE", 2, 2);
		String name = getStringArgument(parms, 0).toString();

		String text = null;
		if (parms[1].hasItems()) {
			DamiaItem item = parms[1].getItem(0);
			if (item.isNode()) {
				Node n = item.getNodeFromItem();
				text = (n instanceof Document ? ((Document) n).getDocumentElement() : n).getTextContent();
			} else {
				text = item.getStringValue();
			}
		}
		if (text == null || text.length() == 0)
			throw new DamiaException("CDHEN4530E.annotate.input_invalid");

		List<Object[]> found = context.exeContext.getAnnotatorManager().annotate(name, text);
		Document doc = DomUtils.getNewDocBuilder().newDocument();
		DamiaSequence result = new DamiaSequence(seqname);
		for (Object[] a : found) {
			int begin = (Integer) a[1], end = (Integer) a[2];
			Element e = DomUtils.makeElementDomNode("annotation", doc);
			e.setAttribute("type", (String) a[0]);
			e.setAttribute("begin", String.valueOf(begin));
			e.setAttribute("end", String.valueOf(end));
			e.setTextContent(text.substring(begin, end));
			result.addItem(new DamiaItem(e));
		}
		return result;
	}
}
