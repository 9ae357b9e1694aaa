/*
 * Contract for detectors that inspect a stream and name its charset.
 */
package unnamed;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

public interface CharsetDetector extends Serializable, Comparable {

	Charset detect(InputStream in, int initialCapacity);

}
