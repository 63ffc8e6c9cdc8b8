package com.braberio;

import static com.braberio.Host.app;
import static com.braberio.Host.pass;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays Android's and React Native's parts as they host this app, under Robolectric,
 * and prints what came out. The README's start command runs it; the test suite does not.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        // Android: the installer grants the app's permissions, then the device boots.
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        runAndroid(Duration.ofSeconds(30));

        // React Native: asks the app's package for its modules, then JS calls them.
        ReactApplicationContext react = new ReactApplicationContext(app());
        List<NativeModule> modules = new BackgroundServicePackage().createNativeModules(react);
        BackgroundServiceModule module = (BackgroundServiceModule) modules.get(0);
        call("startBackgroundService", module::startBackgroundService);
        runAndroid(Duration.ofSeconds(10));
        call("isNativeLocationActive", module::isNativeLocationActive);
        call("stopBackgroundService", module::stopBackgroundService);
        runAndroid(Duration.ZERO);
        call("isNativeLocationActive", module::isNativeLocationActive);
        modules.forEach(NativeModule::invalidate);

        for (Map.Entry<String, Object> event : react.getEmittedEvents()) {
            System.out.println("JS event " + event.getKey() + ": " + event.getValue());
        }
        System.out.println("broadcasts sent: " + Host.broadcastActions());
        services.values().forEach(ServiceController::destroy);
    }

    private static void call(String method, Consumer<Host.JsPromise> reactMethod) {
        Host.JsPromise promise = new Host.JsPromise();
        reactMethod.accept(promise);
        System.out.println("JS " + method + " -> " + (promise.rejection != null ? promise.rejection : promise.value));
    }

    /** Runs the main looper's clock, starting and stopping services as Android would. */
    private void runAndroid(Duration duration) throws Exception {
        Duration step = Duration.ofSeconds(1);
        for (Duration left = duration; ; left = left.minus(step)) {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                System.out.println("service started: " + intent);
                service.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    System.out.println("service stopped: " + intent);
                    service.destroy();
                }
            }
            if (left.isZero()) {
                return;
            }
            pass(step);
        }
    }
}
