package com.braberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's and JS's parts for the tests and the start example. */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper's clock run, so posted work, broadcasts and loops run. */
    static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The next started-service intent for that class, dropping others before it; null if none. */
    static Intent nextStarted(Class<? extends Service> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Creates the service and hands it the start command, as Android does. */
    static <T extends Service> ServiceController<T> run(Class<T> serviceClass, Intent intent, int flags) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        controller.startCommand(flags, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The actions of the broadcasts the app sent, in order. */
    static List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** A JS promise: keeps what it was settled with. */
    static final class JsPromise implements Promise {
        Object value;
        String rejection;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            rejection = code + ": " + message;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            rejection = code + ": " + throwable;
        }
    }
}
