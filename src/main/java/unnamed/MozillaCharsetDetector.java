/*
 * Guesses a stream's charset with the Mozilla chardet library through one shared instance. detect
 * resets state and feeds the stream in chunks of up to 4096 bytes until the library reports it is
 * done, the input ends or initialCapacity bytes have been read. It then signals end of data, and
 * the library reports its answer through Notify, which stores it in charset. With no answer,
 * guessCharset chooses from the library's probable charsets.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;

public final class MozillaCharsetDetector extends BaseCharsetDetector
		implements nsICharsetDetectionObserver {

	private static nsDetector detector;
	private static MozillaCharsetDetector instance = null;

	private byte[] buffer = new byte[4096];
	private Charset charset = null;
	private boolean autoDetect = true;
	/**
	 * Size of the probable-charset list before any data is fed; guessCharset treats an unchanged
	 * size as pure ASCII input.
	 */
	private int probableCount = 0;

	private MozillaCharsetDetector() {

		detector = new nsDetector(nsPSMDetector.ALL); // Set charset detector
		detector.Init(this); // pass in the observer object
		// number of probable charsets before detection of data.
		probableCount = detector.getProbableCharsets().length;
	}

	public static MozillaCharsetDetector getInstance() {

		if (instance == null) {
			instance = new MozillaCharsetDetector();
		}
		return instance;
	}

	private Charset guessCharset() {
		String[] probableCharsets = detector.getProbableCharsets();
		Charset charset;
		if (probableCharsets.length == probableCount) {
			charset = Charset.forName("US-ASCII");
		} else if (probableCharsets[0].equalsIgnoreCase("nomatch")) {
			charset = NoCharset.getInstance();
		} else {
			charset = null;
			int i = 0;
			while (charset == null && i < probableCharsets.length) {
				try {
					charset = Charset.forName(probableCharsets[i]);
				} catch (UnsupportedCharsetException e) {
					// A name Java does not support still yields a placeholder charset, which ends
					// the loop.
					charset = UnsupportedCharset.of(probableCharsets[i]);
				}
				i++;
			}
		}
		return charset;
	}

	@Override
	public void Notify(String charsetName) {
		try {
			charset = Charset.forName(charsetName);
		} catch (UnsupportedCharsetException e) {
			charset = UnsupportedCharset.of(charsetName);
		}
	}

	@Override
	public synchronized Charset detect(InputStream in, int initialCapacity) {
		try {
			boolean ok = false;
			reset();
			int limit = initialCapacity;
			int total = 0;
			int read;
			do {
				// The request shrinks to what remains of initialCapacity: with 5000, reads ask for
				// 4096, then 904, then 0, which returns 0 and ends the loop.
				read = in.read(buffer, 0, Math.min(buffer.length, limit - total));
				if (read > 0) {
					total += read;
				}
				if (!ok) {
					ok = detector.DoIt(buffer, read, false);
				}
			} while (read > 0 && !ok );
			detector.DataEnd();
			return charset == null ? (autoDetect ? guessCharset() : NoCharset.getInstance()) : charset;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public void reset() {
		detector.Reset();
		charset = null;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
