package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DamiaDateTime extends DamiaAtomic
{
	private static final long serialVersionUID = -3765416685442208774L;

static String copyright()
{
  return
    "\n\n" +
    "Licensed Materials - Property of Example Vendor\n" +
    "Package: com.ibm.damia\n" +
    "(C) Copyright Example Vendor 2007,2008. All Rights Reserved.\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
}

	private static final Log log = LogFactory.getLog(DamiaDateTime.class);
	
	private GregorianCalendar	val = null;
	/**
	 * Monday as first day with at least four days in week one matches ISO 8601 week numbering.
	 */
	private int	firstDayOfWeek = Calendar.MONDAY;
	private int	minDaysInFirstWeek = 4;
	private String original = null;
	private static String ISO8601Default = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static String ISO8601DefaultDate = "yyyy-MM-dd";
	private String	dateFormat = null;

	public enum DateType {XS_DATETIME,XS_DATE};
	protected DateType dateType = DateType.XS_DATETIME;

	private Locale locale = Locale.ENGLISH;

	/**
	 * Keys are value lengths, so two patterns of equal length cannot both be stored; a second put
	 * replaces the first.
	 */
	private static HashMap<Integer,String> ISO8601Patterns = new HashMap<Integer,String>();
	private static HashMap<Integer,String[]> RSSPatterns;
	private static HashMap<String,String[]> IsoCountryCodes;
	
	static		//	initializer for the date+time patterns
	{
		//ISO 8601 date+time pattern (used by Atom service), keyed by string length
		ISO8601Patterns.put(28,"yyyy-MM-dd'T'HH:mm:ss.SSSZ");	//	2010-01-26T13:41:32.833+0000
		ISO8601Patterns.put(23,"yyyy-MM-dd'T'HH:mm:ss.SSS");	//	2010-01-26T19:00:48.320
		ISO8601Patterns.put(24,"yyyy-MM-dd'T'HH:mm:ssZ");		//	2010-01-26T13:43:21+0000
		ISO8601Patterns.put(19,"yyyy-MM-dd'T'HH:mm:ss");		//	2010-01-26T19:00:48
		ISO8601Patterns.put(21,"yyyy-MM-dd'T'HH:mmZ");			//	2010-01-27T03:13+0000
		ISO8601Patterns.put(16,"yyyy-MM-dd'T'HH:mm");			//	2010-01-27T03:15
		ISO8601Patterns.put(10,"yyyy-MM-dd");					//	2010-01-27

		//	simple patterns for expressing only year and month, or only year
		ISO8601Patterns.put(7,"yyyy-MM");						//	2010-01 for any day in 2010, January
		ISO8601Patterns.put(4,"yyyy");							//	2010 for any day in 2010

		//RSS date+time patterns, keyed by the length of the value once all whitespace is removed
		RSSPatterns = new HashMap<Integer,String[]>();
		
		// Each pattern must squeeze to its key length, counting d as one character, dd and yy as
		// two, MMM and EEE as three, zzz as three (as in GMT) and Z as five (as in +0000). For
		// example, "dMMMyy" is 1 + 3 + 2 = 6.
		RSSPatterns.put(6,new String[]{"dMMMyy"});
		RSSPatterns.put(7,new String[]{"ddMMMyy"});
		RSSPatterns.put(8,new String[]{"dMMMyyyy"});
		RSSPatterns.put(9,new String[]{"ddMMMyyyy"});

		RSSPatterns.put(14,new String[]{"dMMMyyHH:mmzzz"});
		RSSPatterns.put(15,new String[]{"ddMMMyyHH:mmzzz"});
		RSSPatterns.put(16,new String[]{"dMMMyyyyHH:mmzzz","dMMMyyHH:mmZ"});
		RSSPatterns.put(17,new String[]{"ddMMMyyyyHH:mmzzz","dMMMyyHH:mm:sszzz","ddMMMyyHH:mmZ"});
		RSSPatterns.put(18,new String[]{"dMMMyyyyHH:mmZ","ddMMMyyHH:mm:sszzz","EEE,dMMMyyHH:mmzzz"});
		RSSPatterns.put(19,new String[]{"ddMMMyyyyHH:mmZ","EEE,ddMMMyyHH:mmzzz","dMMMyyyyHH:mm:sszzz","dMMMyyHH:mm:ssZ"});
		RSSPatterns.put(20,new String[]{"ddMMMyyyyHH:mm:sszzz","EEE,dMMMyyyyHH:mmzzz","ddMMMyyHH:mm:ssZ","EEE,dMMMyyHH:mmZ"});
		RSSPatterns.put(21,new String[]{"dMMMyyyyHH:mm:ssZ","EEE,ddMMMyyyyHH:mmzzz","EEE,dMMMyyHH:mm:sszzz","EEE,ddMMMyyHH:mmZ"});
		RSSPatterns.put(22,new String[]{"ddMMMyyyyHH:mm:ssZ","EEE,ddMMMyyHH:mm:sszzz","EEE,dMMMyyyyHH:mmZ"});
		RSSPatterns.put(23,new String[]{"EEE,ddMMMyyyyHH:mmZ","EEE,dMMMyyHH:mm:ssZ","EEE,dMMMyyyyHH:mm:sszzz"});
		RSSPatterns.put(24,new String[]{"EEE,ddMMMyyyyHH:mm:sszzz","EEE,ddMMMyyHH:mm:ssZ"});
		RSSPatterns.put(25,new String[]{"EEE,dMMMyyyyHH:mm:ssZ"});
		RSSPatterns.put(26,new String[]{"EEE,ddMMMyyyyHH:mm:ssZ"});
		
		//	Country Codes: Needs to follow ISO 3166.
		IsoCountryCodes = new HashMap<String,String[]>();
		//	date separator, time separator, date order (day first=1; month first=2; year first=3), date format, time format
		IsoCountryCodes.put("AL", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Albania
		IsoCountryCodes.put("AU", new String[]{"-"	,":"	,"1"	,"dd-MM-yyyy","HH:mm:ss"});	//	Australia (AUS)
		IsoCountryCodes.put("BE", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Belgium (BEL)
		IsoCountryCodes.put("BG", new String[]{"."	,":"	,"1"	,"dd.MM.yyyy","HH:mm:ss"});	//	Bulgaria (BGR)
		IsoCountryCodes.put("BR", new String[]{"."	,":"	,"1"	,"dd.MM.yyyy","HH:mm:ss"});	//	Brazil (BRA)
		IsoCountryCodes.put("CA", new String[]{"-"	,":"	,"1"	,"dd-MM-yyyy","HH:mm:ss"});	//	Canada (CAN)
		IsoCountryCodes.put("CH", new String[]{"/"	,"."	,"1"	,"dd/MM/yyyy","HH.mm.ss"});	//	Switzerland (CHE)
		IsoCountryCodes.put("CN", new String[]{"/"	,":"	,"2"	,"MM/dd/yyyy","HH:mm:ss"});	//	China (CHN)
		IsoCountryCodes.put("CZ", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Czech Republic (CZE)
		IsoCountryCodes.put("DE", new String[]{"/"	,"."	,"1"	,"dd/MM/yyyy","HH.mm.ss"});	//	Germany (DEU)
		IsoCountryCodes.put("DK", new String[]{"-"	,"."	,"1"	,"dd-MM-yyyy","HH.mm.ss"});	//	Denmark (DNK)
		IsoCountryCodes.put("ES", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Spain (ESP)
		IsoCountryCodes.put("FI", new String[]{"/"	,"."	,"1"	,"dd/MM/yyyy","HH.mm.ss"});	//	Finland (FIN)
		IsoCountryCodes.put("FR", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	France (FRA)
		IsoCountryCodes.put("GB", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	United Kingdom (GBR)
		IsoCountryCodes.put("GR", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Greece (GRC)
		IsoCountryCodes.put("HR", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Croatia (HRV)
		IsoCountryCodes.put("HU", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Hungary (HUN)
		IsoCountryCodes.put("IL", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Israel (ISR)
		IsoCountryCodes.put("IN", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	India (IND)
		IsoCountryCodes.put("IS", new String[]{"-"	,":"	,"1"	,"dd-MM-yyyy","HH:mm:ss"});	//	Iceland (ISL)
		IsoCountryCodes.put("IT", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Italy (ITA)
		IsoCountryCodes.put("JP", new String[]{"/"	,":"	,"2"	,"MM/dd/yyyy","HH:mm:ss"});	//	Japan (JPN)
		IsoCountryCodes.put("KR", new String[]{"/"	,":"	,"2"	,"MM/dd/yyyy","HH:mm:ss"});	//	South Korea (KOR)
		IsoCountryCodes.put("MK", new String[]{"."	,":"	,"1"	,"dd.MM.yyyy","HH:mm:ss"});	//	Macedonia (MKD)
		IsoCountryCodes.put("MX", new String[]{"-"	,":"	,"1"	,"dd-MM-yyyy","HH:mm:ss"});	//	Mexico (MEX)
		IsoCountryCodes.put("NL", new String[]{"-"	,":"	,"1"	,"dd-MM-yyyy","HH:mm:ss"});	//	Netherlands (NLD)
		IsoCountryCodes.put("NO", new String[]{"/"	,"."	,"1"	,"dd/MM/yyyy","HH.mm.ss"});	//	Norway (NOR)
		IsoCountryCodes.put("PL", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Poland (POL)
		IsoCountryCodes.put("PT", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Portugal (PRT)
		IsoCountryCodes.put("RO", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Romania (ROU)
		IsoCountryCodes.put("RS", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Serbia (SRB)
		IsoCountryCodes.put("RU", new String[]{"/"	,"."	,"1"	,"dd/MM/yyyy","HH.mm.ss"});	//	Russian Federation (RUS)
		IsoCountryCodes.put("SE", new String[]{"/"	,"."	,"1"	,"dd/MM/yyyy","HH.mm.ss"});	//	Sweden (SWE)
		IsoCountryCodes.put("SI", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Slovenia (SVN)
		IsoCountryCodes.put("SK", new String[]{"-"	,":"	,"3"	,"yyyy-MM-dd","HH:mm:ss"});	//	Slovakia (SVK)
		IsoCountryCodes.put("TR", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Türkiye (TUR)
		IsoCountryCodes.put("TW", new String[]{"-"	,":"	,"2"	,"MM-dd-yyyy","HH:mm:ss"});	//	Taiwan (TWN)
		IsoCountryCodes.put("US", new String[]{"-"	,":"	,"2"	,"MM-dd-yyyy","HH:mm:ss"});	//	United States of America (USA)
		IsoCountryCodes.put("VN", new String[]{"/"	,":"	,"1"	,"dd/MM/yyyy","HH:mm:ss"});	//	Vietnam (VNM)
	}
	
	/**
	 * Use this constructor when the country code is unknown.
	 * <p>
	 * 		Timestamps patterns will be iterated in the following fixed order:
	 * 	    <p>1) ISO8601
	 * 		<p>2) RSS
	 * 		<p>3) China (CN)
	 * @param val
	 * @throws DamiaException
	 */
	public DamiaDateTime(String val) throws DamiaException
	{
		if (val != null)
		{
			val= val.trim();
			if (log.isDebugEnabled())
				log.debug("Date val = " + val);
		}
		
		//	if starts with a digit, assume dateFormat (e.g., ISO8601)
		//	otherwise, assume RSS
		if (	val != null
			&&	val.length() > 1
			&&	!Character.isDigit(val.charAt(0)) )
			{
				// A value of more than one character starting with a non-digit, such as "Tue, 26
				// Jan 2010", is tried only as RSS. A single character goes through ISO 8601, then
				// RSS, then the CN table.
				if (!this.parseRFC2822(val))
					throw new DamiaException("CDHEN3075E.datetime.bad_string_format",new String [] {val});
			}
		else
			if (	!this.parseISO8601(val)
				&&	!this.parseRFC2822(val)
				&&	!this.parseIsoCountryCode(val,"CN")	)
				throw new DamiaException("CDHEN3075E.datetime.bad_string_format",new String [] {val});
	}		//	constructor

	/**
	 * Use this constructor if country code is known or if trying to determin timestamp pattern with high confidence.
	 * <p>
	 * 		Timestamp patterns will be iterated in the following fixed order:
	 * 	    <ul>
	 * 	    <li>1) If contryCode is null or blank
	 * 			<ul>
	 * 			<li> 1a) ISO8601
	 * 			<li> 1b) RSS
	 * 			<li> 1c) China
	 * 			</ul>
	 * 		<li>2) else
	 * 			<ul>
	 * 			<li>2a) ATOM (ISO8601)
	 * 			<li>2b) RSS
	 * 			<li>2c) UNIX (POSIX) epoch
	 * 			<li>2d) ISO Country Code patterns in lookup - Needs to follow ISO 3166.
	 * 			</ul>
	 * 		</ul>
	 * @param val
	 * @param countryCode Needs to follow ISO 3166.
	 * @throws DamiaException
	 */
	public DamiaDateTime(String countryCode,String val) throws DamiaException
	{
		if (val != null)
		{
			val= val.trim();
			if (countryCode != null)
				countryCode = countryCode.trim();
			
			if (log.isDebugEnabled())
				log.debug("Date val = " + val + ", country code = " + countryCode);
		}
		
		// "ATOM", "RSS" and "UNIX" are matched case-sensitively before the country table is
		// consulted, so these names never reach the table lookup.
		if (	countryCode == null
			||	countryCode.length() == 0 )
		{
			if (	!this.parseISO8601(val)
				&&	!this.parseRFC2822(val)
				&&	!this.parseIsoCountryCode(val,"CN")	)
				throw new DamiaException("CDHEN3075E.datetime.bad_string_format",new String [] {val});
		}
		else
			if (countryCode.contentEquals("ATOM"))
			{
				if (!this.parseISO8601(val))
					throw new DamiaException("CDHEN3075E.datetime.bad_string_format",new String [] {val});
			}
			else
				if (countryCode.contentEquals("RSS"))
				{
					if (!this.parseRFC2822(val))
						throw new DamiaException("CDHEN3075E.datetime.bad_string_format",new String [] {val});
				}
				else
					if (countryCode.contentEquals("UNIX"))	//	UNIX/POSIX TIME 
					{
						if (!this.parseUnixTime(val))
							throw new DamiaException("CDHEN3074E.datetime.bad_epoch_time",new String [] {val});
					}
					else
					{
						if (!this.parseIsoCountryCode(val,countryCode))
						{
							// A code found in the table reports the expected date and time layouts
							// in the error. An unknown code reports that no format exists.
							String[] pattern = IsoCountryCodes.get(countryCode);
							if (pattern != null  && pattern[3] != null)
								throw new DamiaException("CDHEN3076E.datetime.bad_format", new String[] {val, countryCode, pattern[3] + " " + pattern[4]});
							else
								throw new DamiaException("CDHEN3077E.datetime.format_not_found", new String[] {val, countryCode});
						}
					}
				
	}	//	constructor

	public DamiaDateTime() throws DamiaException
	{
		this.val = new GregorianCalendar();
	}

	public DamiaDateTime(GregorianCalendar val) throws DamiaException
	{
		this.val = val;
	}

	public DamiaDateTime(DamiaDateTime input) throws DamiaException
	{
		// The calendar is cloned so changes to this copy do not reach the input. Week settings and
		// locale are not copied and start from their defaults.
		this.val = (GregorianCalendar)(input.val.clone());
		this.original = input.original;
		this.dateFormat = input.dateFormat;
		this.dateType = input.dateType;
	}

	public DamiaDateTime(Date input) throws DamiaException
	{
		this.val = new GregorianCalendar( );
		this.val.setTime(input);
		// Here original holds the Date.toString() text and dateFormat is "Java", since nothing was
		// parsed.
		this.original = input.toString(); 
		this.dateFormat = "Java";
	}

/**
 * parseISO8601 parses date/time strings in ISO8601 format (used by Atom services).
 * <p>This method assumes that the val argument:
 * <ul>
 * <li>specifies a date with a four digit year, then a 2 digit month, then a two digit day
 * <li>if a time is specified, this time and the date are separated with an uppercase letter "T"
 * <li>if a time is specified, the time specifies the hour, then minutes, and optionally, seconds and fractions of second
 * <li>if the date/time string ends with an uppercase letter "Z",
 * 		then the date/time string's offset to GMT (Zulu) is assumed to be zero 
 * </ul>
 * </p>
 * @param val The Atom date string.
 * @return true if date/time string is successfully parsed.
 */
private boolean parseISO8601(String val)
{
	int valLen =val.length();
	String newVal =val;					//	original, without the assumed Zulu suffix (if any), and without the ":" in the offset from GMT  
	String nextPattern = null;
	int newValLen = -1;

	original = val;
	SimpleDateFormat sf = null;
	Date d = null;
	boolean result = false;

	sf = new SimpleDateFormat( "", locale );
	// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
	// into the next year.
	sf.setLenient( false );

//	ISO8601 Edge Case
//		transform timestamps in Zulu time ("Z" sufix), to timestamps with offset from GMT zero (e.g., transformed 2010-01-26T19:00:48.320Z into 2010-01-26T19:00:48.320+0000)
//		transform 'unknown' / illegal ":" offset with digits pattern to 'legal' pattern
// 		SimpleDateFormat will not be able to parse
//			2010-01-26T13:43:21+00:00. The problem is with “+00:00”.
		if (val.endsWith("Z"))	//	Zulu time
			newVal = val.substring(0,valLen-1).concat("+0000");	//No need to pad with space since 'unamended' date is assumed to be in Zulu time 
		else
		{
			// Strips the colon from a trailing numeric offset so the Z pattern letter can read it.
			// Example: "2010-01-26T13:43:21+00:00" (25 chars) becomes "2010-01-26T13:43:21+0000"
			// (24 chars). This applies only when a T sits at index 10, the value ends in ":" plus
			// two characters, and a sign sits six characters from the end.
			if	(		valLen > 10
				&&	val.substring(10,11).equals("T")
				&&	val.substring(valLen-3).startsWith(":")
				&&	val.substring(valLen-6,valLen-5).matches("[+-]")	)
			{
				// Values whose last nine characters begin with "GMT", such as a "GMT+05:00"
				// suffix, are left unchanged.
				if ( !val.substring(valLen-9).startsWith("GMT") )		//	but "GMT" can be last three characters
					newVal = val.substring(0,valLen-3) + val.substring(valLen-2,valLen);
			}
		}

	// The lookup uses the length after rewriting. A Zulu value such as "2010-01-26T19:00:48.320Z"
	// (24 chars) becomes 28 chars and so matches the millisecond-with-offset pattern, not the
	// 24-char one.
	newValLen = newVal.length();

	// The pattern is chosen by length alone. A value whose length is not a key (28, 24, 23, 21,
	// 19, 16, 10, 7, 4) returns false without any parse attempt. A value of the right length but a
	// different layout fails in parse.
	nextPattern = ISO8601Patterns.get(newValLen);

	if (nextPattern != null )
	{
		if (log.isDebugEnabled())
			log.debug("newVal = '" + newVal + "', pattern ='" + nextPattern + "'" );

		sf.applyPattern( nextPattern );
		try
		{
			d=sf.parse(newVal);
			this.val = new GregorianCalendar();
			this.val.setTime( d );
			this.dateFormat = "IS08601";
			result = true;
		} catch (ParseException e)
		{
			// do nothing. result = false
			log.debug(e);
		}
	}	//	if valid nextPattern

	return result;
}	//	parseISO8601


private boolean parseRFC2822(String val)
{
	String nextPattern = null;
	
	original = val;
	SimpleDateFormat sf = null;
	Date d = null;
	boolean result = false;
 
	// The English locale lets month and weekday abbreviations such as Jan and Tue parse whatever
	// the JVM default locale is.
	sf = new SimpleDateFormat( "", locale );
	sf.setLenient( false );

	String newVal = new String();
	// Joining the whitespace-separated tokens with nothing between them removes every space, tab
	// and line break. This is why RSSPatterns are keyed by the squeezed length. Example: "Tue, 26
	// Jan 2010 13:43:21 GMT" becomes "Tue,26Jan201013:43:21GMT", which is 24 chars and matches
	// "EEE,ddMMMyyyyHH:mm:sszzz".
	StringTokenizer st = new StringTokenizer(val);
	if (!st.hasMoreTokens())	//	empty value
		return result;
	newVal = new String(st.nextToken());
	while ( st.hasMoreTokens() )
	{
		newVal += st.nextToken();
	}

	// UT and Z are rewritten to GMT before the length lookup, so a trailing UT adds one character
	// to the key and a trailing Z adds two.
	if (newVal.endsWith("UT"))
		newVal = newVal.replaceAll("UT$", "GMT");
	else
		if (newVal.endsWith("Z"))
			newVal = newVal.replaceAll("Z$", "GMT");
	
	String [] pattern = null;
	pattern = RSSPatterns.get(newVal.length() );

	// Candidates of one length are tried in array order, and the loop stops at the first pattern
	// that parses. The order inside each RSSPatterns entry therefore decides which reading wins.
	if (pattern==null)
		return result;
	else
		for (int i = 0 ; i < pattern.length && !result ; i++)
		{
			nextPattern = pattern[i] ;

		if (nextPattern != null )
		{
			if (log.isDebugEnabled())
				log.debug("newVal = '" + newVal + "', pattern ='" + nextPattern + "'" );

			sf.applyPattern( nextPattern );
			try
			{
				d=sf.parse(newVal);
				this.val = new GregorianCalendar();
				this.val.setTime( d );
				this.dateFormat = "RFC2822";
				result = true;
			} catch (ParseException e)
			{
				// do nothing. result = false
				log.debug(e);
			}
		}	//	if valid nextPattern
		}	//	for

	return result;
}	//	parseRFC2822

private boolean parseIsoCountryCode(String val,String countryCode)
{
	String [] pattern = null;
	String timeSep = null;
	String dateSep = null;
	int dateOrder = 1;		//	dd/mm/yyyy
	String nextPattern = null;
	int newValLen = -1;
	int countTime = 0;
	int countDate = 0;
	int index = 0;
	
	original = val;
	SimpleDateFormat sf = null;
	Date d = null;
	boolean result = false;
 
	pattern = IsoCountryCodes.get( countryCode );
	if (pattern==null)
		return result;
	
	dateSep = pattern[0];
	timeSep = pattern[1];
	dateOrder = Integer.parseInt(pattern[2]); 

	sf = new SimpleDateFormat( "", Locale.US );		//	first use default for English. This is just for parsing non-dependent on location patterns.
	sf.setLenient( false );

	// Runs of whitespace collapse to single spaces, so the date, time and AM/PM parts are each one
	// space apart, matching the pattern built below.
	StringTokenizer st = new StringTokenizer(val);
	if (!st.hasMoreTokens())	//	empty value
		return result;
	String newVal = new String(st.nextToken());
	while ( st.hasMoreTokens() )
	{
		newVal = newVal + " " + st.nextToken();
	}

	newValLen = newVal.length();

//	check that val is compatible with pattern
//		LIMITATION: will base check on date and time strings in same order as value string
//					ex: 2/7 is treated the same as 02/07
	
	//	CHECK DATE
	index = 0;
	countDate = 0;
	// Counts every occurrence of the separator anywhere in the value, including the time part. Two
	// means day, month and year; one means two date parts; any other count makes the method return
	// false.
	while (index < newValLen && index != -1)
	{
		index = newVal.indexOf(dateSep,index);
		if (index > -1)
		{
			countDate++;
			index++;
		}
	}
	
	//	CHECK TIME
	index = 0;
	countTime = 0;
	while (index < newValLen && index != -1)
	{
		index = newVal.indexOf(timeSep,index);
		if (index > -1)
		{
			countTime++;
			index++;
		}
	}

	//	CHECK AM/PM
	index = 0;
	boolean am_pm = false;
	String hourFmt = "H";
	// Any uppercase M anywhere in the value, or failing that any lowercase m, switches to the
	// 12-hour "h" field and appends an AM/PM field. Example for US: "01-27-2010 03:15:20 PM" has
	// two "-", two ":" and an M, giving "M-d-yy h:mm:ss a".
	index = newVal.indexOf("M",index);		//	Assuming en_US with formatting "AM/PM"
	if (index == -1)
		index = newVal.indexOf("m",index);		//	en_US with formatting "am/pm"
	if (index > -1)
	{
		am_pm = true;
		hourFmt = "h";
		index++;
	}
	

	//	build pattern
	StringBuilder modifiedPattern = new StringBuilder();
	
	if ( countDate == 2 )			//	3 date parts (i.e., year, month and day)
	{
		if (dateOrder == 1)			//	default. dd/MM/yyyy
		{
			// Single-letter d and M accept one or two digits. When parsing, a year of more than
			// two digits under "yy" is read literally, so 2010 stays 2010, while a two-digit year
			// is placed in the century around the current date.
			modifiedPattern.append("d").append(dateSep).append("M").append(dateSep).append("yy");
		}
		else
		if (dateOrder == 2)			//	MM/DD/yyyy
		{
			modifiedPattern.append("M").append(dateSep).append("d").append(dateSep).append("yy");
		}
		else
		if (dateOrder == 3)			//	yyyy/MM/dd
		{
			modifiedPattern.append("yy").append(dateSep).append("M").append(dateSep).append("d");
		}
	}
	else
	if ( countDate == 1 )			//	2 date parts (i.e., month and year)
	{
		// With only two date parts, the day-first and month-first orders both read month, then
		// year.
		if (dateOrder == 1)			//	MM/yyyy
		{
			modifiedPattern.append("M").append(dateSep).append("yy");
		}
		else
		if (dateOrder == 2)			//	MM/yyyy
		{
			modifiedPattern.append("M").append(dateSep).append("yy");
		}
		else
		if (dateOrder == 3)			//	yyyy/MM
		{
			modifiedPattern.append("yy").append(dateSep).append("M");
		}
	}		//	end of dates
	else
		return result;
	
	// With no time separator, any text after the first space makes the method return false instead
	// of parsing the date alone.
	if ( countTime == 0 )			//	time part not specified; further test
	{
		index = 0;
		index = newVal.indexOf(" ",index);
		if (index > 0 && newVal.length() > index + 1)		//	found whitespace after date
			return result;
	}
	else
	if ( countTime == 1 )			//	2 times (i.e., hour and minute)
		modifiedPattern.append(" ").append(hourFmt).append(timeSep).append("mm");
	else
	if ( countTime == 2 )			//	3 times (i.e., hour, minute and second) [default]
		modifiedPattern.append(" ").append(hourFmt).append(timeSep).append("mm").append(timeSep).append("ss");

	if (am_pm)
	{
		modifiedPattern.append(" ").append("a");
	}
	
	nextPattern = modifiedPattern.toString();

	if (log.isDebugEnabled())
		log.debug( new StringBuilder().append("newVal = '").append(newVal).append("'").append(", datetimePattern = '").append(nextPattern).append("' (").append(countryCode).append(")").toString() );

	sf.applyPattern( nextPattern );
	try
	{
		d=sf.parse(newVal);
		this.val = new GregorianCalendar();
		this.val.setTime( d );
		this.dateFormat = countryCode;
		result = true;
	} catch (ParseException e)
	{
		// do nothing. result = false
		log.debug(e);
	}

	return result;
}	//	parseIsoCountryCode


private boolean parseUnixTime(String val) throws DamiaException
{
	boolean result = false;
	Date d = null;
	long epoch = 0;
	try
	{
		epoch = Long.parseLong(val);
		// Values below this bound throw the bce_epoch exception instead of returning false. Only a
		// non-numeric value returns false, which the caller reports as bad_epoch_time.
		if (epoch < DamiaConstants.MIN_EPOCH_TIMESTAMP)
			throw new DamiaException("CDHEN3073E.datetime.bce_epoch",new String [] {val});
		// The value is seconds since 1970-01-01T00:00:00Z. Multiplying by 1000 gives the
		// milliseconds Date expects, e.g. 1264513401 becomes 1264513401000.
		d = new Date(epoch * 1000);
		this.val = new GregorianCalendar();
		this.val.setTime( d );
		this.dateFormat = "epoch";
		result = true;
	} catch (NumberFormatException e)
	{
		// do nothing. result = false
		log.debug(e.getMessage() );
	}

	return result;
}

	public static DamiaDateTime Cast(DamiaAtomic val)
		throws DamiaException
	{
		DamiaDateTime rval = null;

		if (val instanceof DamiaUntypedAtomic)
			rval = Cast((DamiaUntypedAtomic)val);
		else
			if (val instanceof DamiaString)
				rval = Cast((DamiaString)val);
			else
				if (val instanceof DamiaDateTime)
					rval = Cast((DamiaDateTime)val);
				else
					throw new DamiaException("CDHEN3002E.datetime.castbadtype");

		return rval;
	}	//	Cast

	public static DamiaDateTime Cast(DamiaUntypedAtomic val)
		throws DamiaException
	{
		return new DamiaDateTime(val.toString());
	}	//	Cast

	public static DamiaDateTime Cast(DamiaString val)
		throws DamiaException
	{
		return new DamiaDateTime(val.toString());
	}	//	Cast

	public static DamiaDateTime Cast(DamiaDateTime val)
		throws DamiaException
	{
		// Round-trips through toString(), whose output the ISO parser accepts again. For example,
		// "2010-01-26T13:41:32.833+00:00" (29 chars) loses its offset colon and matches the
		// 28-char pattern. Milliseconds survive, and the original field becomes the formatted
		// string.
		return new DamiaDateTime(val.toString());
	} //	Cast

	@Override
	public String toString()
	{
		SimpleDateFormat sdf = null;
		// Neither formatter has a zone set, so output uses the JVM default time zone, not the
		// calendar's own zone.
		if (this.dateType == DateType.XS_DATE)
			sdf = new SimpleDateFormat(ISO8601DefaultDate, locale);
		else
			sdf = new SimpleDateFormat(ISO8601Default, locale);
		String result = sdf.format(this.val.getTime());
		
		//	formatting result to match Schema pattern, ([-]CCYY-MM-DD)+(Thh:mm:ss)?(.s+)?(Z | ([-+](hh:mm))?)
		if (this.dateType == DateType.XS_DATETIME)
			result =	result.substring(0,result.length()-2)
					+	":"
					+	result.substring(result.length()-2,result.length());
		return result;
	}	//	toString

	public String toString(String format) throws DamiaException
	{
		return this.toString(format, DateType.XS_DATETIME);
	}	//	toString

	public String toString(String format, DateType dateType) throws DamiaException
	{
		SimpleDateFormat sdf = null;

		// Stores the requested type on this object, so later toString(), to2822String() and
		// toUnixString() calls also use it.
		this.dateType = dateType;
		
		if (format.contentEquals("ATOM"))
		{
			return this.toString();
		}
		else 
			if (format.contentEquals("RSS"))
			{
				return this.to2822String();
			}
			else
				if (format.contentEquals("UNIX"))
					return this.toUnixString();
				else
				{
					String [] pattern = null;
					pattern = IsoCountryCodes.get( format );

					if (pattern==null || pattern[3]==null)
						throw new DamiaException("CDHEN3001E.datetime.unsupported_format",new String [] {format});
					else
					{
						if (this.dateType == DateType.XS_DATE)
							sdf = new SimpleDateFormat( pattern[3], Locale.US );
						else
							sdf = new SimpleDateFormat( pattern[3] + " " + pattern[4], Locale.US );
						String result = sdf.format(this.val.getTime());

						return result;
					}
				}	//	end of else format	

	}	//	toString

	public String to2822String ()
	{
		SimpleDateFormat sdf = null;
		if (this.dateType == DateType.XS_DATE)
			sdf = new SimpleDateFormat("dd' 'MMM' 'yyyy", locale);
		else
			sdf = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", locale);
		String result = sdf.format(this.val.getTime());
		return result;
	}	//	to2822String

	public String toUnixString()
	{
		if (this.dateType == DateType.XS_DATE)
		{
			// For XS_DATE this moves the stored calendar itself to midnight, so the change
			// persists after the call.
			this.val.set(Calendar.HOUR_OF_DAY,0);
			this.val.set(Calendar.MINUTE,0);
			this.val.set(Calendar.SECOND,0);
			this.val.set(Calendar.MILLISECOND,0);
		}
		// Integer division truncates toward zero, e.g. 1264513401833 ms gives 1264513401.
		Long epoch = this.val.getTime().getTime()/1000;
		return epoch.toString();
	}	//	toUnixString	

	public Date toDate()
	{
		return this.val.getTime();
	}	//	toDate
	
	public int compareTo(DamiaDateTime dt)
	{
		return val.compareTo(dt.val);
	}	//	compareTo

	public int compareTo(DamiaString dt)
		throws DamiaException
	{
		return compareTo(Cast(dt));
	}	//	compareTo

	@Override
	public int compareTo(DamiaAtomic dt)
		throws DamiaException
	{
		if (dt instanceof DamiaUntypedAtomic)
			return compareTo(Cast(dt));
		else
			if (dt instanceof DamiaString)
				return compareTo(Cast((DamiaString)dt));
			else
				if (dt instanceof DamiaDateTime)
					return compareTo((DamiaDateTime)dt);
				else
					throw new DamiaException("CDHEN2070E.expression.types_uncomparable",new String [] {this.val.toString(), dt.toString()});
	}	//	compareTo

	public DamiaInteger getYear()
	{
		return new DamiaInteger(this.val.get(Calendar.YEAR));
	}	//	getYear

	public DamiaInteger getMonth()
	{
		// Calendar months are zero-based, so January (0) is returned as 1.
		return new DamiaInteger( this.val.get(Calendar.MONTH) + 1 );
	}	//	getMonth
	
/*
 * Week of year, based on the configured first day of the week and minimal days in the first week.
 * When weeks start on Sunday, a week 1 that falls in December is reported as week 54.
 */
	public int getWeek()
	{
		// Both settings are written into the stored calendar, so they also affect any holder of
		// the object returned by getGregorianCalendar().
		this.val.setMinimalDaysInFirstWeek(this.minDaysInFirstWeek);
		this.val.setFirstDayOfWeek(this.firstDayOfWeek);
		if (this.firstDayOfWeek == java.util.Calendar.SUNDAY)
		{
			if (this.val.get( java.util.Calendar.WEEK_OF_YEAR ) == 1 && this.val.get(java.util.Calendar.MONTH)==11)
				return 54;
		}
		return this.val.get( java.util.Calendar.WEEK_OF_YEAR );
	}	//	getWeek

	public int getYearForWeek()
	{
		this.val.setMinimalDaysInFirstWeek(this.minDaysInFirstWeek);
		this.val.setFirstDayOfWeek(this.firstDayOfWeek);
		if  (	this.val.get( java.util.Calendar.WEEK_OF_YEAR ) >= 52
			&&	this.val.get(java.util.Calendar.MONTH)==0	)			//  January day that belongs to the last week of the previous year
				return this.val.get( java.util.Calendar.YEAR ) - 1;
		else if (	this.val.get( java.util.Calendar.WEEK_OF_YEAR ) == 1
			&&	this.val.get(java.util.Calendar.MONTH)==11
			&&	this.firstDayOfWeek != java.util.Calendar.SUNDAY	)	//  December day in week 1 of the next year (getWeek gives 54 for Sunday weeks)
				return this.val.get( java.util.Calendar.YEAR ) + 1;
		else
				return this.val.get( java.util.Calendar.YEAR );
	}	//	getYearForWeek


	public void setFirstDayOfWeek( int day )
	{
		this.firstDayOfWeek = day;
	}

	public void setMinDaysInFirstWeek( int min )
	{
		this.minDaysInFirstWeek = min;
	}

	public void setDateType( DateType dt )
	{
		this.dateType = dt;
	}

	public DamiaDateTime getFirstDateTimeInWeek()
		throws DamiaException
	{
		DamiaDateTime ret = null;
		int numDays = 0;
		int dayOfWeek = this.val.get( java.util.Calendar.DAY_OF_WEEK );

		// Counts the days back to the start of the week, wrapping past Saturday. With a Monday
		// start (2), Thursday (5) gives 3, and Sunday (1) gives 7 + 1 - 2 = 6.
		if (dayOfWeek < firstDayOfWeek)
			numDays = 7 + dayOfWeek - firstDayOfWeek;
		else
			numDays = dayOfWeek - this.firstDayOfWeek;

		// On the first day itself the result is a copy; either way its time is reset to midnight.
		if (numDays == 0)
			ret = new DamiaDateTime(this);
		else
		{
			DamiaDuration du = new DamiaDuration("-P" + numDays + "D");
			ret = du.durationAdd(this);
		} 
		ret.val.set(java.util.Calendar.HOUR_OF_DAY, 0);
		ret.val.set(java.util.Calendar.MINUTE, 0);
		ret.val.set(java.util.Calendar.SECOND, 0);
		ret.val.set(java.util.Calendar.MILLISECOND, 0);
		
		return ret;
	} //	getFirstDateTimeInWeek


	public DamiaInteger getDayOfMonth()
	{
		return new DamiaInteger(this.val.get(Calendar.DAY_OF_MONTH));
	}	//	getDayOfMonth

	public DamiaInteger getDayOfYear()
	{
		return new DamiaInteger(this.val.get(Calendar.DAY_OF_YEAR));
	}	//	getDayOfYear

	public DamiaInteger getHour()
	{
		// Calendar.HOUR is the 12-hour field, 0 to 11; getHourOfDay gives 0 to 23.
		return new DamiaInteger(this.val.get(Calendar.HOUR));
	}	//	getHour

	public DamiaInteger getHourOfDay()
	{
		return new DamiaInteger(this.val.get(Calendar.HOUR_OF_DAY));
	}	//	getHourOfDay

	public DamiaInteger getMinutes()
	{
		return new DamiaInteger(this.val.get(Calendar.MINUTE));
	}	//	getMinutes

	public DamiaInteger getSeconds()
	{
		return new DamiaInteger(this.val.get(Calendar.SECOND));
	}	//	getSeconds

	public DamiaDecimal getDetailedSeconds()
	{
		return new DamiaDecimal( BigDecimal.valueOf( this.val.get(Calendar.SECOND) * 1000L + this.val.get(Calendar.MILLISECOND), 3 ) );
	}	//	getDetailedSeconds

	public DamiaInteger getMilliseconds()
	{
		return new DamiaInteger(this.val.get(Calendar.MILLISECOND));
	}	//	getMilliseconds

	public GregorianCalendar getGregorianCalendar()
	{
		// Returns the stored calendar itself, so changes made through it change this object.
		return this.val;
	}	//	getGregorianCalendar

	public String getOriginal()
	{
		return this.original;
	}	//	getOriginal

	public String getDateFormat()
	{
		return this.dateFormat;
	}	//	getDateFormat

	/**
	 * Returns a new DamiaDateTime that contains only the date information of the input DateTime
	 * (the time is set to 00:00:00). This method does not address time zone issues.
	 * @return the date part of this DateTime
	 */
	public DamiaDateTime getDateFromDateTime()
		throws DamiaException
	{
		DamiaDateTime ret = new DamiaDateTime(this);
		ret.val.set(java.util.Calendar.HOUR_OF_DAY, 0);
		ret.val.set(java.util.Calendar.MINUTE, 0);
		ret.val.set(java.util.Calendar.SECOND, 0);
		ret.val.set(java.util.Calendar.MILLISECOND, 0);
		
		if (log.isTraceEnabled())
			log.debug ("Input DateTime = " + this.toString() + ", output Date = " + ret.toString());
		
		return ret;
	}	//	getDateFromDateTime

}	//	class DamiaDateTime
