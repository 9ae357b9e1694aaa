/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (ksoap2 is served by no registry).
 * Only the members the app calls: a named element with attributes and ordered child properties.
 * Lookups match on the local name only.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> propertyValues = new ArrayList<>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String propertyName, Object value) {
        propertyNames.add(propertyName);
        propertyValues.add(value);
        return this;
    }

    public void addAttribute(String attributeName, Object value) {
        // Putting the same attribute name twice keeps only the last value here, since the map
        // replaces it; ksoap2 appends each attribute to a list, and its lookups return the first
        // one added.
        attributes.put(attributeName, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public boolean hasProperty(String propertyName) {
        return propertyNames.contains(propertyName);
    }

    public Object getProperty(String propertyName) {
        int index = propertyNames.indexOf(propertyName);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + propertyName);
        }
        return propertyValues.get(index);
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPrimitivePropertySafelyAsString(String propertyName) {
        if (!hasProperty(propertyName)) {
            return "";
        }
        Object value = getProperty(propertyName);
        return value instanceof SoapObject || value == null ? "" : value.toString();
    }

    public boolean hasAttribute(String attributeName) {
        return attributes.containsKey(attributeName);
    }

    public Object getAttributeSafelyAsString(String attributeName) {
        Object value = attributes.get(attributeName);
        return value == null ? "" : value.toString();
    }
}
