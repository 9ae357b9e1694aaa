package unnamed;

import java.util.Arrays;

/**
 * Byte array helpers for the serial reader frames.
 */
public class ByteStrings {

    /**
     * Bytes from index from up to, but not including, to. A to past the end pads with zeros.
     */
    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    /**
     * len bytes from offset, as uppercase hex without separators.
     */
    public static String fromBytes(byte[] bytes, int offset, int len) {
        return ByteUtils2.toHexString(copyRange(bytes, offset, offset + len));
    }

    /**
     * Index of the first occurrence of needle at or after from, or -1.
     */
    public static int indexOf(byte[] hay, byte[] needle, int from) {
        for (int i = Math.max(from, 0); i + needle.length <= hay.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle)) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] toBytes(String text) {
        return text.getBytes();
    }
}
