package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

/**
 * This class represents an untyped atomic value (xs:untypedAtomic), the typed value of a node
 */
public class DamiaUntypedAtomic extends DamiaAtomic {

  private static final long serialVersionUID = 6514101522453484733L;

  private String val;

  public DamiaUntypedAtomic(String val) {
    this.val = val;
  }

  /**
   * Compared with a string or another untyped value, this value is compared as a string. Compared
   * with a typed value, it is cast to that type: "10" against the integer 5 compares 10 with 5.
   */
  public int compareTo(DamiaAtomic other) throws DamiaException {
    if (other instanceof DamiaUntypedAtomic || other instanceof DamiaString)
      return val.compareTo(other.toString());
    // Duration order may be indeterminate (2), which negation would turn into "less".
    if (other instanceof DamiaDuration)
      return DamiaDuration.Cast(this).compareTo((DamiaDuration) other);
    // Each of these types casts an untyped value itself.
    if (other instanceof DamiaNumeric || other instanceof DamiaBoolean ||
        other instanceof DamiaDateTime || other instanceof DamiaBinary)
      return -other.compareTo(this);
    throw new DamiaException("CDHEN2070E.expression.types_uncomparable",
                             new String[]{val, other.toString()});
  }

  public String toString() {
    return val;
  }
}
