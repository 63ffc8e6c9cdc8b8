// Stand-in for React Native's WritableNativeMap, which holds its values in native code; here a
// plain Java map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public double getDouble(String key) {
        return (Double) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
