/*
 * Calls the notifier only after the wrapped stream returns, so a read or close that throws reports
 * nothing. Without a notifier it acts as a plain filter. The no-argument constructor leaves the
 * wrapped stream null until the inherited in field is assigned.
 */
package inti.util;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads through the wrapped stream and hands every byte read, and the close, to its notifier.
 */
public class NotifyingInputStream extends FilterInputStream {

	public interface ReadNotifier {
		public void read(byte[] data, int offset, int length);

		public void read(int b);

		public void close();
	}

	protected ReadNotifier notifier;

	public NotifyingInputStream() {
		super(null);
	}

	public void setNotifier(ReadNotifier notifier) {
		this.notifier = notifier;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (notifier != null) {
			notifier.read(b);
		}
		return b;
	}

	@Override
	public int read(byte[] data, int offset, int length) throws IOException {
		int count = super.read(data, offset, length);
		if (notifier != null) {
			// At end of stream count is -1 and is passed on unchanged, so a notifier must not take
			// it as a length.
			notifier.read(data, offset, count);
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (notifier != null) {
			notifier.close();
		}
	}
}
