// Stand-in for React Native's ReactApplicationContext, whose bridge needs a JavaScript engine and
// Android native libraries. It wraps the Android context, so receivers, services and preferences
// go to Android; the JS side that getJSModule returns keeps each emitted event, in order. Once
// destroyed, as when React Native tears its instance down, getJSModule throws.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();
    private boolean destroyed;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (destroyed) {
            throw new IllegalStateException("The React instance has been destroyed");
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        return jsInterface.cast(emitter);
    }

    public void destroy() {
        destroyed = true;
    }

    /** What reached JS: each event name with its payload, in the order emitted. */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }
}
