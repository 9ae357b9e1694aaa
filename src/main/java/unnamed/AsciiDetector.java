/*
 * Checks whether a stream holds only 7-bit bytes: isAscii reads one byte at a time and stops at
 * the first value above 127, and an empty stream counts as ASCII; I/O failures are rethrown
 * unchecked. Instances hold a resource bundle, which alone decides equality and hash code.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

public final class AsciiDetector {
	private final ResourceBundle bundle;

	private AsciiDetector() {
		bundle = ResourceBundle.getBundle("messages");
	}

	public static boolean isAscii(InputStream in) {
		boolean result = true;
		int character;
		try {
			do {
				character = in.read();
				// read returns 0 to 255 for a byte or -1 at the end, so only bytes 128 to 255 end
				// the scan early, and -1 ends the loop without changing the result.
				if (character > 127) {
					result = false;
					break;
				}
			} while (character != -1);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}

		return result;
	}

	@Override
	public boolean equals(Object configInstance) {
		boolean result;
		if (this == configInstance) {
			result = true;
		} else if (configInstance == null) {
			result = false;
		} else if (getClass() != configInstance.getClass()) {
			result = false;
		} else {
			AsciiDetector test = (AsciiDetector) configInstance;
			if (bundle == null) {
				if (test.bundle != null) {
					result = false;
				} else {
					result = true;
				}
			} else if (!bundle.equals(test.bundle)) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
    	return ((bundle == null) ? 0 : bundle.hashCode()) + 31;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
