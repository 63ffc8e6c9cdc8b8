/*
 * Gives React Native promise methods to start, stop and force-foreground BackgroundService and
 * HeartbeatService, and to read the nativeLocationActive flag the service writes. The constructor
 * publishes the React context in the static reactContext field that BackgroundService reads. It
 * also registers a non-exported receiver that turns each tick's MY_HEADLESS_TASK broadcast into a
 * MyHeadlessTask JS event. invalidate unregisters that receiver.
 */
package com.braberio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BackgroundServiceModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BackgroundServiceModule";
    /**
     * Set by each constructor, so the last module instance wins. Nothing here clears it, so it
     * stays set after invalidate.
     */
    public static ReactApplicationContext reactContext;
    /**
     * Kept so cleanup can unregister the same instance it registered.
     */
    private BroadcastReceiver taskReceiver;

    public BackgroundServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        BackgroundServiceModule.reactContext = reactContext;
        registerTaskReceiver();
    }

    private void registerTaskReceiver() {
        // onReceive ignores the intent's contents and always emits MyHeadlessTask with null
        // params.
        taskReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Broadcast recebido para MyHeadlessTask");
                // Enviar evento para React Native
                sendEvent("MyHeadlessTask", null);
            }
        };

        IntentFilter filter = new IntentFilter("com.braberio.MY_HEADLESS_TASK");
        
        // Android 13+ (API 33) requer especificar a flag RECEIVER_EXPORTED ou RECEIVER_NOT_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches the
            // setPackage calls in BackgroundService.
            getReactApplicationContext().registerReceiver(taskReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(taskReceiver, filter);
        }
        
        Log.d(TAG, "BroadcastReceiver registrado");
    }

    private void sendEvent(String eventName, Object params) {
        try {
            // The posted code runs after this try has ended, so it catches its own exceptions,
            // such as getJSModule's when the React instance is not ready or already destroyed.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
                    Log.d(TAG, "Evento enviado para React Native: " + eventName);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao enviar evento: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Erro ao enviar evento: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "BackgroundServiceModule";
    }

    /**
     * React calls this when the module's instance is torn down.
     */
    @Override
    public void invalidate() {
        cleanup();
    }

    /**
     * Unregistering a receiver that is no longer registered throws IllegalArgumentException, which
     * the catch logs. taskReceiver is not nulled afterwards.
     */
    public void cleanup() {
        if (taskReceiver != null) {
            try {
                getReactApplicationContext().unregisterReceiver(taskReceiver);
                Log.d(TAG, "BroadcastReceiver desregistrado");
            } catch (Exception e) {
                Log.e(TAG, "Erro ao desregistrar BroadcastReceiver: " + e.getMessage());
            }
        }
    }

    @ReactMethod
    public void startBackgroundService(Promise promise) {
        try {
            Log.d(TAG, "Iniciando BackgroundService...");
            
            Intent serviceIntent = new Intent(getReactApplicationContext(), BackgroundService.class);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+, the started service must call startForeground soon after.
                // resolve(true) only means the start request was accepted.
                getReactApplicationContext().startForegroundService(serviceIntent);
            } else {
                getReactApplicationContext().startService(serviceIntent);
            }
            
            Log.d(TAG, "BackgroundService iniciado com sucesso");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao iniciar BackgroundService: " + e.getMessage());
            promise.reject("START_SERVICE_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopBackgroundService(Promise promise) {
        try {
            Log.d(TAG, "Parando BackgroundService...");
            
            Intent serviceIntent = new Intent(getReactApplicationContext(), BackgroundService.class);
            // Resolves true whether or not the service was running, since the return value of
            // stopService is not checked.
            getReactApplicationContext().stopService(serviceIntent);
            
            Log.d(TAG, "BackgroundService parado com sucesso");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao parar BackgroundService: " + e.getMessage());
            promise.reject("STOP_SERVICE_ERROR", e.getMessage());
        }
    }
    
    @ReactMethod
    public void isNativeLocationActive(Promise promise) {
        try {
            android.content.SharedPreferences prefs = getReactApplicationContext()
                .getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
            // Returns false if the service has never written the key.
            boolean active = prefs.getBoolean("nativeLocationActive", false);
            promise.resolve(active);
        } catch (Exception e) {
            promise.reject("ERR_NATIVE_LOCATION_FLAG", e);
        }
    }

    @ReactMethod
    public void forceForegroundServices(Promise promise) {
        try {
            Log.d(TAG, "Forçando startForeground nos serviços...");
            
            // Forçar startForeground no BackgroundService
            Intent backgroundIntent = new Intent(getReactApplicationContext(), BackgroundService.class);
            // This action skips the deferred-foreground path, but only for a start that the
            // isRunning guard does not ignore.
            backgroundIntent.setAction("FORCE_FOREGROUND");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(backgroundIntent);
            } else {
                getReactApplicationContext().startService(backgroundIntent);
            }
            
            // Forçar startForeground no HeartbeatService
            Intent heartbeatIntent = new Intent(getReactApplicationContext(), HeartbeatService.class);
            heartbeatIntent.setAction("FORCE_FOREGROUND");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(heartbeatIntent);
            } else {
                getReactApplicationContext().startService(heartbeatIntent);
            }
            
            Log.d(TAG, "startForeground forçado nos serviços");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao forçar startForeground: " + e.getMessage());
            promise.reject("FORCE_FOREGROUND_ERROR", e.getMessage());
        }
    }
}
