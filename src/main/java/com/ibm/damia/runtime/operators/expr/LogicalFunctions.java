/*
 * Implements the boolean AND, OR and NOT functions of the expression language. Each is a
 * DamiaFunction subclass whose invoke reads its parameter sequences in order through
 * getBoolArgument and returns a new sequence named seqname. AND and OR stop scanning at the first
 * deciding value. A parameter that is the empty sequence therefore only empties the result if it
 * comes before that value.
 */
package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaBoolean;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;

/**
 * functions that deal with logical operations
 */
public class LogicalFunctions {

    /**
     * @return Copyright message
     */
    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.damia\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    /**
     * An AND expression
     */
    public static class AndExpr extends DamiaFunction {

        /**
         * ctor
         */
        public AndExpr() {
            super();
        }

        /**
         * Starts from true, so zero parameters yield true. Scanning stops at the first false, so
         * later parameters are never read. For example, (false, ()) yields false, while ((),
         * false) yields the empty sequence because the empty parameter is reached first.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {

            DamiaBoolean param = null;
            boolean result = true;
            DamiaSequence seq = new DamiaSequence(seqname);

            // NB if any parameter ends up being the empty seq, then whole
            // expression will be the empty seq
            for (int i = 0; i < parms.length; i++) {
                param = getBoolArgument(parms, i);
                if (param == null) {
                    // '()' represented as null
                    return seq;
                } else if (param.toBoolean() == false) {
                    result = false;
                    break;
                }
            }
            seq.addItem(DamiaItem.getBooleanItem(result));
            return seq;
        }
    }

    /**
     * An OR expression
     */
    public static class OrExpr extends DamiaFunction {

        /**
         * ctor
         */
        public OrExpr() {
            super();
        }

        /**
         * Mirrors AND: it starts from false, so zero parameters yield false, and it stops at the
         * first true. (true, ()) yields true, but ((), true) yields the empty sequence.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {

            DamiaBoolean param = null;
            boolean result = false;
            DamiaSequence seq = new DamiaSequence(seqname);

            // NB if any parameter ends up being the empty seq, then whole
            // expression is the empty seq
            for (int i = 0; i < parms.length; i++) {
                param = getBoolArgument(parms, i);
                if (param == null) {
                    // '()' represented as null
                    return seq;
                } else if (param.toBoolean() == true) {
                    result = true;
                    break;
                }
            }
            seq.addItem(DamiaItem.getBooleanItem(result));
            return seq;
        }
    }

    /**
     * A NOT expression
     */
    public static class NotExpr extends DamiaFunction {

        /**
         * ctor
         */
        public NotExpr() {
            super();
        }

        /**
         * Unlike AND and OR, empty parameters are skipped instead of emptying the result, so NOT
         * of the empty sequence is true. With several parameters the result is true only when none
         * is true: (false, false) gives true and (false, true) gives false.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {

            DamiaBoolean param = null;
            boolean result = true;
            DamiaSequence seq = new DamiaSequence(seqname);

            for (int i = 0; i < parms.length; i++) {
                param = getBoolArgument(parms, i);
                if (param != null) {
                    if (param.toBoolean() == true) {
                        result = false;
                        break;
                    }
                }
            }
            seq.addItem(DamiaItem.getBooleanItem(result));
            return seq;
        }
    }
}
