package com.ibm.damia;

import java.util.List;

import com.ibm.damia.compiler.CompileError;
import com.ibm.damia.util.Messages;

/**
 * Checked exception of the engine. It holds a message key of the form
 * "CDHENnnnnS.suffix" and the arguments for its placeholders; the message
 * text is looked up in the message bundle when it is asked for.
 */
public class DamiaException extends Exception {

    private static final long serialVersionUID = 1L;

    private String msgKey;
    private String[] msgArgs;
    private List<CompileError> compileErrors;

    public DamiaException(String msgKey) {
        this(msgKey, new String[0]);
    }

    public DamiaException(String msgKey, String[] args) {
        super();
        this.msgKey = msgKey;
        this.msgArgs = (args == null) ? new String[0] : args;
    }

    /**
     * The message of the cause becomes the single argument {0}.
     */
    public DamiaException(String msgKey, Throwable cause) {
        this(msgKey, new String[] { causeText(cause) });
        initCause(cause);
    }

    /**
     * The argument becomes {0} and the message of the cause {1}.
     */
    public DamiaException(String msgKey, String arg, Throwable cause) {
        this(msgKey, new String[] { arg, causeText(cause) });
        initCause(cause);
    }

    /**
     * Carries the errors found while compiling a flow; they stay readable
     * through getCompileErrors().
     */
    public DamiaException(String msgKey, List<CompileError> errors, String... args) {
        this(msgKey, args);
        this.compileErrors = errors;
    }

    private static String causeText(Throwable cause) {
        if (cause == null)
            return "";
        return (cause.getLocalizedMessage() != null) ? cause.getLocalizedMessage() : cause.toString();
    }

    /**
     * @return the full message key given to the constructor
     */
    public String getMsgKey() {
        return msgKey;
    }

    /**
     * @return the placeholder values of the message
     */
    public String[] getMsgArgs() {
        return msgArgs;
    }

    /**
     * @return the message id, the part of the key before the first '.'
     */
    public String getMsgId() {
        int dot = (msgKey == null) ? -1 : msgKey.indexOf('.');
        return (dot < 0) ? msgKey : msgKey.substring(0, dot);
    }

    /**
     * @return the compile errors, or null when this is not a compile failure
     */
    public List<CompileError> getCompileErrors() {
        return compileErrors;
    }

    @Override
    public String getMessage() {
        return Messages.getString(msgKey, (Object[]) msgArgs);
    }
}
