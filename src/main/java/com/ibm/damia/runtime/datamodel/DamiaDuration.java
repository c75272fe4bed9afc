package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.util.Messages;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides support for the XML Schema duration type
 */
public class DamiaDuration
		extends DamiaAtomic
{

	private static final long serialVersionUID = 3525084398694515589L;

	static final String copyright()
	{
		return ("\n\nLicensed Materials - Property of IBM"
				+ "\nPackage: com.ibm.damia"
				+ "\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved."
				+ "\nUS Government Users Restricted Rights - Use, duplication or"
				+ "\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp."
				+ "\n\n");
	}

	private static final Log log = LogFactory.getLog(DamiaDuration.class);

	protected Duration val = null;
	protected String original = null;

    public static enum DurationType { DURATION, YEAR_MONTH_DURATION, DAY_TIME_DURATION };
	protected DurationType durationType;
	
	/**
	 * This leaves val, original and durationType unset.
	 */
	public DamiaDuration()
			throws DamiaException
	{
	}
	
	/**
	 * @param input an XPath 2.0-formatted string to evalulate as a 
	 * duration
	 * @throws DamiaException
	 */
	public DamiaDuration(final String input)
			throws DamiaException
	{
		if (log.isDebugEnabled())
		{
			if ((input == null) || (input.length() <= 0))
				log.debug("Duration input value is empty.");
			else
				log.debug("Duration input value = " + input);
		}
		try
		{
            // Null or empty input raises no error: val stays null, but original and durationType
            // are still set.
            if ((input != null) && (input.length() > 0))
            {
                // A new DatatypeFactory is looked up on every construction.
                final DatatypeFactory factory = DatatypeFactory.newInstance();
                
                val = factory.newDuration(input);
            }
		}
		catch(DatatypeConfigurationException e)
		{
			// internal error
			String msg = e.getLocalizedMessage();
			// The localized message can be null, so a generic no-details text fills the second
			// message argument.
			if (msg == null) msg = Messages.getString("CDHEN0003E.generic.noDetails");
			throw new DamiaException("CDHEN3080E.duration.bad_format", new String[]
			{
					input, msg
			});
		}
        catch( IllegalArgumentException e )
        {
			// malformed duration
			String msg = e.getLocalizedMessage();
			if (msg == null) msg = Messages.getString("CDHEN0003E.generic.noDetails");
			throw new DamiaException("CDHEN3080E.duration.bad_format", new String[]
			{
					input, msg
			});
        }
        
        original = input;
        // The string constructor always marks the value as a plain duration, whatever fields the
        // input has.
        durationType = DurationType.DURATION;
	}

	public DamiaDuration(final DamiaDuration input)
			throws DamiaException
	{
		// The copy shares the same Duration object and original string rather than duplicating
		// them.
		val = input.val;
		original = input.original;
        durationType = input.durationType;
	}

    /**
     * Casts any number of DamiaString and DamiaDuration objects only into an
     * DamiaDuration (e.g. for use in xf:min)
	 * @param input
	 * @return a DamiaDuration as cast from the given DamiaAtomic
	 * @throws DamiaException
     */
    public static DamiaDuration Cast(final DamiaAtomic input) 
		throws DamiaException 
	{
		DamiaDuration rval = null;
        if( input instanceof DamiaUntypedAtomic ) 
            rval = Cast( (DamiaUntypedAtomic) input);
        else if( input instanceof DamiaString )
            rval = Cast( (DamiaString) input);
        else if( input instanceof DamiaDuration )
            rval = Cast( (DamiaDuration) input);
		else 
            throw new DamiaException( "CDHEN3003E.duration.castbadtype" );
		return rval;
    }
    
	/**
	 * @param input - a DamiaUntypedAtomic object from which to create a 
	 * new DamiaDuration
	 * @return - a DamiaDuraiton object
	 * @throws DamiaException
	 */
	public static DamiaDuration Cast(final DamiaUntypedAtomic input)
			throws DamiaException
	{
		return new DamiaDuration(input.toString());
	}

			
	/**
	 * @param input - a DamiaString object from which to create a 
	 * new DamiaDuration
	 * @return - a DamiaDuraiton object
	 * @throws DamiaException
	 */
	public static DamiaDuration Cast(final DamiaString input)
			throws DamiaException
	{
		return new DamiaDuration(input.toString());
	}

			
	/**
	 * @param input - a DamiaDuration object from which to create a 
	 * new DamiaDuration
	 * @return - a DamiaDuraiton object
	 * @throws DamiaException
	 */
	public static DamiaDuration Cast(final DamiaDuration input)
			throws DamiaException
	{
		// Unlike the boolean cast, this always returns a new wrapper, even for a DamiaDuration
		// input.
		return new DamiaDuration(input);
	}

	/**
	 * @return the string representation of the Duration
	 */
	public String toString()
	{
		return val.toString();
	}

	/**
	 * @return an DamiaInteger object representing the year field of 
	 * this DamiaDuration
	 */
	public DamiaInteger getYear()
	{
		return new DamiaInteger(val.getYears());
	}
	
	/**
	 * @return an DamiaInteger object representing the month field of 
	 * this DamiaDuration
	 */
	public DamiaInteger getMonth()
	{
		return new DamiaInteger(val.getMonths());
	}
	
	/**
	 * @return an DamiaInteger object representing the day field of 
	 * this DamiaDuration
	 */
	public DamiaInteger getDays()
	{
		return new DamiaInteger(val.getDays());
	}
	
	/**
	 * @return an DamiaInteger object representing the hour field of 
	 * this DamiaDuration
	 */
	public DamiaInteger getHours()
	{
		return new DamiaInteger(val.getHours());
	}
	
	/**
	 * @return an DamiaInteger object representing the minute field of 
	 * this DamiaDuration
	 */
	public DamiaInteger getMinutes()
	{
		return new DamiaInteger(val.getMinutes());
	}
	
	/**
	 * @return an DamiaInteger object representing the second field of 
	 * this DamiaDuration
	 */
	public DamiaInteger getSeconds()
	{
		return new DamiaInteger(val.getSeconds());
	}
	
	/**
	 * @return an DamiaInteger object representing the sign of 
	 * this DamiaDuration
	 */
	public DamiaInteger getSign()
	{
		// The sign is -1, 0 or 1. The field getters above return magnitudes, so a negative
		// duration such as -P2D gives a day count of 2 and a sign of -1.
		return new DamiaInteger(val.getSign());
	}
	
	/**
	 * @return the internal, JAXP Duration object used by this 
	 * DamiaDuration wrapper
	 */
	public Duration getDurationVal() {
		return val;
	}

	/**
	 * @param du an DamiaDuration object to compare with this
	 * DamiaDuration
	 * @return -1, 0 or 1 if this DamiaDuration is less than, equal
	 * to or greater than (respectively) the given DamiaDuration
	 */
	public int compareTo(final DamiaDuration du)
	{
		// Duration.compare can also return DatatypeConstants.INDETERMINATE (2) when the order
		// depends on the calendar. For example, P1M against P30D is neither less, equal nor
		// greater.
		return val.compare(du.val);
	}

    /**
	 * @param du a DamiaString object to compare with this
	 * DamiaDuration (or a String that will be cast into an
	 * DamiaDuration)
	 * @return -1, 0 or 1 if this DamiaDuration is less than, equal
	 * to or greater than (respectively) the given DamiaDuration
     */
    public int compareTo(final DamiaString du)
		throws DamiaException 
	{
		return compareTo( Cast(du) );
    }

    /**
	 * @param du a DamiaAtomic object to compare with this
	 * DamiaDuration (or a String that will be cast into an
	 * DamiaDuration)
	 * @return -1, 0 or 1 if this DamiaDuration is less than, equal
	 * to or greater than (respectively) the given DamiaDuration
     */
    @Override
	public int compareTo(final DamiaAtomic du)
		throws DamiaException 
	{
        // No need to be fancy here.  Use Cast() to do the nasty typing work...
        if( du instanceof DamiaUntypedAtomic )
			return compareTo( Cast(du) );
        else if( du instanceof DamiaString )
			return compareTo( Cast((DamiaString)du) );
        else if( du instanceof DamiaDuration )
			return compareTo((DamiaDuration)du);
        else
            throw new DamiaException( "CDHEN2070E.expression.types_uncomparable",
									  new String[]{val.toString(), du.toString()});
    }

	/**
	 * @param dt the DamiaDateTime to add to this DamiaDuration value
	 * @return the DamiaDateTime result
	 * @throws DamiaException on error
	 */
	public DamiaDateTime durationAdd(final DamiaDateTime dt)
		throws DamiaException
	{
		// Add this duration to a copy of the date-time's calendar
		GregorianCalendar oldCal = dt.getGregorianCalendar();
		// The new calendar takes the instant and the time zone of dt, so the duration's fields
		// are added under that zone's rules.
		GregorianCalendar newCal = new GregorianCalendar(oldCal.getTimeZone());
		newCal.setTime(oldCal.getTime());
		// Fields are added through the Calendar, so for example Jan 31 plus P1M lands on the last
		// day of February.
		getDurationVal().addTo(newCal);
		if(newCal.getTime().getTime() < DamiaConstants.MIN_JAVA_DATE)
		{
			// Results before the year 1 are rejected
			throw new DamiaException("CDHEN3088E.duration.bce", new String[]
				{
					getDurationVal().toString(),
		    dt.toString()
				});
		}

		return new DamiaDateTime(newCal);
	}
}
