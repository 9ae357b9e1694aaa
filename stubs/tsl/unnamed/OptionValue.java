/*
 * Stand-in for a type of the TSL ASCII reader library (no registry serves it), with the members
 * the app calls.
 */
package unnamed;

public enum OptionValue {
    ENABLED
}
