package unnamed;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * Charset detection for scanned barcode bytes.
 */
public class ByteUtils {

    /**
     * The name of the charset of the bytes: a byte order mark decides, otherwise jchardet does. A
     * name the platform doesn't know ("void" when nothing matched, "unsupported") makes the
     * caller's String constructor throw UnsupportedEncodingException.
     */
    public static String detectCharset(byte[] bytes) {
        Charset charset = UnicodeDetector.getInstance().detect(new ByteArrayInputStream(bytes), bytes.length);
        if (charset == NoCharset.getInstance()) {
            charset = MozillaCharsetDetector.getInstance().detect(new ByteArrayInputStream(bytes), bytes.length);
        }
        return charset.name();
    }
}
