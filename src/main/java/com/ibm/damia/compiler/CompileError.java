package com.ibm.damia.compiler;

import com.ibm.damia.util.Messages;

/**
 * One error found while parsing or compiling a flow: the message key and the
 * placeholder values.
 */
public class CompileError {

	private String msgKey;
	private String[] msgArgs;

	/**
	 * @param line the line of the error; every caller passes -1 (not known), so it is not kept
	 */
	public CompileError(int line, String msgKey, String... args) {
		this.msgKey = msgKey;
		this.msgArgs = args;
	}

	public String getMsgKey() {
		return msgKey;
	}

	/**
	 * @return the formatted message text
	 */
	public String getMessage() {
		return Messages.getString(msgKey, (Object[]) msgArgs);
	}
}
