/*
 * Wraps a stream so that at most limit more bytes can be read or skipped; each successful read or
 * skip subtracts what it consumed, and once limit reaches zero, reads report end of stream while
 * skip and available report zero.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {

	protected int limit;

	public LimitedInputStream(InputStream in, int limit) {
		super(in);
		this.limit = limit;
	}

	@Override
	public int available() throws IOException {
		int result;
		if (limit == 0) {
			result = 0;
		} else {
			 result = super.available();
			if (limit < result) {
				result = limit;
			}
		}
		return result;
	}

	@Override
	public int read() throws IOException {
		int result;
		if (limit == 0) {
			result = -1;
		} else {
			result = super.read();
			if (result >= 0) {
				--limit;
			}
		}
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int result;
		if (limit == 0) {
			result = -1;
		} else {
			// The request is clamped to the remaining limit, e.g. limit 10 and len 64 asks the
			// wrapped stream for 10 bytes.
			result = super.read(b, off, limit < len ? limit : len);
			if (result > 0) {
				limit -= result;
			}
		}
		return result;

	}

	@Override
	public long skip(long count) throws IOException {
		long result;
		if (limit == 0) {
			result = 0;
		} else {
			if (limit < count) {
				count = limit;
			}
			result = super.skip(count);
			limit -= result;
		}
		return result;
	}
}
