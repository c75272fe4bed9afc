package com.ibm.damia.compiler;

import com.ibm.damia.util.Messages;

/**
 * One error found while parsing or compiling a flow: the line (-1 when not
 * known), the message key and the placeholder values.
 */
public class CompileError {

	private int line;
	private String msgKey;
	private String[] msgArgs;

	public CompileError(int line, String msgKey, String... args) {
		this.line = line;
		this.msgKey = msgKey;
		this.msgArgs = args;
	}

	public int getLine() {
		return line;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public String[] getMsgArgs() {
		return msgArgs;
	}

	/**
	 * @return the formatted message text
	 */
	public String getMessage() {
		return Messages.getString(msgKey, (Object[]) msgArgs);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
