package valrolia.server;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record as one line holding only its message, so the match logs hold the seed
 * line and the JSON lines as they were logged.
 */
class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		return record.getMessage() + System.lineSeparator();
	}
}
