package com.braberio;

import static com.braberio.Host.app;
import static com.braberio.Host.nextStarted;
import static com.braberio.Host.pass;
import static com.braberio.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** BackgroundService as JS starts, stops and forces it, with its ticks and its location fixes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private ReactApplicationContext react;
    private List<NativeModule> modules;
    private BackgroundServiceModule module;

    @Before
    public void createModule() {
        react = new ReactApplicationContext(app());
        modules = new BackgroundServicePackage().createNativeModules(react);
        module = (BackgroundServiceModule) modules.get(0);
    }

    @After
    public void destroyServices() {
        running.forEach(ServiceController::destroy);
    }

    private Object call(Consumer<Host.JsPromise> method) {
        Host.JsPromise promise = new Host.JsPromise();
        method.accept(promise);
        return promise.value;
    }

    private ServiceController<BackgroundService> startFromJs() {
        assertEquals(true, call(module::startBackgroundService));
        ServiceController<BackgroundService> service = run(BackgroundService.class, nextStarted(BackgroundService.class), 0);
        running.add(service);
        return service;
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> event : react.getEmittedEvents()) {
            names.add(event.getKey());
        }
        return names;
    }

    @Test
    public void startFromJsRunsInForegroundAndRaisesTheLocationFlag() {
        assertEquals(false, call(module::isNativeLocationActive));
        ServiceController<BackgroundService> service = startFromJs();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("background_service_channel", notification.getChannelId());
        assertEquals("Serviço de sincronização", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(true, call(module::isNativeLocationActive));
    }

    @Test
    public void tickBroadcastsAndEmitsToJs() {
        startFromJs();
        pass(Duration.ofSeconds(10));

        assertEquals(List.of("com.braberio.MY_HEADLESS_TASK", "com.braberio.BACKGROUND_SYNC"), Host.broadcastActions());
        Intent sync = shadowOf(app()).getBroadcastIntents().get(1);
        assertEquals("BackgroundService", sync.getStringExtra("source"));
        assertTrue(sync.getLongExtra("timestamp", 0) > 0);
        assertEquals(List.of("NativeLocationUpdate", "MyHeadlessTaskTrigger", "MyHeadlessTask", "MyHeadlessTaskTrigger"),
            eventNames());
        assertEquals("background_service", react.getEmittedEvents().get(1).getValue());
        assertEquals(null, react.getEmittedEvents().get(3).getValue());
    }

    @Test
    public void tickWithoutReactBroadcastsAloneAndADuplicateStartIsDropped() {
        modules.forEach(NativeModule::invalidate);
        BackgroundServiceModule.reactContext = null;
        ServiceController<BackgroundService> service = run(BackgroundService.class,
            new Intent(app(), BackgroundService.class), 0);
        running.add(service);
        service.startCommand(0, 2);
        pass(Duration.ofSeconds(20));

        assertEquals(List.of("com.braberio.MY_HEADLESS_TASK", "com.braberio.BACKGROUND_SYNC",
            "com.braberio.MY_HEADLESS_TASK", "com.braberio.BACKGROUND_SYNC"), Host.broadcastActions());
        assertTrue(react.getEmittedEvents().isEmpty());
    }

    @Test
    public void stopFromJsEndsTicksAndLocation() {
        ServiceController<BackgroundService> service = startFromJs();
        assertEquals(true, call(module::stopBackgroundService));
        assertEquals(BackgroundService.class.getName(),
            shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        running.clear();

        pass(Duration.ofSeconds(20));
        shadowOf(locationManager()).simulateLocation(fix(1, 2, 1000));
        pass(Duration.ZERO);
        assertTrue(Host.broadcastActions().isEmpty());
        assertTrue(react.getEmittedEvents().isEmpty());
        assertEquals(false, call(module::isNativeLocationActive));
    }

    @Test
    public void forceForegroundStartsBothServicesInForegroundEvenWhenRedelivered() {
        assertEquals(true, call(module::forceForegroundServices));
        Intent background = nextStarted(BackgroundService.class);
        Intent heartbeat = nextStarted(HeartbeatService.class);
        assertEquals("FORCE_FOREGROUND", background.getAction());
        assertEquals("FORCE_FOREGROUND", heartbeat.getAction());

        running.add(run(BackgroundService.class, background, Service.START_FLAG_REDELIVERY));
        running.add(run(HeartbeatService.class, heartbeat, Service.START_FLAG_REDELIVERY));
        for (ServiceController<? extends Service> service : running) {
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        }
    }

    @Test
    public void gpsFixesReachJsWithTheirOwnCoordinates() {
        startFromJs();
        shadowOf(locationManager()).simulateLocation(fix(-23.5, -46.6, 1000));
        shadowOf(locationManager()).simulateLocation(fix(40.7, -74.0, 11000));
        pass(Duration.ZERO);

        assertEquals(List.of("NativeLocationUpdate", "MyHeadlessTaskTrigger", "NativeLocationUpdate", "MyHeadlessTaskTrigger"),
            eventNames());
        WritableMap first = (WritableMap) react.getEmittedEvents().get(0).getValue();
        WritableMap second = (WritableMap) react.getEmittedEvents().get(2).getValue();
        assertEquals(-23.5, first.getDouble("latitude"), 0);
        assertEquals(-46.6, first.getDouble("longitude"), 0);
        assertEquals(5, first.getDouble("accuracy"), 0);
        assertEquals(1000, first.getDouble("timestamp"), 0);
        assertEquals(40.7, second.getDouble("latitude"), 0);
        assertEquals(11000, second.getDouble("timestamp"), 0);
        assertEquals("trigger", react.getEmittedEvents().get(1).getValue());

        react.getEmittedEvents().clear();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pass(Duration.ZERO);
        assertEquals(List.of("NativeLocationUpdate", "MyHeadlessTaskTrigger"), eventNames());

        react.getEmittedEvents().clear();
        react.destroy();
        shadowOf(locationManager()).simulateLocation(fix(1, 2, 21000));
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pass(Duration.ZERO);
        assertTrue(react.getEmittedEvents().isEmpty());
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }
}
