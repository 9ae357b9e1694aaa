/*
 * Placeholder Charset for names Java cannot load, cached per exact name so each name maps to one
 * instance. Every instance has the canonical name "unsupported", so Charset equality treats them
 * all as equal; displayName returns the original name, and encoders and decoders throw.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UnsupportedCharset extends Charset {
	private static Map<String, Charset> cache = new HashMap<String, Charset>();
	private String name;

	private UnsupportedCharset(String name) {
		super("unsupported", null);
		this.name = name;
	}

	public static Charset of(String name) {
		// Lookup is by exact string, so names differing only in case get separate entries.
		Charset charset = cache.get(name);
		if (charset == null) {
			charset = new UnsupportedCharset(name);
			cache.put(name, charset);
		}
		return charset;
	}

	@Override
	public boolean contains(Charset cs) {
		return false;
	}

	@Override
	public String displayName() {
		return name;
	}

	@Override
	public String displayName(Locale locale) {
		return name;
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
