/*
 * Collects small expression-language functions, each a DamiaFunction subclass whose invoke
 * receives the function context, a name for the output sequence and the argument sequences. Most
 * check the argument count first, raising DamiaException with a message key and the function name,
 * then build a new sequence named seqname. Two can return a sequence they were given: Coalesce
 * hands back the first non-empty argument, and Cast returns an empty source as it is. Cast also
 * names its results after the source instead of seqname. Cast keeps a static name-to-type table,
 * filled once when the class loads and only read afterwards.
 */
package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaBinary;
import com.ibm.damia.runtime.datamodel.DamiaBoolean;
import com.ibm.damia.runtime.datamodel.DamiaDateTime;
import com.ibm.damia.runtime.datamodel.DamiaDecimal;
import com.ibm.damia.runtime.datamodel.DamiaDouble;
import com.ibm.damia.runtime.datamodel.DamiaDuration;
import com.ibm.damia.runtime.datamodel.DamiaFloat;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;
import com.ibm.damia.util.FunctionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * miscellaneous functions that don't fit nicely in other categories
 */

public class MiscFunctions {

    /**
     * @return Copyright message
     */
    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.damia\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    /**
     * urlencode method
     */
    public static class UrlEncode extends DamiaFunction {

        /**
         * ctor
         */
        public UrlEncode() {
            super();
        }

        /**
         * Accepts exactly one argument, encodes its string value through FunctionUtils.urlEncode,
         * and wraps the encoded text in a one-item string sequence.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
            if (parms.length != 1) {
                throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", new String[] { "URLENCODE", "1" });
            }
            DamiaString param0 = getStringArgument(parms, 0);

            if (param0 != null) {
                // The single-item rule is checked only after a string value was found; a null from
                // getStringArgument skips it and yields the empty sequence.
                if (parms[0].numItems() > 1) {
                    throw new DamiaException("CDHEN2060E.expression.atomic_input", new String[] { "URLENCODE" });
                } else {
                    return DamiaSequence.createSequence(seqname, new DamiaItem(new DamiaString(FunctionUtils.urlEncode(param0
                            .toString()))));
                }
            } else {
                return DamiaSequence.createEmptySequence(seqname);
            }

        }
    }

    /**
     * coalesce method
     */
    public static class Coalesce extends DamiaFunction {

        /**
         * ctor
         */
        public Coalesce() {
            super();
        }

        /**
         * Returns the first argument sequence that has items, as the same object rather than a
         * copy renamed to seqname, and inspects no later arguments. For ((), (5), (7)) the result
         * is the (5) sequence itself. Only when every argument is null or has no items is a new
         * empty sequence named seqname returned.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
            if (parms.length == 0) {
                throw new DamiaException("CDHEN2066E.expression.requiresArgsMin", new String[] { "COALESCE", "1" });
            }

            int n = parms == null ? 0 : parms.length;
            for (int i = 0; i < n; i++) {
                DamiaSequence seq = parms[i];
                if (seq != null && seq.hasItems()) {
                    return seq;
                }
            }
            return DamiaSequence.createEmptySequence(seqname);
        }
    }

    /**
     * uuid method
     */
    public static class Uuid extends DamiaFunction {

        /**
         * ctor
         */
        public Uuid() {
            super();
        }

        /**
         * Ignores its arguments and makes a new random UUID string on every call, so two
         * evaluations of the same expression give different values.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {

            return DamiaSequence.createSequence(seqname, new DamiaItem(new DamiaString(UUID.randomUUID().toString())));
        }
    }

    /**
     * cast method
     */
    public static class Cast extends DamiaFunction {

        /**
         * Maps the uppercase type name given as CAST's first argument to a data type. The lookup
         * is case-sensitive, so a name such as "string" finds nothing and is rejected below.
         */
        private static final Map<String, DamiaConstants.DamiaDataTypes> DamiaDataTypeFromString = new HashMap<String, DamiaConstants.DamiaDataTypes>();
        static {
            DamiaDataTypeFromString.put("BINARY", DamiaConstants.DamiaDataTypes.DAMIA_BINARY_TYPE);
            DamiaDataTypeFromString.put("BOOLEAN", DamiaConstants.DamiaDataTypes.DAMIA_BOOLEAN_TYPE);
            DamiaDataTypeFromString.put("DATE", DamiaConstants.DamiaDataTypes.DAMIA_DATE_TYPE);
            DamiaDataTypeFromString.put("DECIMAL", DamiaConstants.DamiaDataTypes.DAMIA_DECIMAL_TYPE);
            DamiaDataTypeFromString.put("DOUBLE", DamiaConstants.DamiaDataTypes.DAMIA_DOUBLE_TYPE);
            DamiaDataTypeFromString.put("FLOAT", DamiaConstants.DamiaDataTypes.DAMIA_FLOAT_TYPE);
            DamiaDataTypeFromString.put("INTEGER", DamiaConstants.DamiaDataTypes.DAMIA_INTEGER_TYPE);
            DamiaDataTypeFromString.put("STRING", DamiaConstants.DamiaDataTypes.DAMIA_STRING_TYPE);
            DamiaDataTypeFromString.put("DURATION", DamiaConstants.DamiaDataTypes.DAMIA_DURATION_TYPE);
            DamiaDataTypeFromString.put("UNKNOWN", DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE);
        }

        /**
         * ctor
         */
        public Cast() {
            super();
        }

