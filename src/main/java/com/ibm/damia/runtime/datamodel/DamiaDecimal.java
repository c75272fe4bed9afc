package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.math.BigDecimal;

/**
 * This class represents a decimal number (xs:decimal)
 */
public class DamiaDecimal extends DamiaNumeric {

  private static final long serialVersionUID = -1848337466095960155L;

  private BigDecimal val;

  public DamiaDecimal(BigDecimal val) {
    this.val = val;
  }

  /**
   * @param val the value to cast: a string or untyped value must be a decimal literal (no
   * exponent), and a boolean gives 1 or 0
   * @return the DamiaDecimal
   * @throws DamiaException CDHEN3050E.decimal.bad_number_format for text that is not a decimal
   * and for NaN or INF; CDHEN3005E.double.castnonnumber for other types
   */
  public static DamiaDecimal Cast(DamiaAtomic val) throws DamiaException {
    if (val instanceof DamiaDecimal)
      return (DamiaDecimal) val;
    if (val instanceof DamiaUntypedAtomic || val instanceof DamiaString)
      return new DamiaDecimal(new BigDecimal(lexical(val, DECIMAL, "CDHEN3050E.decimal.bad_number_format")));
    if (val instanceof DamiaBoolean)
      return new DamiaDecimal(((DamiaBoolean) val).toBoolean() ? BigDecimal.ONE : BigDecimal.ZERO);
    if (val instanceof DamiaInteger)
      return new DamiaDecimal(new BigDecimal(((DamiaInteger) val).toBigInt()));
    if (val instanceof DamiaNumeric) {
      double d = DamiaDouble.Cast(val).toDouble();
      if (Double.isNaN(d) || Double.isInfinite(d))
        throw new DamiaException("CDHEN3050E.decimal.bad_number_format", new String[]{val.toString()});
      // The shortest text of the float or double, so 0.1 stays 0.1
      return new DamiaDecimal(new BigDecimal((val instanceof DamiaFloat) ?
          Float.toString(((DamiaFloat) val).toFloat()) : Double.toString(d)));
    }
    throw new DamiaException("CDHEN3005E.double.castnonnumber", new String[]{val.toString()});
  }

  /**
   * Hides DamiaNumeric.Cast(DamiaUntypedAtomic), so that an untyped value is cast to a decimal.
   */
  public static DamiaDecimal Cast(DamiaUntypedAtomic val) throws DamiaException {
    return Cast((DamiaAtomic) val);
  }

  public BigDecimal toBigDecimal() {
    return val;
  }

  /**
   * @return the value without trailing zeros and without exponent: 2.50 gives "2.5", 3.0 gives "3"
   */
  public String toString() {
    return val.stripTrailingZeros().toPlainString();
  }
}
