/*
 * Identifies a Unicode encoding from the byte order mark in the first four bytes of a stream and
 * returns NoCharset when no known mark is present. A single instance is created lazily, and I/O
 * errors are rethrown unchecked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class UnicodeDetector extends BaseCharsetDetector {
	private static CharsetDetector instance;

	private UnicodeDetector() {}

	public static CharsetDetector getInstance() {
		if (instance == null) {
			instance = new UnicodeDetector();
		}
		return instance;
	}

	@Override
	public Charset detect(InputStream in, int initialCapacity) {
		Charset charset;

		byte[] b = new byte[4];
		try {
			// Consumes up to four bytes from the caller's stream; they are not pushed back.
			in.read(b, 0, 4);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}

		// The four-byte UTF-32 marks are tested before the two-byte UTF-16 ones because FF FE 00
		// 00 also begins with the UTF-16LE mark FF FE.
		if (b[0] == 0x00 && b[1] == 0x00 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) {
			charset = Charset.forName("UTF-32BE");
		} else if (b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == 0x00 && b[3] == 0x00) {
			charset = Charset.forName("UTF-32LE");
		} else if (b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
			charset = Charset.forName("UTF-8");
		} else if (b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) {
			charset = Charset.forName("UTF-16LE");
		} else if (b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) {
			charset = Charset.forName("UTF-16BE");
		} else if (b[0] == 0x00 && b[1] == 0x00 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) {
			charset = Charset.forName("UCS-4");
		} else {
			charset = NoCharset.getInstance();
		}

		return charset;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
