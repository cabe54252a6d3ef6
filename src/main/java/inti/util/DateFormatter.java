package inti.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Formats and parses HTTP dates (RFC 1123 in GMT, e.g. "Thu, 17 Dec 2026 22:40:57 GMT"). Holds
 * no mutable state, so one instance may be shared by all request threads.
 */
public class DateFormatter {

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	public void formatDate(long millis, StringBuilder builder) {
		HTTP_DATE.formatTo(Instant.ofEpochMilli(millis), builder);
	}

	/**
	 * Text that is no such date gives -1, which is older than any file.
	 */
	public long parseDate(String date) {
		try {
			return HTTP_DATE.parse(date.trim(), Instant::from).toEpochMilli();
		} catch (DateTimeParseException exception) {
			return -1;
		}
	}
}
