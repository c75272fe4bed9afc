package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaDateTime;
import com.ibm.damia.runtime.datamodel.DamiaDecimal;
import com.ibm.damia.runtime.datamodel.DamiaDuration;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * Duration expression functions, one nested class per function.
 */
public class DurationFunctions {

	private static final String[] FIELD_ERRORS = {"CDHEN3082E.duration.bad_year", "CDHEN3083E.duration.bad_month",
		"CDHEN3084E.duration.bad_day", "CDHEN3085E.duration.bad_hours", "CDHEN3086E.duration.bad_minutes",
		"CDHEN3087E.duration.bad_seconds"};

	/**
	 * One field of the duration argument, as the getter gives it. The field getters give
	 * magnitudes; the sign is a field of its own.
	 */
	private static DamiaSequence field(DamiaFunction func, String seqname, DamiaSequence[] parms, String name,
			Function<DamiaDuration, DamiaInteger> getter) throws DamiaException {
		DamiaFunction.checkArgs(parms, name, 1, 1);
		DamiaDuration du = func.getDurationArg(parms, 0);
		if (du == null)
			return DamiaSequence.createEmptySequence(seqname);
		return DamiaSequence.createSequence(seqname, getter.apply(du));
	}

	// DURATION(string) or DURATION(years, months, days, hours, minutes, seconds)
	public static class Duration extends DamiaFunction {
		/**
		 * The string form is an XML Schema duration such as "P1DT2H" or "-P3M". In the field form
		 * each field is a number of at least zero, and all but the seconds must be whole, so
		 * DURATION(0, 1, 2, 3, 0, 1.5) is P0Y1M2DT3H0M1.5S. Any other argument count gives
		 * bad_args.
		 */
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			if (parms.length != 1 && parms.length != 6)
				throw new DamiaException("CDHEN3079E.duration.bad_args");
			checkArgs(parms, "DURATION", parms.length, parms.length);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			if (parms.length == 1)
				return DamiaSequence.createSequence(seqname, new DamiaItem(getDurationArg(parms, 0)));
			StringBuilder iso = new StringBuilder("P");
			for (int i = 0; i < 6; i++) {
				DamiaAtomic v = (DamiaAtomic) getAtomicSeq(parms, i).getItem(0).getItemValue();
				BigDecimal d = null;
				try {
					d = DamiaDecimal.Cast(v).toBigDecimal();
				} catch (DamiaException e) {
					// reported below as a bad field
				}
				if (d == null || d.signum() < 0 || (i < 5 && d.stripTrailingZeros().scale() > 0))
					throw new DamiaException(FIELD_ERRORS[i], new String[]{v.toString()});
				iso.append(i == 3 ? "T" : "").append(i < 5 ? d.toBigInteger().toString() : d.toPlainString()).append("YMDHMS".charAt(i));
			}
			return DamiaSequence.createSequence(seqname, new DamiaItem(new DamiaDuration(iso.toString())));
		}
	}

	// DURATION-ADD(datetime, duration): the datetime moved forward by the duration
	public static class DurationAdd extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "DURATION-ADD", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			DamiaDateTime dt = getDateTimeArg(parms, 0);
			return DamiaSequence.createSequence(seqname, new DamiaItem(getDurationArg(parms, 1).durationAdd(dt)));
		}
	}

	// DURATION-SUBTRACT(datetime, duration): the datetime moved back by the duration
	public static class DurationSubtract extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			checkArgs(parms, "DURATION-SUBTRACT", 2, 2);
			if (anyEmpty(parms))
				return DamiaSequence.createEmptySequence(seqname);
			DamiaDateTime dt = getDateTimeArg(parms, 0);
			DamiaDuration negated = new DamiaDuration(getDurationArg(parms, 1).getDurationVal().negate().toString());
			return DamiaSequence.createSequence(seqname, new DamiaItem(negated.durationAdd(dt)));
		}
	}

	// MONTH-FROM-DURATION(duration)
	public static class MonthFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "MONTH-FROM-DURATION", DamiaDuration::getMonth);
		}
	}

	// DAY-FROM-DURATION(duration)
	public static class DayFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "DAY-FROM-DURATION", DamiaDuration::getDays);
		}
	}

	// YEAR-FROM-DURATION(duration)
	public static class YearFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "YEAR-FROM-DURATION", DamiaDuration::getYear);
		}
	}

	// HOURS-FROM-DURATION(duration)
	public static class HoursFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "HOURS-FROM-DURATION", DamiaDuration::getHours);
		}
	}

	// MINUTES-FROM-DURATION(duration)
	public static class MinutesFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "MINUTES-FROM-DURATION", DamiaDuration::getMinutes);
		}
	}

	// SECONDS-FROM-DURATION(duration): the whole seconds
	public static class SecondsFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "SECONDS-FROM-DURATION", DamiaDuration::getSeconds);
		}
	}

	// SIGN-FROM-DURATION(duration): -1, 0 or 1
	public static class SignFromDuration extends DamiaFunction {
		public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] parms) throws DamiaException {
			return field(this, seqname, parms, "SIGN-FROM-DURATION", DamiaDuration::getSign);
		}
	}
}
