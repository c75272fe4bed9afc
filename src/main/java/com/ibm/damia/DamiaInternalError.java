package com.ibm.damia;

/**
 * Unchecked wrapper for failures that cannot happen in a sound setup, such
 * as a parser that cannot be configured.
 */
public class DamiaInternalError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DamiaInternalError(Throwable cause) {
        super(cause);
    }
}
