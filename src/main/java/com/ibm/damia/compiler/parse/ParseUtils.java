package com.ibm.damia.compiler.parse;

import org.w3c.dom.Element;

/**
 * Helpers shared by the parse classes.
 */
class ParseUtils
{
    /**
     * @return the attribute's value, or null when it is absent or empty
     */
    static String attr(Element ele, String name)
    {
        String value = ele.getAttribute(name);
        return (value.length() == 0) ? null : value;
    }
}
