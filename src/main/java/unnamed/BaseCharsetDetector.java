package unnamed;

/**
 * Base of the charset detectors. Detectors are ordered by class name.
 */
public abstract class BaseCharsetDetector implements CharsetDetector {
    @Override
    public int compareTo(Object other) {
        return getClass().getName().compareTo(other.getClass().getName());
    }
}
