/*
 * Converts between java.util.Date and Joda DateTime with UTC as the default zone, passing nulls
 * through. The comparison and hash helpers work on instants, so zones don't affect results, and
 * they give null a fixed meaning.
 */
package com.garnorio.core.util;

import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DateTimeUtil {

	private DateTimeUtil() {
		// no default constructor
	}

	public static DateTime get(Date date) {
		return new DateTime(date, DateTimeZone.UTC);
	}

	public static Date orNull(DateTime date) {
		return orNull(date, DateTimeZone.UTC);
	}

	public static Date orNull(DateTime date, DateTimeZone timeZone) {
		if (date == null) {
			return null; // NOSONAR
		}
		return date.withZone(timeZone).toDate();
	}

	public static DateTime orNull(Date date) {
		if (date == null) {
			return null; // NOSONAR
		}
		return get(date);
	}

	public static DateTime midnight() {
		return DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();
	}

	/**
	 * Two nulls count as equal, and a null never equals a non-null value.
	 */
	public static boolean isEqual(DateTime one, DateTime two) {
		if ((one != null) && (two != null)) {
			return one.toInstant().isEqual(two.toInstant());
		} else if (one != null) {
			return false;
		} else if (two != null) {
			return false;
		}
		return true;
	}

	public static boolean isAfter(DateTime one, DateTime two) {
		return !isBefore(one, two);
	}

	/**
	 * A null first argument counts as before anything, even another null; a null second argument
	 * with a non-null first returns false.
	 */
	public static boolean isBefore(DateTime one, DateTime two) {
		if ((one != null) && ((two != null))) {
			return one.toInstant().isBefore(two.toInstant());
		} else if (one == null) {
			return true;
		}
		return false;
	}

	/**
	 * Hashes the instant so it agrees with isEqual; null hashes like Objects.hash(null).
	 */
	public static int hash(DateTime dateTime) {
		return (null != dateTime) ? Objects.hash(dateTime.toInstant()) : Objects.hash(dateTime);
	}

}
