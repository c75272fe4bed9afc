package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Base class of the numeric types. Numbers of different types are compared after promotion along
 * integer, decimal, float, double; an untyped value is compared as a number.
 */
public abstract class DamiaNumeric extends DamiaAtomic {

  private static final long serialVersionUID = -3301675839157224508L;

  /** Lexical forms of xs:integer, xs:decimal and xs:double (which xs:float shares) */
  static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
  static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
  static final Pattern FLOATING =
    Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?|[+-]?INF|NaN");

  /**
   * Casts an untyped value to the narrowest numeric type its text fits: "5" gives a DamiaInteger,
   * "2.5" a DamiaDecimal and "1e3" or "INF" a DamiaDouble.
   * @param val the untyped value
   * @return the number
   * @throws DamiaException CDHEN3070E.numeric.bad_number_format if the text is not a number
   */
  public static DamiaNumeric Cast(DamiaUntypedAtomic val) throws DamiaException {
    String s = val.toString().trim();
    if (INTEGER.matcher(s).matches())
      return DamiaInteger.Cast(val);
    if (DECIMAL.matcher(s).matches())
      return DamiaDecimal.Cast(val);
    if (FLOATING.matcher(s).matches())
      return DamiaDouble.Cast(val);
    throw new DamiaException("CDHEN3070E.numeric.bad_number_format", new String[]{val.toString()});
  }

  /**
   * Numbers are compared after promotion to the wider of the two types. An untyped value is cast
   * with Cast(DamiaUntypedAtomic) first; any other type is uncomparable.
   */
  public int compareTo(DamiaAtomic other) throws DamiaException {
    DamiaNumeric num;
    if (other instanceof DamiaNumeric)
      num = (DamiaNumeric) other;
    else if (other instanceof DamiaUntypedAtomic)
      num = Cast((DamiaUntypedAtomic) other);
    else
      throw new DamiaException("CDHEN2070E.expression.types_uncomparable",
                               new String[]{toString(), other.toString()});
    if (this instanceof DamiaDouble || num instanceof DamiaDouble)
      return compare(DamiaDouble.Cast(this).toDouble(), DamiaDouble.Cast(num).toDouble());
    if (this instanceof DamiaFloat || num instanceof DamiaFloat)
      return compare(DamiaFloat.Cast(this).toFloat(), DamiaFloat.Cast(num).toFloat());
    return DamiaDecimal.Cast(this).toBigDecimal().compareTo(DamiaDecimal.Cast(num).toBigDecimal());
  }

  // 0 and -0 are equal; NaN sorts above every other value.
  private static int compare(double a, double b) {
    return (a < b) ? -1 : ((a > b) ? 1 : ((a == b) ? 0 : Double.compare(a, b)));
  }

  /**
   * Returns the trimmed text of val if it has the given lexical form, and throws key otherwise.
   */
  static String lexical(DamiaAtomic val, Pattern form, String key) throws DamiaException {
    String s = val.toString().trim();
    if (!form.matcher(s).matches())
      throw new DamiaException(key, new String[]{val.toString()});
    return s;
  }

  /** Parses a checked FLOATING text, where infinity is spelled INF */
  static double parse(String s) {
    if (s.endsWith("INF"))
      return s.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    return Double.parseDouble(s);
  }

  /**
   * The string form of a float or double as XPath casts it: NaN, INF, -INF, 0 and -0 are spelled
   * out, values from 1e-6 up to 1e6 are written as decimals (1.0 gives "1", 0.5 gives "0.5") and
   * others in the Java exponent form ("1.0E7").
   */
  static String format(double v, String javaForm) {
    if (Double.isNaN(v))
      return "NaN";
    if (Double.isInfinite(v))
      return (v > 0) ? "INF" : "-INF";
    if (v == 0)
      return (1 / v < 0) ? "-0" : "0";
    double a = Math.abs(v);
    if (a >= 1e-6 && a < 1e6)
      return new BigDecimal(javaForm).stripTrailingZeros().toPlainString();
    return javaForm;
  }
}
