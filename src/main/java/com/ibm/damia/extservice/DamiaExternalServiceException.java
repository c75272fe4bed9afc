package com.ibm.damia.extservice;

import com.ibm.damia.DamiaException;

/**
 * Failure of an external service such as a content source. A fatal failure
 * stops the flow; any other is recorded and the flow goes on. The forms
 * without a flag are not fatal.
 */
public class DamiaExternalServiceException extends DamiaException {

	private static final long serialVersionUID = 1L;

	private boolean fatal;
	/** Text already formatted by the caller, returned as the message when set. */
	private String formattedMsg;

	public DamiaExternalServiceException(String formattedMsg) {
		this(formattedMsg, false);
	}

	public DamiaExternalServiceException(String formattedMsg, boolean fatal) {
		super("CDHEN4000E.extsvc.content_retriever_error", new String[] { formattedMsg });
		this.formattedMsg = formattedMsg;
		this.fatal = fatal;
	}

	public DamiaExternalServiceException(String msgKey, String formattedMsg, boolean fatal) {
		super(msgKey);
		this.formattedMsg = formattedMsg;
		this.fatal = fatal;
	}

	public DamiaExternalServiceException(String msgKey, Throwable cause, String... args) {
		super(msgKey, args);
		initCause(cause);
	}

	public boolean isFatal() {
		return fatal;
	}

	@Override
	public String getMessage() {
		return (formattedMsg != null) ? formattedMsg : super.getMessage();
	}
}
