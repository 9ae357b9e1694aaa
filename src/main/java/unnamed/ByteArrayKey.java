/*
 * A value key that pairs an int code with a byte array, so two instances match as map or set keys
 * when their codes and array contents are equal.
 */
package unnamed;

import java.util.Arrays;

final class ByteArrayKey {

    int code;

    byte[] data;

    @Override
    public final boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            if (!(o instanceof ByteArrayKey)) {
                result = false;
            } else {
                ByteArrayKey other = (ByteArrayKey) o;
                if (this.code != other.code
                    || !Arrays.equals(this.data, other.data)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Mixes the code with the content hash; for code 1 and null data, Arrays.hashCode gives 0,
        // so the result is (1 + 527) * 31 = 16368.
        return (this.code + 527) * 31 + Arrays.hashCode(this.data);
    }
}
