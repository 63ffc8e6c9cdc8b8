package com.braberio;

import static com.braberio.Host.app;
import static com.braberio.Host.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.time.Duration;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The React package's modules, listening from JS, and teardown. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    private ReactApplicationContext react;
    private List<NativeModule> modules;

    @Before
    public void createModules() {
        react = new ReactApplicationContext(app());
        modules = new BackgroundServicePackage().createNativeModules(react);
    }

    private void sendTask(String trigger) {
        app().sendBroadcast(new Intent("com.braberio.MY_HEADLESS_TASK").setPackage(app().getPackageName())
            .putExtra("trigger", trigger));
        pass(Duration.ZERO);
    }

    private static Map.Entry<String, Object> event(String name, Object payload) {
        return new SimpleImmutableEntry<>(name, payload);
    }

    @Test
    public void packageRegistersBothModulesWithTheirReceivers() {
        assertEquals("BackgroundServiceModule", modules.get(0).getName());
        assertEquals("MyHeadlessTaskBridge", modules.get(1).getName());
        assertTrue(new BackgroundServicePackage().createViewManagers(react).isEmpty());

        sendTask("js");
        assertEquals(List.of(event("MyHeadlessTask", null), event("MyHeadlessTaskTrigger", "js")),
            react.getEmittedEvents());
    }

    @Test
    public void invalidateUnregistersBothReceiversAndASecondCleanupIsOnlyLogged() {
        modules.forEach(NativeModule::invalidate);
        sendTask("js");
        assertTrue(react.getEmittedEvents().isEmpty());

        ShadowLog.clear();
        ((BackgroundServiceModule) modules.get(0)).cleanup();
        ((MyHeadlessTaskBridge) modules.get(1)).cleanup();
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("BackgroundServiceModule").get(0).type);
    }

    @Test
    public void aBroadcastAfterReactIsDestroyedReachesNoJsAndDoesNotCrash() {
        react.destroy();
        sendTask("late");
        assertTrue(react.getEmittedEvents().isEmpty());
    }

    @Test
    public void bridgeStopsAndStartsListening() {
        MyHeadlessTaskBridge bridge = (MyHeadlessTaskBridge) modules.get(1);
        Host.JsPromise stopped = new Host.JsPromise();
        bridge.stopListening(stopped);
        assertEquals("Listener parado com sucesso", stopped.value);
        sendTask("stopped");
        assertEquals(List.of(event("MyHeadlessTask", null)), react.getEmittedEvents());

        Host.JsPromise started = new Host.JsPromise();
        bridge.startListening(started);
        bridge.startListening(new Host.JsPromise());
        assertEquals("Listener iniciado com sucesso", started.value);
        react.getEmittedEvents().clear();
        sendTask("again");
        assertEquals(List.of(event("MyHeadlessTask", null), event("MyHeadlessTaskTrigger", "again")),
            react.getEmittedEvents());
    }
}
