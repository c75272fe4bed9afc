package com.ibm.damia.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList view of the List of nodes that Jaxen returns. The content can
 * be replaced, so one instance can serve several selections.
 */
public class JaxenNodeList implements NodeList {

	private List<?> content;

	public JaxenNodeList(List<?> content) {
		this.content = content;
	}

	public void setContent(List<?> content) {
		this.content = content;
	}

	public int getLength() {
		return (content == null) ? 0 : content.size();
	}

	public Node item(int index) {
		if (index < 0 || index >= getLength())
			return null;
		return (Node) content.get(index);
	}
}
