/*
 * Implements the date and time expression functions as DamiaFunction subclasses, each reading its
 * arguments through the inherited getDateTimeArg, getStringArgument and getIntegerArgument helpers
 * and returning a sequence named seqname. Most functions check the argument count, reject inputs
 * holding more than one item, and answer an empty sequence when the datetime argument is empty.
 * The two week functions share getFirstDayOfWeek, which reads argument 0. They set the resulting
 * first weekday on the datetime before asking it for week values. A non-empty result holds one
 * item: an integer field, a formatted string, or a new datetime.
 */
package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaDateTime;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DateFunctions {

	/**
	 * The copyright notice.
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.damia\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * Returns the month of a single datetime argument, or an empty sequence when that argument is
	 * empty.
	 */
	public static class MonthFromDateTime extends DamiaFunction {

		// MONTH-FROM-DATETIME(datetimefield)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			
			if( parms.length != 1 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"MONTH-FROM-DATETIME", "1"});
			
			DamiaDateTime dt = getDateTimeArg(parms,0);
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
		  
			// getDateTimeArg has already cast item 0, so a first item that cannot be cast to a
			// datetime fails there before this count check runs; an empty argument returned above
			// and never reaches it.
			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                         new String[]	{"MONTH-FROM-DATETIME"});
		  
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null )
				result.addItem( new DamiaItem(dt.getMonth()) );
			
			return result;
		}
	}
	
	/**
	 * Same steps as MonthFromDateTime, returning the day of the month.
	 */
	public static class DayFromDateTime extends DamiaFunction {

		// DAY-FROM-DATETIME(datetimefield)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			
			if( parms.length != 1 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"DAY-FROM-DATETIME", "1"});
			
			DamiaDateTime dt = getDateTimeArg(parms,0);
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
		  
			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                 new String[]	{"DAY-FROM-DATETIME"});
		  
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null )
				result.addItem( new DamiaItem(dt.getDayOfMonth()) );
			
			return result;
		}
	}
	
	/**
	 * Same steps as MonthFromDateTime, returning the year.
	 */
	public static class YearFromDateTime extends DamiaFunction {

		// YEAR-FROM-DATETIME(datetimefield)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			
			if( parms.length != 1 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"YEAR-FROM-DATETIME", "1"});
			
			DamiaDateTime dt = getDateTimeArg(parms,0);
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
		  
			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                 new String[]	{"YEAR-FROM-DATETIME"});
		  
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null )
				result.addItem( new DamiaItem(dt.getYear()) );
			
			return result;
		}
	}
	
	/**
	 * Same steps as MonthFromDateTime, returning the hour of the day from getHourOfDay.
	 */
	public static class HoursFromDateTime extends DamiaFunction {

		// HOURS-FROM-DATETIME(datetimefield)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			
			if( parms.length != 1 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"HOURS-FROM-DATETIME", "1"});
			
			DamiaDateTime dt = getDateTimeArg(parms,0);
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
		  
			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                 new String[]	{"HOURS-FROM-DATETIME"});
		  
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null )
				result.addItem( new DamiaItem(dt.getHourOfDay()) );
			
			return result;
		}
	}
	
	/**
	 * Same steps as MonthFromDateTime, returning the minutes.
	 */
	public static class MinutesFromDateTime extends DamiaFunction {

		// MINUTES-FROM-DATETIME(datetimefield)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			
			if( parms.length != 1 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"MINUTES-FROM-DATETIME", "1"});
			
			DamiaDateTime dt = getDateTimeArg(parms,0);
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
		  
			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                 new String[]	{"MINUTES-FROM-DATETIME"});
		  
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null )
				result.addItem( new DamiaItem(dt.getMinutes()) );
			
			return result;
		}
	}
	
	/**
	 * Same steps as MonthFromDateTime, returning the seconds.
	 */
	public static class SecondsFromDateTime extends DamiaFunction {

		// SECONDS-FROM-DATETIME(datetimefield)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			
			if( parms.length != 1 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"SECONDS-FROM-DATETIME", "1"});
			
			DamiaDateTime dt = getDateTimeArg(parms,0);
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
		  
			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                 new String[]	{"SECONDS-FROM-DATETIME"});
		  
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null )
				result.addItem( new DamiaItem(dt.getSeconds()) );
			
			return result;
		}
	}
	
	/**
	 * Builds a label of year part, separator and week part; for example MONDAY, 4, a datetime in
	 * week 5 of week-year 2008, "yyyy", "dash" and "Wnn" give "2008-W05", while "yy", "none" and
	 * "nn" give "0805".
	 */
	public static class WeekFromDateTime extends DamiaFunction {

		// WEEK-FROM-DATETIME(MONDAY/TUESDAY/WEDNESDAY/THURSDAY/FRIDAY/SATURDAY/SUNDAY,
		//                    days,
		//                    datetime,
		//                    none/yy/yyyy,
		//                    space/colon/dash/slash/none,
		//                    none/nn/Wnn)
		
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			// All six arguments are required, and the single-item check covers every argument
			// before any of them is read.
			if( parms.length != 6 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"WEEK-FROM-DATETIME", "6"});
			// Every argument must be atomic
			for( int i=0; i<parms.length; i++ )
				if ( parms[i].numItems() > 1 )
					throw new DamiaException("CDHEN2060E.expression.atomic_input",
	                               new String[]	{"WEEK-FROM-DATETIME"});
			
			DamiaDateTime dt = getDateTimeArg(parms,2);
			// An empty datetime ends here with an empty sequence, before the first-day and
			// minimum-days arguments are examined, so bad values in those raise no error in that
			// case.
			if ( dt == null )
				return DamiaSequence.createEmptySequence(seqname);
			
			// Both settings are applied before getYearForWeek and getWeek are read below, so the
			// week-year and week number follow the chosen first weekday and minimum days.
			dt.setFirstDayOfWeek( getFirstDayOfWeek(this, parms) );
			dt.setMinDaysInFirstWeek( getNumDaysInFirstWeek(this, parms) );
			
			StringBuilder sb = new StringBuilder();
			//Print out the year
			String year = this.getStringArgument(parms, 3).toString();
			// An empty year argument prints the full week-year, while "none" prints no year at
			// all; these comparisons are case-sensitive, so "NONE" or "YYYY" fall to the two-digit
			// branch.
			if( (year == null) || (year.length() <= 0) || (year.contentEquals("none")) ) {
				if( (year == null) || (year.length() == 0) ) {
					sb.append( dt.getYearForWeek() );
				}
			}
			else if(year.contentEquals("yyyy")) {
				//Prints the full year
				sb.append( dt.getYearForWeek() );
			}
			else {
				//This prints out the last two digits of the year
				Integer yearForWeek = dt.getYearForWeek();
				// Drops the first two characters of the year text, so 2008 gives "08"; any year
				// value other than empty, "none" or "yyyy" lands here.
				sb.append( yearForWeek.toString().substring(2) );
			}
			
			// A null separator, returned only for "none", means nothing is placed between year and
			// week.
			String separator = getSeparator(this, parms);
			if(separator != null) {
				sb.append(separator);
			}
			
			//The week defaults to the Wnn format
			DecimalFormat leadingZero = new DecimalFormat("00");			
			
			// Matched case-sensitively; an empty format takes the Wnn branch.
			String fmt = this.getStringArgument(parms, 5).toString();
			if( (null == fmt) || (fmt.length() == 0) || (fmt.contentEquals("Wnn"))) {
				// The "00" pattern pads to two digits, so week 5 becomes "05" and week 12 stays
				// "12".
				String number = leadingZero.format( dt.getWeek() );
				sb.append("W").append(number);
			}
			else if( fmt.contentEquals("nn")) {
				String number = leadingZero.format( dt.getWeek() );
				sb.append( number );
			}
			else {
				//Any other format such as "none": the unpadded week number
				sb.append(dt.getWeek());
			}
			
			DamiaSequence result = new DamiaSequence(seqname);
			if ( dt != null ) {
				DamiaString item = new DamiaString(sb.toString());
				result.addItem( new DamiaItem(item) );
			}
			return result;
		}
		
		/**
		 * Determines the separator placed between the year and the week
		 * from the separator argument.
		 * @param func
		 * @param parms
		 * @return The separator string, or null for none
		 * @throws DamiaException
		 */
		private String getSeparator(DamiaFunction func, DamiaSequence parms[]) throws DamiaException {
			
			//Default to a dash if nothing was provided
			String ret = null;
			// Argument 4 is matched case-insensitively, so "Dash" and "DASH" both give "-"; an
			// empty value also gives "-", and "none" gives null.
			DamiaString sep = func.getStringArgument(parms, 4);
			
			String s = sep.toString();
			if( (s != null) && (s.length() != 0) ) {
				if(s.compareToIgnoreCase("space") == 0) {
					ret = " ";
				}
				else if(s.compareToIgnoreCase("colon") == 0) {
					ret = ":";
				}
				else if(s.compareToIgnoreCase("dash") == 0) {
					ret = "-";
				}
				else if(s.compareToIgnoreCase("slash") == 0) {
					ret = "/";
				}
				else if(s.compareToIgnoreCase("none") == 0) {
					ret = null;
				}
				else {
					// Unknown values are used as given
					ret = s;
				}
			}
			else {
			  ret = "-";
			}

			return ret;
		}

		/**
		 * Gets the minimum number of days in the first week of the year,
		 * which must be from 1 to 7.
		 * @param parms
		 * @return
		 * @throws DamiaException
		 */
		private int getNumDaysInFirstWeek(DamiaFunction func, DamiaSequence parms[]) throws DamiaException {

			// The message for an out-of-range value uses minDaysArg; the default of 4 is always in
			// range, so minDaysArg is non-null whenever it throws.
			int ret = 0;
			
			// An empty sequence makes getIntegerArgument return null, which selects the default of
			// 4; a given value is converted through toBigInt().intValue().
			DamiaInteger minDaysArg = func.getIntegerArgument(parms, 1);
			if(null == minDaysArg) {
				//If nothing was provided we 
				//default to 4
				ret = 4;
			}
			else {
				ret = minDaysArg.toBigInt().intValue();
			}

			// For example 0 or 8 is rejected, while each value from 1 to 7 passes.
			if( (ret <1) || (ret >7)) {
				// Throw the exception
				throw new DamiaException("CDHEN3096E.datetime.weekBadMinDays",
						new String[] { minDaysArg.toString() });
			}

			return ret;
		}
	}
	
	/**
	 * Returns the first day of the week that contains the datetime in argument 1, with the week
	 * start taken from argument 0, as a date-typed value.
	 */
	public static class WeekStartDateTime extends DamiaFunction {
		// WEEK-START-DATE(MONDAY/TUESDAY/WEDNESDAY/THURSDAY/FRIDAY/SATURDAY/SUNDAY, datetime)
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			if( parms.length != 2 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"WEEK-START-DATE", "2"});

			for( int i=0; i<parms.length; i++ )
				if ( parms[i].numItems() > 1 )
					throw new DamiaException("CDHEN2060E.expression.atomic_input",
	                               new String[]	{"WEEK-START-DATE"});
			
			//datetime is the second argument
			DamiaDateTime dt = getDateTimeArg(parms, 1);
			if ( dt == null ) {
				return DamiaSequence.createEmptySequence(seqname);
			}
			
			// Must come before getFirstDateTimeInWeek, whose result depends on the week start set
			// on dt.
			dt.setFirstDayOfWeek( DateFunctions.getFirstDayOfWeek(this, parms) );
			
			
			DamiaSequence result = new DamiaSequence(seqname);
			if( dt != null ) {
				DamiaDateTime ret = dt.getFirstDateTimeInWeek();
				//The result is a date
				ret.setDateType(DamiaDateTime.DateType.XS_DATE);
				result.addItem( new DamiaItem(ret) );
			}
			return result;
		}
	}
	
	// FORMAT-DATETIME(format, datetime)
	public static class FormatDateTime extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname,
				DamiaSequence[] parms) throws DamiaException {

			// The format is validated before the datetime is read, so an empty format string fails
			// even when the datetime argument is empty; the message names the format as "null".
			if (parms.length != 2)
				throw new DamiaException(
						"CDHEN2065E.expression.requiresArgsExact",
						new String[] { "FORMAT-DATETIME", "2" });

			DamiaString format = getStringArgument(parms, 0);
			if ((null == format) || (format.toString().length() == 0)) {
				throw new DamiaException("CDHEN3001E.datetime.unsupported_format",
						new String[] { "null" });
			}

			// Each argument's single-item check runs only after that argument is read, so an empty
			// datetime returns below before parms[1] is counted.
			if (parms[0].numItems() > 1) {
				throw new DamiaException(
						"CDHEN2060E.expression.atomic_input",
						new String[] { "FORMAT-DATETIME" });
			}

			DamiaDateTime dt = getDateTimeArg(parms, 1);
			if (dt == null) {
				return DamiaSequence.createEmptySequence(seqname);
			}

			if (parms[1].numItems() > 1) {
				throw new DamiaException(
						"CDHEN2060E.expression.atomic_input",
						new String[] { "FORMAT-DATETIME" });
			}

			// The format text is passed to DamiaDateTime.toString unchanged, and the formatted
			// string becomes the single result item.
			DamiaString item = new DamiaString(dt.toString(format.toString()));
			
			DamiaSequence result = new DamiaSequence(seqname);
			result.addItem(new DamiaItem(item));
			return result;
		}
	}
	
	public static class FormatDate extends DamiaFunction {
		// FORMAT-DATE(format, datetime)
		public DamiaSequence invoke(FunctionContext context, String seqname,
				DamiaSequence[] parms) throws DamiaException {

			// Unlike FormatDateTime, both arguments are checked for a single item before either is
			// read.
			if( parms.length != 2 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact", 
		  			                         new String[]{"FORMAT-DATE", "2"});
			
			if ( (parms[0].numItems()> 1) || (parms[1].numItems() > 1) ) {
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
						new String[] { "FORMAT-DATE" });
			}
			
			DamiaString format = getStringArgument(parms, 0);
			if ((null == format) || (format.toString().length() == 0)) {
				throw new DamiaException("CDHEN3001E.datetime.unsupported_format",
						new String[] { "null" });
			}
			
			// An empty datetime gives an empty sequence; otherwise the value is formatted with the
			// XS_DATE type, so the format is applied to the date form.
			DamiaDateTime dt = getDateTimeArg(parms, 1);
			if (dt == null) {
				return DamiaSequence.createEmptySequence(seqname);
			}
			
			//Format the value as a date
			DamiaString item = new DamiaString(dt.toString(format.toString(), DamiaDateTime.DateType.XS_DATE));
			
			DamiaSequence result = new DamiaSequence(seqname);
			result.addItem(new DamiaItem(item));
			return result;
		}
	}
	
	// CURRENT-DATETIME(): the arguments are ignored
	public static class CurrentDateTime extends DamiaFunction {
		/**
		 * The parameters are never read, so any number of arguments is accepted; the single item
		 * comes from the no-argument DamiaDateTime constructor.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname,
				DamiaSequence[] parms) throws DamiaException {
			DamiaSequence seq = new DamiaSequence(seqname);
			seq.addItem( new DamiaItem(new DamiaDateTime() ) );
			return seq;
		}
	}
	
	public static class DateTime extends DamiaFunction {
		//Takes an optional parm
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			// At least one argument is required, and every argument must hold at most one item.
			if( parms.length == 0 )
				throw new DamiaException("CDHEN2066E.expression.requiresArgsMin",
					new String[]{"DATETIME", "1"});
			
		  for(int i=0; i<parms.length; i++)
		    if ( parms[i].numItems() > 1 )
		    	throw new DamiaException("CDHEN2060E.expression.atomic_input",
		    		new String[]{"DATETIME"});
			
		  DamiaString param0 = getStringArgument(parms, 0);
		  //The optional second argument is the format
		  DamiaString param1 = null;
		  if( parms.length > 1 ) {
		    param1 = getStringArgument(parms, 1);
		  }
		  
			DamiaSequence seq = new DamiaSequence(seqname);
			// Argument 0 is the datetime text and argument 1 the format; an empty text, two
			// arguments with an empty format, or three or more arguments all leave the sequence
			// empty.
			if( (null != param0) && (param0.toString().length() > 0) ) {
        if( (parms.length == 2) && ((null != param1) && (param1.toString().length() > 0)) ) {          
          //Parm zero is the date, parm1 is the format
          seq.addItem( new DamiaItem(new DamiaDateTime(param1.toString(), param0.toString())));
        }
        else if( parms.length == 1 ) {
          seq.addItem( new DamiaItem(new DamiaDateTime(param0.toString())) );
        }
			}			
			
			return seq;
		}
	}
	
	//DATE-FROM-DATETIME(datetimefield)
	public static class DateFromDateTime extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException
		{
			// Only a missing argument is rejected; further arguments are neither counted nor read.
			if( parms.length == 0 )
				throw new DamiaException("CDHEN2065E.expression.requiresArgsExact",
		  			                         new String[]{"DATE-FROM-DATETIME", "1"});

			if ( parms[0].numItems() > 1 )
				throw new DamiaException("CDHEN2060E.expression.atomic_input",
                                         new String[]	{"DATE-FROM-DATETIME"});

			DamiaDateTime param0 = getDateTimeArg(parms, 0);
			if( param0 != null ) {
				DamiaSequence seq = new DamiaSequence(seqname);
				// The result is a new DamiaDateTime built from getDateFromDateTime of the input
				// value.
				seq.addItem( new DamiaItem(new DamiaDateTime(param0.getDateFromDateTime())) );
				return seq;
			}
			return DamiaSequence.createEmptySequence(seqname);
		}
	}
	
	/**
	 * Maps the first argument (SUNDAY to SATURDAY) to the day numbers
	 * 1 to 7. An empty argument defaults to MONDAY (2).
	 * 
	 * @param parms
	 * @return
	 * @throws DamiaException
	 */
	public static int getFirstDayOfWeek(DamiaFunction func, DamiaSequence[] parms) throws DamiaException {

		int ret = 0;

		// Argument 0 is matched case-sensitively against upper-case day names, so "monday" is
		// rejected with CDHEN3095E; an empty sequence gives the empty string and so the MONDAY
		// default.
		String firstDayOfWeek = func.getStringArgument(parms, 0).toString();
		if ((null == firstDayOfWeek) || (firstDayOfWeek.length() == 0)) {
			ret = Calendar.MONDAY;
		} 
		else if (firstDayOfWeek.contentEquals("SUNDAY")) {
			// The Calendar constants run from SUNDAY = 1 to SATURDAY = 7, and the chosen one is
			// handed directly to setFirstDayOfWeek by both callers.
			ret = Calendar.SUNDAY;
		} 
		else if (firstDayOfWeek.contentEquals("MONDAY")) {
			ret = Calendar.MONDAY;
		} 
		else if (firstDayOfWeek.contentEquals("TUESDAY")) {
			ret = Calendar.TUESDAY;
		} 
		else if (firstDayOfWeek.contentEquals("WEDNESDAY")) {
			ret = Calendar.WEDNESDAY;
		} 
		else if (firstDayOfWeek.contentEquals("THURSDAY")) {
			ret = Calendar.THURSDAY;
		} 
		else if (firstDayOfWeek.contentEquals("FRIDAY")) {
			ret = Calendar.FRIDAY;
		} 
		else if (firstDayOfWeek.contentEquals("SATURDAY")) {
			ret = Calendar.SATURDAY;
		} 
		else {
			// Throw exception, invalid day of week
			throw new DamiaException("CDHEN3095E.datetime.weekBadDay",
					new String[] { firstDayOfWeek });
		}

		return ret;
	}
	
}
