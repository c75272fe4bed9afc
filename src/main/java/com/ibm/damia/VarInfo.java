package com.ibm.damia;

import java.io.Serializable;

/**
 * Describes one input variable of a flow: the name callers supply, its type
 * ("URL" for values supplied by the caller), the $-prefixed bind variable,
 * the default value, the prompt and whether the value may be URL escaped.
 */
public class VarInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    private final String bindVarName;
    private final String value;
    private final String prompt;
    private final boolean okToEscapeInUrl;

    public VarInfo(String name, String type, String bindVarName, String value, String prompt,
            boolean okToEscapeInUrl) {
        this.name = name;
        this.type = type;
        this.bindVarName = bindVarName;
        this.value = value;
        this.prompt = prompt;
        this.okToEscapeInUrl = okToEscapeInUrl;
    }

    public VarInfo(String name, String type, String bindVarName, String value, String prompt) {
        this(name, type, bindVarName, value, prompt, true);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBindVarName() {
        return bindVarName;
    }

    public String getValue() {
        return value;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean okToEscapeInUrl() {
        return okToEscapeInUrl;
    }
}
