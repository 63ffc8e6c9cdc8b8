/*
 * Runs a sticky service that asks for GPS updates every 10 s from creation and, once started, runs
 * a repeating 10-second tick on the main looper. Each tick sends the package-only broadcasts
 * MY_HEADLESS_TASK and BACKGROUND_SYNC. If BackgroundServiceModule.reactContext is set, the tick
 * also emits NativeLocationUpdate and MyHeadlessTaskTrigger to JS, and real GPS fixes emit the
 * same two events with real coordinates. The static isRunning flag turns repeat starts into no-ops
 * until onDestroy clears it. The "nativeLocationActive" preference follows onCreate and onDestroy
 * so the module can report it. On API 34+, a boot start puts off startForeground for 30 s.
 */
package com.braberio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Implements LocationListener so the service itself is the listener passed to
 * requestLocationUpdates and removeUpdates.
 */
public class BackgroundService extends Service implements LocationListener {
    private static final String TAG = "BackgroundService";
    private static final String CHANNEL_ID = "background_service_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used both as the delay before the first tick and between ticks, so ticks come at about 10 s,
     * 20 s and 30 s after start, each timed from the end of the previous tick.
     */
    private static final long TASK_EXECUTION_INTERVAL = 10000; // 10 segundos
    /**
     * Static, so it is shared by every instance. It is set by the first onStartCommand, cleared
     * only in onDestroy, and also read by the delayed-foreground runnable.
     */
    private static boolean isRunning = false;
    private LocationManager locationManager;
    /**
     * taskHandler's queue is emptied wholesale by stopTaskExecution, so only the tick runnable
     * should be posted to it.
     */
    private Handler taskHandler;
    private Handler locationHandler;
    /**
     * Minimum time in ms between GPS updates. With a minimum distance of 0, updates are not
     * filtered by distance.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 10000; // 10 segundos

    @Override
    public void onCreate() {
        super.onCreate();
        // Written here and cleared in onDestroy, so the flag follows the service's lifetime, not
        // isRunning.
        setNativeLocationActive(true);
        Log.d(TAG, "onCreate chamado");
        Log.d(TAG, "BackgroundService criado");
        // Order matters: locationHandler must exist before startLocationUpdates reads its looper,
        // and the channel must exist before onStartCommand builds a notification.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        taskHandler = new Handler(Looper.getMainLooper());
        locationHandler = new Handler(Looper.getMainLooper());
        createNotificationChannel();
        startLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand chamado, isRunning=" + isRunning);
        // A repeat start, including one carrying FORCE_FOREGROUND, returns here without calling
        // startForeground or posting another tick chain, so at most one chain runs.
        if (isRunning) {
            Log.d(TAG, "BackgroundService já está rodando, ignorando novo start");
            return START_STICKY;
        }
        isRunning = true;
        Log.d(TAG, "BackgroundService iniciado");
        
        // API 34+: quando iniciado pelo boot (sem FORCE_FOREGROUND), o startForeground é adiado
        boolean fromBootCompleted = intent != null && intent.getAction() != null && 
            intent.getAction().contains("BOOT_COMPLETED") || (flags & START_FLAG_REDELIVERY) != 0;
        boolean forceForeground = intent != null && "FORCE_FOREGROUND".equals(intent.getAction());
        boolean fromHeartbeat = intent != null && intent.getBooleanExtra("from_heartbeat", false);
        
        // fromBootCompleted is true when the action contains "BOOT_COMPLETED" or the redelivery
        // flag is set; the || applies after the whole && chain, so redelivery counts even with a
        // null intent. Example: a boot intent on API 34 starts ticks at 10 s and enters the
        // foreground at 30 s, while MY_PACKAGE_REPLACED takes the immediate branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && fromBootCompleted && !forceForeground) {
            Log.d(TAG, "Android 15+ detectado - iniciando sem foreground devido ao BOOT_COMPLETED");
            
            // Execute a lógica principal primeiro
            startTaskExecution();
            
            // Agende startForeground para depois de 30 segundos
            scheduleDelayedForeground();
            
        } else {
            // Comportamento normal para outras versões ou quando forçado
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and above, the three-argument form declares the data-sync foreground type.
                startForeground(NOTIFICATION_ID, createNotification("Serviço de sincronização"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, createNotification("Serviço de sincronização"));
            }
            
            // Here foreground is entered before the first tick is scheduled.
            startTaskExecution();
        }
        
        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent, which the intent checks above allow for.
        return START_STICKY;
    }

    /**
     * Uses its own Handler, not taskHandler, so stopTaskExecution does not cancel it. The
     * isRunning check is what stops a destroyed service from entering the foreground, unless a
     * newer start has set the flag again.
     */
    private void scheduleDelayedForeground() {
        // Agendar startForeground para depois de 30 segundos
        Handler delayedForegroundHandler = new Handler(Looper.getMainLooper());
        delayedForegroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    Log.d(TAG, "Executando startForeground adiado...");
                    // Any exception from startForeground is only logged, and the tick chain keeps
                    // running without a notification.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startForeground(NOTIFICATION_ID, createNotification("Serviço de sincronização"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                        } else {
                            startForeground(NOTIFICATION_ID, createNotification("Serviço de sincronização"));
                        }
                        Log.d(TAG, "startForeground executado com sucesso");
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao executar startForeground adiado: " + e.getMessage());
                    }
                }
            }
        }, 30000); // 30 segundos
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start and stop the service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setNativeLocationActive(false);
        Log.d(TAG, "onDestroy chamado, limpando isRunning");
        // Clearing the static flag lets the next onStartCommand run the full start path again.
        isRunning = false;
        Log.d(TAG, "BackgroundService destruído");
        stopLocationUpdates();
        // Removes all pending ticks; a tick that is already running still finishes.
        stopTaskExecution();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, this channel importance governs the notification, and the builder's
            // PRIORITY_LOW applies only below that level.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Serviço de Background",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Canal para o serviço de background");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification(String message) {
        // All callers pass the same message. setOngoing(true) keeps the notification from being
        // swiped away.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Serviço de sincronização")
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            // Undoes the registration made in startLocationUpdates, since both use this as the
            // listener.
            locationManager.removeUpdates(this);
            Log.d(TAG, "Atualizações de localização paradas");
        }
    }

    /**
     * Called only when the GPS provider is re-enabled. It does not call requestLocationUpdates; it
     * only emits a placeholder map with all four values 0.0 plus the "trigger" event.
     */
    private void checkAndRestartLocationUpdates() {
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // Enviar apenas os eventos de notificação para JS
                ReactApplicationContext ctx = BackgroundServiceModule.reactContext;
                if (ctx != null) {
                    WritableMap locationData = new WritableNativeMap();
                    locationData.putDouble("latitude", 0.0);
                    locationData.putDouble("longitude", 0.0);
                    locationData.putDouble("accuracy", 0.0);
                    locationData.putDouble("timestamp", 0.0);
                    
                    // Each map goes to one emit only, because a WritableNativeMap is consumed once
                    // it is sent across the bridge.
                    emitOnMainThread(ctx, "NativeLocationUpdate", locationData);
                    emitOnMainThread(ctx, "MyHeadlessTaskTrigger", "trigger");
                }
                
                Log.d(TAG, "GPS voltou - Atualizações de localização reiniciadas");
            } catch (SecurityException e) {
                Log.e(TAG, "Erro ao reiniciar localização: " + e.getMessage());
            }
        }
    }

    /**
     * Posts a runnable that re-posts itself after each run. Because of the isRunning guard in
     * onStartCommand, this is called once per service lifetime.
     */
    private void startTaskExecution() {
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeMyHeadlessTask();
                taskHandler.postDelayed(this, TASK_EXECUTION_INTERVAL);
            }
        }, TASK_EXECUTION_INTERVAL);
    }

    private void stopTaskExecution() {
        // A null token removes every callback and message on taskHandler.
        taskHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The broadcasts go out whether or not React is active. Only MY_HEADLESS_TASK matches the
     * receiver registered by BackgroundServiceModule.
     */
    private void executeMyHeadlessTask() {
        Log.d(TAG, "Executando MyHeadlessTask...");
        
        try {
            // Enviar broadcast para executar MyHeadlessTask
            Intent taskIntent = new Intent("com.braberio.MY_HEADLESS_TASK");
            // setPackage limits delivery to receivers in this app.
            taskIntent.setPackage(getPackageName());
            sendBroadcast(taskIntent);
            
            // Enviar broadcast de sincronização
            Intent syncIntent = new Intent("com.braberio.BACKGROUND_SYNC");
            syncIntent.setPackage(getPackageName());
            syncIntent.putExtra("timestamp", System.currentTimeMillis());
            syncIntent.putExtra("source", "BackgroundService");
            sendBroadcast(syncIntent);
            
            // Tentar executar diretamente se React Native estiver ativo
            ReactApplicationContext ctx = BackgroundServiceModule.reactContext;
            // With React active, one tick yields MyHeadlessTask via the broadcast, plus
            // NativeLocationUpdate and MyHeadlessTaskTrigger from here.
            if (ctx != null) {
                try {
                    // Criar dados de localização fictícia para o MyHeadlessTask
                    WritableMap locationData = new WritableNativeMap();
                    locationData.putDouble("latitude", 0.0);
                    locationData.putDouble("longitude", 0.0);
                    locationData.putDouble("accuracy", 0.0);
                    // Unlike the GPS-enabled path, this placeholder carries the current wall-clock
                    // time in ms; the coordinates stay 0.0.
                    locationData.putDouble("timestamp", System.currentTimeMillis());
                    
                    // Emitir os eventos na thread principal
                    emitOnMainThread(ctx, "NativeLocationUpdate", locationData);
                    emitOnMainThread(ctx, "MyHeadlessTaskTrigger", "background_service");
                    
                } catch (Exception e) {
                    // Only building the map and posting can fail here; emit failures are caught
                    // inside emitOnMainThread.
                    Log.w(TAG, "ReactContext não disponível: " + e.getMessage());
                }
            } else {
                Log.d(TAG, "ReactContext não está ativo, usando apenas broadcasts");
            }
            
            Log.d(TAG, "Broadcasts enviados para MyHeadlessTask");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao enviar broadcast: " + e.getMessage());
        }
    }

    /**
     * Posts one emit to the main thread. It runs after the caller's try has ended, so it catches
     * its own failure, such as getJSModule's once the React instance is torn down.
     */
    private static void emitOnMainThread(ReactApplicationContext ctx, String eventName, Object data) {
        // A new main-looper Handler per call. Even from the main thread, the emit is deferred to a
        // later turn of the loop.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
            } catch (Exception e) {
                Log.w(TAG, "ReactContext não disponível para " + eventName);
            }
        });
    }

    // Implementação dos métodos da interface LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Enviar localização para JS
        sendLocationToJS(location);
    }
    
    /**
     * Runs on locationHandler's looper, which is the main one, via onLocationChanged.
     */
    private void sendLocationToJS(Location location) {
        try {
            ReactApplicationContext ctx = BackgroundServiceModule.reactContext;
            if (ctx != null) {
                WritableMap locationData = new WritableNativeMap();
                locationData.putDouble("latitude", location.getLatitude());
                locationData.putDouble("longitude", location.getLongitude());
                locationData.putDouble("accuracy", location.getAccuracy());
                // getTime is the fix time in UTC ms, and getAccuracy is a float in metres; both
                // are widened to double.
                locationData.putDouble("timestamp", location.getTime());
                
                // Enviar apenas as notificações necessárias
                emitOnMainThread(ctx, "NativeLocationUpdate", locationData);
                emitOnMainThread(ctx, "MyHeadlessTaskTrigger", "trigger");
                
                Log.d(TAG, "Localização enviada para JS via evento NativeLocationUpdate");
            } else {
                Log.w(TAG, "ReactContext não está ativo, não foi possível enviar localização para JS");
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao enviar localização para JS: " + e.getMessage());
        }
    }

    /**
     * Deprecated callback; nothing depends on it.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Método obsoleto, mas necessário para a interface
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Provider habilitado: " + provider);
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // GPS foi habilitado, reiniciar atualizações de localização
            checkAndRestartLocationUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Provider desabilitado: " + provider);
        // Disabling GPS produces only the log line; no event is sent.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // GPS foi desabilitado
        }
    }

    private void setNativeLocationActive(boolean active) {
        // The same file and key are read by BackgroundServiceModule.isNativeLocationActive. apply
        // updates the in-memory copy at once and writes to disk in the background.
        android.content.SharedPreferences prefs = getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("nativeLocationActive", active).apply();
    }

    private void startLocationUpdates() {
        try {
            // GPS provider only. If location permission is missing, a SecurityException is logged
            // and the service runs its ticks without real fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, 0,
                this, locationHandler.getLooper());
            Log.d(TAG, "Atualizações de localização iniciadas");
        } catch (SecurityException e) {
            Log.e(TAG, "Erro ao iniciar localização: " + e.getMessage());
        }
    }
}
