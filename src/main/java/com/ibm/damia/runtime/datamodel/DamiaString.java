package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

/**
 * This class represents a string (xs:string)
 */
public class DamiaString extends DamiaAtomic {

  private static final long serialVersionUID = -2405981866232719270L;

  private String val;

  public DamiaString(String val) {
    this.val = val;
  }

  /**
   * Every atomic value has a lexical form, so every value casts to a string.
   * @param val the value to cast
   * @return val itself if it is a DamiaString, otherwise a DamiaString of its lexical form
   */
  public static DamiaString Cast(DamiaAtomic val) throws DamiaException {
    if (val instanceof DamiaString)
      return (DamiaString) val;
    return new DamiaString(val.toString());
  }

  /**
   * Strings and untyped values compare as strings. Date-times and durations are compared by
   * casting this string to their type, as they do themselves; numbers, booleans and binaries are
   * uncomparable.
   */
  public int compareTo(DamiaAtomic other) throws DamiaException {
    if (other instanceof DamiaString || other instanceof DamiaUntypedAtomic)
      return val.compareTo(other.toString());
    if (other instanceof DamiaDateTime)
      return DamiaDateTime.Cast(this).compareTo((DamiaDateTime) other);
    if (other instanceof DamiaDuration)
      return DamiaDuration.Cast(this).compareTo((DamiaDuration) other);
    throw new DamiaException("CDHEN2070E.expression.types_uncomparable",
                             new String[]{val, other.toString()});
  }

  public String toString() {
    return val;
  }
}
