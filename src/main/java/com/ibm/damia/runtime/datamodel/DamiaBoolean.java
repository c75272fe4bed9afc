package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.io.Serializable;

/**
 * This class represents a boolean data type used within Damia
 */
public class DamiaBoolean extends DamiaAtomic 
    implements Serializable {

  /** Serialization version */
  private static final long serialVersionUID = -8751984176669281753L;

	/** Returns the copyright string */
	static String copyright(){
		return( "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.damia\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n");
	}

    /** Represents the boolean value true */
    public static final DamiaBoolean TRUE = new DamiaBoolean( "true" );
    /** Represents the boolean value false */
    public static final DamiaBoolean FALSE = new DamiaBoolean( "false" );

    /** The underlying Java boolean value which this class encapsulates */
    private Boolean val = null;

    /**
     * Factory method for getting a boolean value
     * @param val represents a boolean value in String form
     * @return a DamiaBoolean object for the given String value
     * @throws DamiaException if the value is not in the correct format
     */
    public static DamiaBoolean getDamiaBoolean( String val ) 
    throws DamiaException {
        // This always returns one of the two shared instances and never creates a new object, so
        // == comparison against TRUE or FALSE holds.
        return isTrue( val ) ? TRUE : FALSE;
    }

    /**
     * Local class constructor
     * @param val represents a boolean value in String form
     */
    private DamiaBoolean( String val ) {
        try {
            // This is only reached for the TRUE and FALSE constants, whose strings always parse.
            // If the catch were ever taken, val would stay null.
            this.val = isTrue( val );
        } catch(DamiaException e ) {
            // We never call this with a null val, so we should never get here
        }
    }

	private static boolean isTrue( String val ) 
    throws DamiaException {
        // Matching is exact and case-sensitive, with no trimming. Only "true", "1", "false" and
        // "0" are accepted, so "TRUE" or " 1" throws.
        if (val == null)
            throw new DamiaException( "CDHEN3010E.boolean.nocast_untyped",
                                      new String[]{val} );
        else if( val.equals("true") || val.equals("1") )
            return true;
        else if( val.equals("false") || val.equals("0") )
            return false;
        else
            throw new DamiaException("CDHEN3010E.boolean.nocast_untyped",
                                     new String[]{val} );
    }

    /**
	 * @param val - the DamiaAtomic value to cast into a DamiaBoolean
	 * @return a DamiaBoolean object containing the boolean value
     * @throws DamiaException if the given DamiaAtomic is not an untyped,
	 * string, boolean or numeric type, or cannot be cast
	 */
	public static DamiaBoolean Cast(final DamiaAtomic val) 
    throws DamiaException {
		DamiaBoolean rval = null;
        if( val instanceof DamiaUntypedAtomic ) 
			rval = Cast( (DamiaUntypedAtomic) val );
        else if( val instanceof DamiaString )
            rval = Cast( (DamiaString) val );
        else if( val instanceof DamiaBoolean )
            rval = Cast( (DamiaBoolean) val );
        else if( val instanceof DamiaNumeric )
            rval = Cast( (DamiaNumeric) val );
		else
			throw new DamiaException( "CDHEN3005E.double.castnonnumber" );
		return rval;
	}

    /**
	 * @param val - the DamiaUntypedAtomic object to cast into a DamiaBoolean
     * @return a DamiaBoolean object containing the boolean value
     * @throws DamiaException if the given DamiaUntypedAtomic does not successfully
	 * cast into a DamiaBoolean
     */
    public static DamiaBoolean Cast(final DamiaUntypedAtomic val) 
    throws DamiaException {
        return getDamiaBoolean(val.toString());
    }
    
    /**
	 * @param val - the DamiaString object to cast into a DamiaBoolean
     * @return a DamiaBoolean object containing the boolean value
     * @throws DamiaException if the given DamiaString does not successfully
	 * cast into a DamiaBoolean
     */
    public static DamiaBoolean Cast(final DamiaString val) 
    throws DamiaException {
        return getDamiaBoolean(val.toString());
    }
    
    /**
	 * @param val - the DamiaBoolean object to cast into itself
     * @return a DamiaBoolean object containing the boolean value
     * @throws DamiaException - never; this method is only here for completeness!
     */
    public static DamiaBoolean Cast(final DamiaBoolean val) 
    throws DamiaException {
        // The same instance is returned, not a copy.
        return val;
    }
    
    /**
	 * @param val - the DamiaNumeric object to cast into a DamiaBoolean
     * @return a DamiaBoolean object containing the boolean value
     * @throws DamiaException if the given DamiaNumeric does not successfully
	 * cast into a DamiaBoolean
     */
   public static DamiaBoolean Cast(final DamiaNumeric val)
    throws DamiaException {
        // The numeric value is cast to DamiaInteger first, and its string form must then be
        // exactly "1" or "0". Any other value, for example 2 printed as "2", throws from isTrue.
        return getDamiaBoolean(DamiaInteger.Cast(val).toString());
    }

    /**
	 * @return the string form of this DamiaBoolean object
     */
    public String toString(){
        if( val ) return "true";
		else return "false";
	}

    /**
     * @return the primitive type underlying this DamiaBoolean object
     */
    public boolean toBoolean() {
        return val;
    }

	/**
     * Compares two DamiaBooleans (where false is less than true)
     * @param dt - a DamiaBoolean object to compare
     * @return a negative value, 0 or a positive value as this DamiaBoolean is
     * less than, equal to, or greater than dt
     */
    public int compareTo(final DamiaBoolean dt ){
        // Boolean ordering puts false before true, so FALSE.compareTo(TRUE) is negative.
        return val.compareTo(dt.val);
    }

    /**
     * @param dt - a DamiaAtomic object, to compare (in boolean form)
     * @return a negative value, 0 or a positive value as this DamiaBoolean is
     * less than, equal to, or greater than dt
     */
    public int compareTo(final DamiaAtomic dt) 
    throws DamiaException {
        // Only untyped values are cast here. Strings and numerics are rejected as uncomparable,
        // even though Cast accepts them.
        if( dt instanceof DamiaUntypedAtomic  )
            return compareTo( Cast(dt) );
        else if( dt instanceof DamiaBoolean )
            return compareTo((DamiaBoolean)dt);
        else
            throw new DamiaException("CDHEN2070E.expression.types_uncomparable",
									 new String[]{val.toString(), dt.toString()});
    }

}
