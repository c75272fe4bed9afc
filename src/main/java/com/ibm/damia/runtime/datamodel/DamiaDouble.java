package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

/**
 * This class represents a double precision number (xs:double)
 */
public class DamiaDouble extends DamiaNumeric {

  private static final long serialVersionUID = 4626279440712312338L;

  private double val;

  public DamiaDouble(double val) {
    this.val = val;
  }

  /**
   * @param val the value to cast: a string or untyped value must be a double literal (INF, -INF
   * and NaN included), any number gives its double value, and a boolean gives 1 or 0
   * @return the DamiaDouble
   * @throws DamiaException CDHEN3055E.double.bad_number_format for text that is not a number;
   * CDHEN3005E.double.castnonnumber for other types
   */
  public static DamiaDouble Cast(DamiaAtomic val) throws DamiaException {
    if (val instanceof DamiaDouble)
      return (DamiaDouble) val;
    if (val instanceof DamiaUntypedAtomic || val instanceof DamiaString)
      return new DamiaDouble(parse(lexical(val, FLOATING, "CDHEN3055E.double.bad_number_format")));
    if (val instanceof DamiaBoolean)
      return new DamiaDouble(((DamiaBoolean) val).toBoolean() ? 1 : 0);
    if (val instanceof DamiaFloat)
      return new DamiaDouble(((DamiaFloat) val).toFloat());
    if (val instanceof DamiaDecimal)
      return new DamiaDouble(((DamiaDecimal) val).toBigDecimal().doubleValue());
    if (val instanceof DamiaInteger)
      return new DamiaDouble(((DamiaInteger) val).toBigInt().doubleValue());
    throw new DamiaException("CDHEN3005E.double.castnonnumber", new String[]{val.toString()});
  }

  /**
   * Hides DamiaNumeric.Cast(DamiaUntypedAtomic), so that an untyped value is cast to a double.
   */
  public static DamiaDouble Cast(DamiaUntypedAtomic val) throws DamiaException {
    return Cast((DamiaAtomic) val);
  }

  public double toDouble() {
    return val;
  }

  public float toFloat() {
    return (float) val;
  }

  /**
   * @return 1.0 as "1", 0.25 as "0.25", 1.0E7 as "1.0E7", and NaN, INF, -INF
   */
  public String toString() {
    return format(val, Double.toString(val));
  }
}
