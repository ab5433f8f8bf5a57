// Stand-in for Restlet's InternetDateFormat: an RFC 3339 date-time wrapper. Only the members the
// app calls: built from epoch millis or parsed from an RFC 3339 string, read back with getDate()
// and written out (in UTC) with toString().
package org.restlet.engine.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class InternetDateFormat {

	private static final DateTimeFormatter UTC_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final long _millis;

	public InternetDateFormat(long millis) {
		_millis = millis;
	}

	/**
	 * Parses an RFC 3339 date-time ("2013-03-05T10:15:30Z", "2013-03-05T10:15:30.250-05:00").
	 * Throws IllegalArgumentException for a null or unparseable string.
	 */
	public InternetDateFormat(String date) {
		if (date == null) {
			throw new IllegalArgumentException("No date given");
		}
		try {
			_millis = OffsetDateTime.parse(date.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Not an RFC 3339 date: " + date, e);
		}
	}

	public Date getDate() {
		return new Date(_millis);
	}

	@Override
	public String toString() {
		return UTC_FORMAT.format(Instant.ofEpochMilli(_millis));
	}
}
