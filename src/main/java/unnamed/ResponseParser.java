package unnamed;

/**
 * Reads a count, status and index from hex response text.
 */
public interface ResponseParser {

    int parseCount(String hexResponse);
    int parseStatus(String hexResponse);
    int parseIndex(String hexResponse);
}
