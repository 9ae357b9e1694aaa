/*
 * Stand-in for ksoap2's org.ksoap2.HeaderProperty (ksoap2 is served by no registry), written from
 * the app's callers: one HTTP header; the value may be null (such a header is not sent).
 */
package org.ksoap2;

public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
