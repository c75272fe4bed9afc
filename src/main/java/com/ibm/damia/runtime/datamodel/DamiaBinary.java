package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.util.Arrays;
import java.util.Base64;

/**
 * This class represents binary data, written in base64 (xs:base64Binary)
 */
public class DamiaBinary extends DamiaAtomic {

  private static final long serialVersionUID = -4517719658409306711L;

  private byte[] val;

  private DamiaBinary(byte[] val) {
    this.val = val;
  }

  /**
   * @param val a DamiaBinary, or a string or untyped value holding base64 text (white space is
   * ignored)
   * @return the DamiaBinary
   * @throws DamiaException CDHEN0029E.unsupporteditemvalue if the text is not base64 or val has
   * another type
   */
  public static DamiaBinary Cast(DamiaAtomic val) throws DamiaException {
    if (val instanceof DamiaBinary)
      return (DamiaBinary) val;
    if (val instanceof DamiaString || val instanceof DamiaUntypedAtomic) {
      try {
        return new DamiaBinary(Base64.getDecoder().decode(val.toString().replaceAll("\\s", "")));
      } catch (IllegalArgumentException e) {
        // falls through to the error below
      }
    }
    throw new DamiaException("CDHEN0029E.unsupporteditemvalue", new String[]{val.toString()});
  }

  /**
   * Binaries compare byte by byte; an untyped value is cast first.
   */
  public int compareTo(DamiaAtomic other) throws DamiaException {
    if (other instanceof DamiaBinary || other instanceof DamiaUntypedAtomic)
      return Arrays.compare(val, Cast(other).val);
    throw new DamiaException("CDHEN2070E.expression.types_uncomparable",
                             new String[]{toString(), other.toString()});
  }

  public String toString() {
    return Base64.getEncoder().encodeToString(val);
  }
}