        /**
         * The first argument names the target type and the second holds the value. The output-name
         * parameter is not read; the result takes the source sequence's name.
         */
        public DamiaSequence invoke(FunctionContext context, String notUsed, DamiaSequence[] parms) throws DamiaException {

            if (parms.length != 2)
                throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", new String[] { "CAST", "2" });
            // Both arguments may hold at most one item, so getItem(0) below reads the only value.
            if ((parms[0].numItems() > 1) || (parms[1].numItems() > 1)) {
                throw new DamiaException("CDHEN2060E.expression.atomic_input", new String[] { "CAST" });
            }

            DamiaConstants.DamiaDataTypes targetType = null;
            DamiaSequence sourceExpr = null;
            DamiaItem sourceItem = null;
            DamiaConstants.DamiaDataTypes sourceType = null;
            DamiaSequence result = null;
            DamiaAtomic value;

            sourceExpr = parms[1];  // what we are casting

            // return if the sequence is empty
            if (!sourceExpr.hasItems()) {
                // An empty source is returned as the same object before the type name is even
                // looked up, so an unrecognised type name paired with an empty value raises no
                // error.
                return sourceExpr;
            }

            // What are we converting to?
            if (parms[0].hasItems())
                targetType = DamiaDataTypeFromString.get(((DamiaAtomic) parms[0].getItem(0).getItemValue()).toString());

            // Null here means the first argument was empty or its text is not a key of the table.
            // The same exception is raised for this case, for a failed atomization and for an
            // unmatched type.
            if (targetType == null)
                throw new DamiaException("CDHEN0130E.nooutseqname");

            // Convert input to atomic value
            try {
                // Atomizing yields the atomic value that the Cast methods take. The caught
                // exception is replaced by a new one, so its detail does not reach the caller.
                sourceExpr = sourceExpr.atomize();
            } catch (DamiaException e) {
                throw new DamiaException("CDHEN0130E.nooutseqname");
            }

            sourceItem = sourceExpr.getItem(0);
            sourceType = sourceItem.getDataType();

            value = (DamiaAtomic) sourceItem.getItemValue();

            result = new DamiaSequence(sourceExpr.getName());

            // Each branch delegates to the static Cast of the target class, which performs the
            // conversion and raises its own errors for values it cannot convert. UNKNOWN is in the
            // table but matches no branch, so it ends in the final throw.
            if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_BINARY_TYPE) {
                result.addItem(new DamiaItem(DamiaBinary.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_BOOLEAN_TYPE) {
                result.addItem(new DamiaItem(DamiaBoolean.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_STRING_TYPE) {
                result.addItem(new DamiaItem(DamiaString.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_DOUBLE_TYPE) {
                result.addItem(new DamiaItem(DamiaDouble.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_FLOAT_TYPE) {
                result.addItem(new DamiaItem(DamiaFloat.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_DECIMAL_TYPE) {
                result.addItem(new DamiaItem(DamiaDecimal.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_INTEGER_TYPE) {
                result.addItem(new DamiaItem(DamiaInteger.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_DATE_TYPE) {
                result.addItem(new DamiaItem(DamiaDateTime.Cast(value)));
            }
            else if (targetType == DamiaConstants.DamiaDataTypes.DAMIA_DURATION_TYPE) {
                result.addItem(new DamiaItem(DamiaDuration.Cast(value)));
            }
            else
                throw new DamiaException("CDHEN0130E.nooutseqname");
            return result;
        }
    }

    /**
     * empty method
     */
    public static class Empty extends DamiaFunction {

        /**
         * ctor
         */
        public Empty() {
            super();
        }

        /**
         * A null from getAtomicSeq gives the empty sequence rather than a boolean. A sequence with
         * no items gives true and one with any items gives false, using the shared ITEM_TRUE and
         * ITEM_FALSE items.
         */
        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
            if (parms.length != 1) {
                throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", new String[] { "EMPTY", "1" });
            }
            DamiaSequence seq = getAtomicSeq(parms, 0);
            if (seq == null) {
                return DamiaSequence.createEmptySequence(seqname);
            }
            if (seq.numItems() == 0) {
                return DamiaSequence.createSequence(seqname, DamiaItem.ITEM_TRUE);
            }
            return DamiaSequence.createSequence(seqname, DamiaItem.ITEM_FALSE);

        }
    }

    /**
     * tostring method
     */
    public static class ToString extends DamiaFunction {

        /**
         * ctor
         */
        public ToString() {
            super();
        }

        public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {

            // The length check keeps parms[0] from being read when there are no arguments; that
            // case instead reaches the null check below. Only the first argument is serialized.
            if (parms.length > 0 && parms[0].numItems() > 1) {
                throw new DamiaException("CDHEN2060E.expression.atomic_input", new String[] { "TOSTRING" });
            }

            // The execution context held by the function context is passed along to produce the
            // serialized text.
            String serializedValue = getSerializedValue(parms, 0, context.exeContext);
            // A missing argument (null serialization) is reported as a wrong argument count.
            if (serializedValue == null) {
                throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", new String[] { "TOSTRING", "1" });
            }

            // The serialized text becomes the only item of a new string sequence named seqname.
            DamiaSequence resultSeq = DamiaSequence.createEmptySequence(seqname);
            resultSeq.addItem(new DamiaItem(new DamiaString(serializedValue)));
            return resultSeq;
        }
    }
}
