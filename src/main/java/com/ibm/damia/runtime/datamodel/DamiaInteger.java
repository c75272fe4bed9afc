package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This class represents an integer (xs:integer) of any size
 */
public class DamiaInteger extends DamiaNumeric {

  private static final long serialVersionUID = 7003617253018263417L;

  private BigInteger val;

  public DamiaInteger(int val) {
    this.val = BigInteger.valueOf(val);
  }

  public DamiaInteger(BigInteger val) {
    this.val = val;
  }

  /**
   * @param val the value to cast: a string or untyped value must be an integer literal, other
   * numbers are truncated toward zero, and a boolean gives 1 or 0
   * @return the DamiaInteger
   * @throws DamiaException CDHEN3065E.integer.bad_number_format for text that is not an integer
   * and for NaN or INF; CDHEN3006E.integer.castnonnumber for other types
   */
  public static DamiaInteger Cast(DamiaAtomic val) throws DamiaException {
    if (val instanceof DamiaInteger)
      return (DamiaInteger) val;
    if (val instanceof DamiaUntypedAtomic || val instanceof DamiaString)
      return new DamiaInteger(new BigInteger(lexical(val, INTEGER, "CDHEN3065E.integer.bad_number_format")));
    if (val instanceof DamiaBoolean)
      return new DamiaInteger(((DamiaBoolean) val).toBoolean() ? 1 : 0);
    if (val instanceof DamiaDecimal)
      return new DamiaInteger(((DamiaDecimal) val).toBigDecimal().toBigInteger());
    if (val instanceof DamiaNumeric) {
      double d = DamiaDouble.Cast(val).toDouble();
      if (Double.isNaN(d) || Double.isInfinite(d))
        throw new DamiaException("CDHEN3065E.integer.bad_number_format", new String[]{val.toString()});
      return new DamiaInteger(new BigDecimal(d).toBigInteger());
    }
    throw new DamiaException("CDHEN3006E.integer.castnonnumber", new String[]{val.toString()});
  }

  /**
   * Hides DamiaNumeric.Cast(DamiaUntypedAtomic), so that an untyped value is cast to an integer.
   */
  public static DamiaInteger Cast(DamiaUntypedAtomic val) throws DamiaException {
    return Cast((DamiaAtomic) val);
  }

  public BigInteger toBigInt() {
    return val;
  }

  public String toString() {
    return val.toString();
  }
}
