// Stand-in for React Native's WritableMap, a map sent to JS.
package com.facebook.react.bridge;

public interface WritableMap {
    void putDouble(String key, double value);

    double getDouble(String key);
}
