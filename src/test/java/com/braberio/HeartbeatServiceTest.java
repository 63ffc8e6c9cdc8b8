package com.braberio;

import static com.braberio.Host.app;
import static com.braberio.Host.nextStarted;
import static com.braberio.Host.pass;
import static com.braberio.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** HeartbeatService: the heartbeat, its alarms and its watchdog. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {
    private final List<ServiceController<HeartbeatService>> running = new ArrayList<>();

    @After
    public void destroyServices() {
        running.forEach(ServiceController::destroy);
    }

    private ServiceController<HeartbeatService> start(String action) {
        ServiceController<HeartbeatService> service = run(HeartbeatService.class,
            new Intent(app(), HeartbeatService.class).setAction(action), 0);
        running.add(service);
        return service;
    }

    private void destroy(ServiceController<HeartbeatService> service) {
        service.destroy();
        running.remove(service);
    }

    private static ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static long lastHeartbeat() {
        return app().getSharedPreferences("HeartbeatPrefs", Context.MODE_PRIVATE).getLong("lastHeartbeatTime", 0);
    }

    @Test
    public void heartbeatRunsInForegroundWithWakeLockAlarmsAndLoops() {
        ServiceController<HeartbeatService> service = start(null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("HeartbeatChannel", notification.getChannelId());
        assertEquals("Promoter Expo", notification.extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(120000, alarm("com.braberio.RESTART_HEARTBEAT_SERVICE").getIntervalMs());
        assertEquals(300000, alarm("com.braberio.FORCE_SYNC").getIntervalMs());

        pass(Duration.ofSeconds(15));
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm("com.braberio.CHECK_ALIVE").getTriggerAtMs());
        assertEquals(0, lastHeartbeat());
        pass(Duration.ofSeconds(15));
        assertTrue(lastHeartbeat() > 0);
        assertEquals(List.of("com.braberio.MY_HEADLESS_TASK", "com.braberio.HEARTBEAT_SYNC"), Host.broadcastActions());
        assertTrue(nextStarted(BackgroundService.class).getBooleanExtra("from_heartbeat", false));

        pass(Duration.ofMinutes(30).minusSeconds(29));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void alarmsStartAServiceThatIsNotRunningAndAPlainStartWhileRunningIsDropped() {
        ServiceController<HeartbeatService> restarted = start("com.braberio.RESTART_HEARTBEAT_SERVICE");
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        assertNull(nextStarted(HeartbeatService.class).getAction());
        destroy(restarted);

        ServiceController<HeartbeatService> synced = start("com.braberio.FORCE_SYNC");
        assertTrue(lastHeartbeat() > 0);
        assertEquals(List.of("com.braberio.MY_HEADLESS_TASK", "com.braberio.HEARTBEAT_SYNC"), Host.broadcastActions());
        destroy(synced);

        ServiceController<HeartbeatService> checked = start("com.braberio.CHECK_ALIVE");
        assertNotNull(alarm("com.braberio.CHECK_ALIVE"));
        checked.withIntent(new Intent(app(), HeartbeatService.class)).startCommand(0, 2);
        assertNull(shadowOf(checked.get()).getLastForegroundNotification());
    }

    @Test
    public void watchdogRestartsAfterAStaleHeartbeatAndDestroyAsksForANewStart() {
        ServiceController<HeartbeatService> service = start(null);
        pass(Duration.ofSeconds(30));
        nextStarted(HeartbeatService.class);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(nextStarted(HeartbeatService.class));

        destroy(service);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(nextStarted(HeartbeatService.class));
    }
}
