/*
 * Holds a Joda DateTime together with a comparison direction, written as a prefix operator: "<"
 * for before, ">" for after, "<=" for up to and including, ">=" for starting from. parse reads
 * that text form and toString writes it back, so the two round-trip. Instances are immutable and
 * compare by direction and date-time together.
 */
package com.garnorio.core.util;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class DateTimeArrow {
	private final DateTime dateTime;

	private final TimeDirection direction;

	public enum TimeDirection {
		/**
		 * Default position, before the DateTime given.
		 */
		BEFORE,
		/**
		 * Default position, after the DateTime given.
		 */
		AFTER,
		/**
		 * Less-than or equal, up to the DateTime given.
		 */
		TO,
		/**
		 * greater-than or equal, starting from the DateTime given.
		 */
		FROM
	}

	public DateTimeArrow(DateTime dateTime, TimeDirection direction) {
		this.dateTime = Objects.requireNonNull(dateTime, "Datetime must be initialized.");
		this.direction = Objects.requireNonNull(direction, "Direction must be initialized.");
	}

	/**
	 * Only leading whitespace is stripped; the rest after the operator goes to DateTime.parse,
	 * which throws IllegalArgumentException on text it can't read.
	 */
	public static DateTimeArrow parse(String str) {
		StringUtils.isNotBlank(str);

		TimeDirection direction = null;
		DateTime dateTime = null;
		String dateTimeArrow = str.stripLeading();

		// The two-character operators must be tested first: otherwise "<=" would match "<" and the
		// date parser would get text starting with "=".
		if (dateTimeArrow.startsWith("<=")) {
			direction = TimeDirection.TO;
			dateTime = DateTime.parse(dateTimeArrow.substring(2));
		} else if (dateTimeArrow.startsWith(">=")) {
			direction = TimeDirection.FROM;
			dateTime = DateTime.parse(dateTimeArrow.substring(2));
		} else if (dateTimeArrow.startsWith("<")) {
			direction = TimeDirection.BEFORE;
			dateTime = DateTime.parse(dateTimeArrow.substring(1));
		} else if (dateTimeArrow.startsWith(">")) {
			direction = TimeDirection.AFTER;
			dateTime = DateTime.parse(dateTimeArrow.substring(1));
		} else {
			throw new IllegalArgumentException("Invalid DateTimeArrow string :" + str);
		}

		return new DateTimeArrow(dateTime, direction);
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public TimeDirection getDirection() {
		return direction;
	}

	public boolean isBefore() {
		return this.getDirection().equals(TimeDirection.BEFORE);
	}

	public boolean isTo() {
		return this.getDirection().equals(TimeDirection.TO);
	}

	public boolean isAfter() {
		return this.getDirection().equals(TimeDirection.AFTER);
	}

	public boolean isFrom() {
		return this.getDirection().equals(TimeDirection.FROM);
	}

	/**
	 * Any direction other than the first three is written as ">=", which covers FROM.
	 */
	@Override
	public String toString() {
		if (direction.equals(TimeDirection.BEFORE)) {
			return "<" + this.dateTime.toString();
		} else if (direction.equals(TimeDirection.AFTER)) {
			return ">" + this.dateTime.toString();
		} else if (direction.equals(TimeDirection.TO)) {
			return "<=" + this.dateTime.toString();
		} else {
			return ">=" + this.dateTime.toString();
		}
	}

	/**
	 * Joda's DateTime equality also compares the chronology and zone, so the same instant in two
	 * zones makes unequal arrows.
	 */
	@Override
	public boolean equals(@Nullable Object obj) {
		boolean result = false;

		if (obj instanceof DateTimeArrow) {
			DateTimeArrow compare = (DateTimeArrow) obj;
			result = Objects.equals(compare.getDirection(), this.getDirection())
					&& Objects.equals(compare.getDateTime(), this.getDateTime());
		}

		return result;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getDirection(), this.getDateTime());
	}

}
