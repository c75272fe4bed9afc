package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.io.Serializable;

/**
 * Base class of the atomic value types (string, untyped, boolean, numeric, date-time, duration,
 * binary). toString() of every subclass gives its lexical value, which DamiaItem keeps as the
 * item's string value.
 */
public abstract class DamiaAtomic implements Serializable {

  private static final long serialVersionUID = 2915520441183372650L;

  /**
   * Compares this value with another one. An untyped value on the other side is cast to the type
   * of this value; a pair of types that cannot be compared throws
   * CDHEN2070E.expression.types_uncomparable.
   * @param other the value to compare with
   * @return a negative value, 0 or a positive value as this value is less than, equal to or
   * greater than other
   * @throws DamiaException if the values are uncomparable or other cannot be cast
   */
  public abstract int compareTo(DamiaAtomic other) throws DamiaException;
}
