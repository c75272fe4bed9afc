package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

/**
 * This class represents a single precision number (xs:float)
 */
public class DamiaFloat extends DamiaNumeric {

  private static final long serialVersionUID = -6097364580262531164L;

  private float val;

  public DamiaFloat(float val) {
    this.val = val;
  }

  /**
   * @param val the value to cast: a string or untyped value must be a float literal (INF, -INF
   * and NaN included), any number gives its nearest float, and a boolean gives 1 or 0
   * @return the DamiaFloat
   * @throws DamiaException CDHEN3060E.float.bad_number_format for text that is not a number;
   * CDHEN3005E.double.castnonnumber for other types
   */
  public static DamiaFloat Cast(DamiaAtomic val) throws DamiaException {
    if (val instanceof DamiaFloat)
      return (DamiaFloat) val;
    if (val instanceof DamiaUntypedAtomic || val instanceof DamiaString)
      return new DamiaFloat((float) parse(lexical(val, FLOATING, "CDHEN3060E.float.bad_number_format")));
    if (val instanceof DamiaBoolean)
      return new DamiaFloat(((DamiaBoolean) val).toBoolean() ? 1 : 0);
    if (val instanceof DamiaDecimal)
      return new DamiaFloat(((DamiaDecimal) val).toBigDecimal().floatValue());
    if (val instanceof DamiaNumeric)
      return new DamiaFloat(DamiaDouble.Cast(val).toFloat());
    throw new DamiaException("CDHEN3005E.double.castnonnumber", new String[]{val.toString()});
  }

  public float toFloat() {
    return val;
  }

  /**
   * @return the value written as DamiaDouble writes it, from the float's own shortest text
   */
  public String toString() {
    return format(val, Float.toString(val));
  }
}
