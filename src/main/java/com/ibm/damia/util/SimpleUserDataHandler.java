package com.ibm.damia.util;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * A UserDataHandler that does nothing, so user data is not carried over to
 * clones, imports or renamed nodes.
 */
public class SimpleUserDataHandler implements UserDataHandler {

	public void handle(short operation, String key, Object data, Node src, Node dst) {
	}
}
