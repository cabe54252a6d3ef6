/*
 * Bundles per-thread scratch objects: an MD5 digest, a reusable string builder, and an input
 * stream whose notifier feeds every byte read through it into that digest. ResourceController
 * keeps one instance per thread, so none of these objects is shared between threads.
 */
package inti.ws.spring.resource;

import inti.util.NotifyingInputStream;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResourceWorkingContext {
	MessageDigest digest;
	StringBuilder builder = new StringBuilder(128);
	NotifyingInputStream notifyingInputStream = new NotifyingInputStream();

	public ResourceWorkingContext() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException error) {
		}

		notifyingInputStream.setNotifier(new NotifyingInputStream.ReadNotifier() {

			@Override
			public void read(byte[] data, int offset, int length) {
				// A zero or negative length means nothing was read.
				if (length > 0) {
					digest.update(data, offset, length);
				}
			}

			@Override
			public void read(int b) {
				// Values outside 0 to 255, such as -1 at end of stream, are not data and are
				// skipped.
				if ((b >= 0) && (b <= 255)) {
					digest.update((byte) b);
				}

			}

			@Override
			public void close() {

			}
		});
	}

	public StringBuilder getBuilder() {
		return builder;
	}

	public MessageDigest getDigest() {
		return digest;
	}

	public NotifyingInputStream getNotifyingInputStream() {
		return notifyingInputStream;
	}

	public void clearBuilder() {
		this.builder.delete(0, this.builder.length());
	}
}
