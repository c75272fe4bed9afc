package com.ibm.damia.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The namespace prefix bindings declared for a flow, which the XPath evaluations use.
 */
public class DamiaNamespaceContext implements Serializable {

	private static final long serialVersionUID = 3190284563540418720L;

	private HashMap<String, String> prefixToUri = new HashMap<String, String>();

	/**
	 * @param prefixToUri namespace prefixes mapped to namespace URIs; null gives no bindings
	 */
	public DamiaNamespaceContext(Map<String, String> prefixToUri) {
		if (prefixToUri != null)
			this.prefixToUri.putAll(prefixToUri);
	}

	/**
	 * @return the prefix to URI map, never null
	 */
	public Map<String, String> getNamespaceContext() {
		return prefixToUri;
	}
}
