/*
 * Sentinel Charset named "void" that stands for no detected charset. One shared instance is
 * created lazily, it contains no other charset, and asking it for an encoder or decoder throws, so
 * callers compare against getInstance before decoding.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class NoCharset extends Charset {
	private static Charset instance;

	private NoCharset() {
		super("void", null);
	}

	public static Charset getInstance() {
		if (instance == null) {
			instance = new NoCharset();
		}
		return instance;
	}

	@Override
	public boolean contains(Charset cs) {
		return false;
	}

	@Override
	public CharsetDecoder newDecoder() {
		throw new UnsupportedOperationException("This is no real Charset but a flag you should test for!");
	}

	@Override
	public CharsetEncoder newEncoder() {
		throw new UnsupportedOperationException("This is no real Charset but a flag you should test for!");
	}
}
