package com.braberio;

import static com.braberio.Host.app;
import static com.braberio.Host.nextStarted;
import static com.braberio.Host.pass;
import static com.braberio.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A boot broadcast reaches BootReceiver through the manifest and starts both services. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    @Before
    public void noReact() {
        BackgroundServiceModule.reactContext = null;
    }

    @After
    public void destroyServices() {
        running.forEach(ServiceController::destroy);
    }

    private void sendToApp(String action) {
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
        pass(Duration.ZERO);
    }

    @Test
    public void bootCompletedStartsBothServicesWithDeferredForeground() {
        assertEquals("com.braberio", app().getPackageName());
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        sendToApp(Intent.ACTION_BOOT_COMPLETED);

        Intent background = nextStarted(BackgroundService.class);
        Intent heartbeat = nextStarted(HeartbeatService.class);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, background.getAction());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, heartbeat.getAction());
        ServiceController<BackgroundService> service = run(BackgroundService.class, background, 0);
        ServiceController<HeartbeatService> heartbeatService = run(HeartbeatService.class, heartbeat, 0);
        running.add(service);
        running.add(heartbeatService);

        pass(Duration.ofSeconds(10));
        assertTrue(Host.broadcastActions().contains("com.braberio.MY_HEADLESS_TASK"));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNull(shadowOf(heartbeatService.get()).getLastForegroundNotification());
        pass(Duration.ofSeconds(20));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNotNull(shadowOf(heartbeatService.get()).getLastForegroundNotification());
    }

    @Test
    public void packageReplacedStartsBothServicesInForegroundAtOnce() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        sendToApp(Intent.ACTION_MY_PACKAGE_REPLACED);

        ServiceController<BackgroundService> service = run(BackgroundService.class, nextStarted(BackgroundService.class), 0);
        ServiceController<HeartbeatService> heartbeat = run(HeartbeatService.class, nextStarted(HeartbeatService.class), 0);
        running.add(service);
        running.add(heartbeat);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNotNull(shadowOf(heartbeat.get()).getLastForegroundNotification());
    }

    @Test
    public void unknownActionOrMissingPermissionStartsNothing() {
        sendToApp(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app()).getNextStartedService());

        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
