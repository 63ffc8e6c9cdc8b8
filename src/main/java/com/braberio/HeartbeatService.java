package com.braberio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Service that stamps a heartbeat every 30 s, broadcasts a sync trigger, starts BackgroundService,
 * and schedules alarms that start it again.
 */
public class HeartbeatService extends Service {
    private static final String TAG = "HeartbeatService";
    private static final String CHANNEL_ID = "HeartbeatChannel";
    private static final int NOTIFICATION_ID = 1;
    private static final int HEARTBEAT_INTERVAL = 30000; // 30 segundos
    private static final int RESTART_CHECK_INTERVAL = 15000; // 15 segundos
    private static final int MAX_RESTART_ATTEMPTS = 10;
    private static final long WAKE_LOCK_TIMEOUT = 30 * 60 * 1000; // 30 minutos

    /**
     * Static, so it outlives a single instance within the process. Only onDestroy clears it, and
     * it is used to drop duplicate start commands.
     */
    private static boolean isRunning = false;

    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    private PendingIntent restartPendingIntent;
    private PendingIntent checkAlivePendingIntent;
    private PendingIntent forceSyncPendingIntent;

    /**
     * Instance flag gating the heartbeat and monitoring loops. Once false, each pending runnable
     * ends its chain instead of reposting.
     */
    private boolean isServiceRunning = false;
    private long lastHeartbeatTime = 0;
    private int restartCount = 0;

    private static final String ACTION_RESTART_SERVICE = "com.braberio.RESTART_HEARTBEAT_SERVICE";
    private static final String ACTION_CHECK_ALIVE = "com.braberio.CHECK_ALIVE";
    private static final String ACTION_FORCE_SYNC = "com.braberio.FORCE_SYNC";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "HeartbeatService criado");

        handler = new Handler();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Configurar PendingIntents para alarmes
        Intent restartIntent = new Intent(this, HeartbeatService.class);
        restartIntent.setAction(ACTION_RESTART_SERVICE);
        // Request codes 0, 1 and 2 plus distinct actions keep the three PendingIntents apart.
        // FLAG_IMMUTABLE satisfies the mutability flag required when targeting API 31 and up.
        restartPendingIntent = PendingIntent.getService(this, 0, restartIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent checkAliveIntent = new Intent(this, HeartbeatService.class);
        checkAliveIntent.setAction(ACTION_CHECK_ALIVE);
        checkAlivePendingIntent = PendingIntent.getService(this, 1, checkAliveIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent forceSyncIntent = new Intent(this, HeartbeatService.class);
        forceSyncIntent.setAction(ACTION_FORCE_SYNC);
        forceSyncPendingIntent = PendingIntent.getService(this, 2, forceSyncIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Runs on every onCreate. setRepeating with an already scheduled PendingIntent replaces
        // that alarm rather than adding another.
        setupPersistentAlarms();
        Log.d(TAG, "Alarmes persistentes configurados");
    }

    private void setupPersistentAlarms() {
        // Both alarms are inexact repeats: restart about every 120000 ms, force sync about every
        // 300000 ms, each first firing one interval after creation.
        try {
            // Alarme para restart a cada 2 minutos
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                SystemClock.elapsedRealtime() + 120000, // 2 minutos
                120000, // 2 minutos
                restartPendingIntent);

            // Alarme para sincronização forçada a cada 5 minutos
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                SystemClock.elapsedRealtime() + 300000, // 5 minutos
                300000, // 5 minutos
                forceSyncPendingIntent);

            Log.d(TAG, "Alarmes persistentes configurados com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao configurar alarmes: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand chamado, isRunning=" + isRunning);
        
        // Verificar se foi chamado pelo BOOT_COMPLETED ou se o intent foi reentregue
        boolean fromBootCompleted = false;
        // Redelivered intents are treated like a boot start. They bypass the duplicate guard and,
        // on API 34 and up, take the deferred-foreground path.
        if ((intent != null && intent.getAction() != null && intent.getAction().contains("BOOT_COMPLETED"))
                || (flags & START_FLAG_REDELIVERY) != 0) {
            fromBootCompleted = true;
        }
        
        // Verificar se é uma inicialização forçada (via ação específica)
        boolean forceStart = false;
        // This bare action string also bypasses the duplicate guard and always takes the immediate
        // startForeground path.
        if (intent != null && "FORCE_FOREGROUND".equals(intent.getAction())) {
            forceStart = true;
        }
        
        // Any start while isRunning is already true returns here, before the action dispatch
        // below. Alarm actions arriving then are dropped unless the intent was redelivered or is
        // FORCE_FOREGROUND.
        if (isRunning && !fromBootCompleted && !forceStart) {
            Log.d(TAG, "HeartbeatService já está rodando, ignorando novo start");
            return START_STICKY;
        }
        
        // Set before the dispatch, so alarm actions also mark the service running.
        isRunning = true;
        Log.d(TAG, "HeartbeatService iniciado");

        // Verificar se foi chamado por um alarme
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d(TAG, "Ação recebida: " + action);

            // These alarm actions return early, without calling startForeground, taking the wake
            // lock or starting the loops.
            if (ACTION_RESTART_SERVICE.equals(action)) {
                Log.d(TAG, "Restart solicitado via alarme");
                restartService();
                return START_STICKY;
            } else if (ACTION_CHECK_ALIVE.equals(action)) {
                Log.d(TAG, "Verificação de vida solicitada");
                checkServiceAlive();
                return START_STICKY;
            } else if (ACTION_FORCE_SYNC.equals(action)) {
                Log.d(TAG, "Sincronização forçada solicitada");
                executeHeartbeat();
                return START_STICKY;
            }
        }

        // A partir da API 34, no BOOT_COMPLETED o startForeground é adiado
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && fromBootCompleted && !forceStart) {
            Log.d(TAG, "Android 15+ detectado - iniciando sem foreground devido ao BOOT_COMPLETED");
            // Inicializar wake lock primeiro
            acquireWakeLock();
            // Iniciar heartbeat e monitoramento em background
            startHeartbeat();
            startServiceMonitoring();
            // Executar startForeground após um delay
            scheduleDelayedForeground();
        } else {
            // Demais casos: usar startForeground normalmente
            startForeground();
            // Adquirir WakeLock para manter CPU ativa
            acquireWakeLock();
            // Iniciar heartbeat
            startHeartbeat();
            // Iniciar monitoramento
            startServiceMonitoring();
        }

        return START_STICKY;
    }

    private void scheduleDelayedForeground() {
        // Agendar startForeground para ser executado após 30 segundos
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if onDestroy cleared isRunning during the 30000 ms wait. A failed
                // deferred startForeground is only logged, and the loops keep running.
                if (isRunning) {
                    Log.d(TAG, "Executando startForeground adiado...");
                    try {
                        startForeground();
                        Log.d(TAG, "startForeground executado com sucesso");
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao executar startForeground adiado: " + e.getMessage());
                    }
                }
            }
        }, 30000); // 30 segundos
    }

    private void startForeground() {
        createNotificationChannel();
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Promoter Expo")
                .setContentText("Serviço de sincronização ativo")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        // The id must be non-zero, or startForeground throws.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel id only updates its name and description. Changing
            // the importance has no effect on installed devices.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Heartbeat Service",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Canal para o serviço de heartbeat");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Any held lock is released and replaced by a fresh 1800000 ms timed lock. Each call also
     * posts another renewal check.
     */
    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // Liberar wake lock anterior se existir
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

                // Adquirir novo wake lock
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "HeartbeatService:WakeLock"
                );
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                Log.d(TAG, "WakeLock adquirido por 30 minutos");

                // Agendar renovação do wake lock
                scheduleWakeLockRenewal();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao adquirir WakeLock: " + e.getMessage());
        }
    }

    /**
     * Fires every 1740000 ms (30 min minus 60 s). It re-acquires only when the lock is no longer
     * held; otherwise it only posts the next check.
     */
    private void scheduleWakeLockRenewal() {
        // Verificar o wake lock antes de expirar (1 minuto antes)
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRunning && wakeLock != null && !wakeLock.isHeld()) {
                    Log.d(TAG, "Renovando WakeLock...");
                    acquireWakeLock();
                }
                if (isRunning) {
                    scheduleWakeLockRenewal();
                }
            }
        }, WAKE_LOCK_TIMEOUT - 60000); // 1 minuto antes de expirar
    }

    /**
     * Each call posts one runnable that calls back here, keeping one chain at HEARTBEAT_INTERVAL.
     * Calling it again while a runnable is pending starts a second, parallel chain.
     */
    private void startHeartbeat() {
        Log.d(TAG, "Iniciando heartbeat a cada 30 segundos");
        isServiceRunning = true;
        
        // Executar heartbeat após o intervalo
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isServiceRunning) {
                    executeHeartbeat();
                    // Agendar o próximo heartbeat
                    startHeartbeat();
                }
            }
        }, HEARTBEAT_INTERVAL);
    }

    /**
     * Same self-reposting pattern every 15000 ms, gated by isServiceRunning.
     */
    private void startServiceMonitoring() {
        Log.d(TAG, "Iniciando monitoramento de restart do serviço");
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isServiceRunning) {
                    checkServiceAlive();
                    startServiceMonitoring();
                }
            }
        }, RESTART_CHECK_INTERVAL);
    }

    /**
     * The timestamp is updated first, so the checkServiceAlive call at the end sees a fresh time
     * and never restarts from this path.
     */
    private void executeHeartbeat() {
        long currentTime = System.currentTimeMillis();
        Log.d(TAG, "Heartbeat executado");
        
        // Atualizar timestamp do último heartbeat
        lastHeartbeatTime = currentTime;
        // apply() writes asynchronously. checkServiceAlive reads only the in-memory field.
        saveLastHeartbeatTime(currentTime);

        // Enviar broadcast para executar MyHeadlessTask
        sendHeadlessTaskBroadcast();

        // Iniciar o BackgroundService (ou reiniciá-lo)
        checkAndRestartServices();

        // Verificar se o próprio serviço ainda está vivo
        checkServiceAlive();
    }

    /**
     * Both broadcasts are limited to this package. Neither sets a "trigger" extra, and only
     * MY_HEADLESS_TASK reaches MyHeadlessTaskBridge.
     */
    private void sendHeadlessTaskBroadcast() {
        try {
            // Enviar broadcast para o MyHeadlessTask
            Intent headlessTaskIntent = new Intent("com.braberio.MY_HEADLESS_TASK");
            headlessTaskIntent.setPackage(getPackageName());
            sendBroadcast(headlessTaskIntent);
            Log.d(TAG, "Broadcast enviado para MyHeadlessTask via HeartbeatService");

            // Enviar broadcast de backup
            Intent backupIntent = new Intent("com.braberio.HEARTBEAT_SYNC");
            backupIntent.setPackage(getPackageName());
            backupIntent.putExtra("timestamp", System.currentTimeMillis());
            sendBroadcast(backupIntent);
            Log.d(TAG, "Broadcast de backup enviado");

        } catch (Exception e) {
            Log.e(TAG, "Erro ao enviar broadcast: " + e.getMessage());
        }
    }

    private void saveLastHeartbeatTime(long timestamp) {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("HeartbeatPrefs", MODE_PRIVATE);
            prefs.edit().putLong("lastHeartbeatTime", timestamp).apply();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar timestamp: " + e.getMessage());
        }
    }

    /**
     * A start command goes to BackgroundService on every heartbeat, every 30000 ms. On API 26 and
     * up, startForegroundService obliges BackgroundService to call startForeground within the
     * system time limit.
     */
    private void checkAndRestartServices() {
        try {
            // Iniciar o BackgroundService, indicando que veio do heartbeat
            Intent backgroundServiceIntent = new Intent(this, BackgroundService.class);
            backgroundServiceIntent.putExtra("from_heartbeat", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(backgroundServiceIntent);
            } else {
                startService(backgroundServiceIntent);
            }
            Log.d(TAG, "BackgroundService verificado/restartado");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao restartar serviços: " + e.getMessage());
        }
    }

    private void checkServiceAlive() {
        Log.d(TAG, "Verificando se serviço ainda está vivo...");
        
        long currentTime = System.currentTimeMillis();
        
        // Se não houve heartbeat nos últimos 2 minutos, restartar
        if (currentTime - lastHeartbeatTime > 120000 && lastHeartbeatTime > 0) {
            Log.w(TAG, "Serviço parece estar morto. Restartando...");
            restartCount++;
            
            // restartCount is an instance field starting at 0. Stale checks 1 to 9 restart, and
            // the tenth calls stopSelf.
            if (restartCount < MAX_RESTART_ATTEMPTS) {
                restartService();
            } else {
                Log.e(TAG, "Máximo de tentativas de restart atingido. Parando...");
                stopSelf();
            }
        }

        // Agendar próxima verificação
        try {
            // Reusing the same PendingIntent replaces the pending check, so at most one is queued,
            // 30000 ms ahead. On API 31 and up exact alarms need permission, and the resulting
            // SecurityException lands in the catch.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30000,
                checkAlivePendingIntent
            );
        } catch (Exception e) {
            Log.e(TAG, "Erro ao configurar alarme de verificação: " + e.getMessage());
        }
    }

    /**
     * The log shows this instance's restartCount.
     */
    private void restartService() {
        Log.d(TAG, "Restartando HeartbeatService... (tentativa " + restartCount + ")");
        
        // Parar o serviço atual
        stopSelf();
        
        // Iniciar um novo serviço
        Intent restartIntent = new Intent(this, HeartbeatService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(restartIntent);
        } else {
            startService(restartIntent);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy chamado, limpando isRunning");
        // Clearing both flags stops the deferred-foreground and renewal runnables, which check
        // isRunning, and the two loops, which check isServiceRunning.
        isRunning = false;
        Log.w(TAG, "HeartbeatService sendo destruído!");
        
        isServiceRunning = false;
        
        // Liberar WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock liberado");
        }

        // Tentar restartar o serviço imediatamente
        try {
            // Every destroy issues a new start command here, including the stopSelf at
            // MAX_RESTART_ATTEMPTS. Failures such as background-start restrictions are only
            // logged.
            Intent restartIntent = new Intent(this, HeartbeatService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restartIntent);
            } else {
                startService(restartIntent);
            }
            Log.d(TAG, "Tentativa de restart no onDestroy");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao restartar no onDestroy: " + e.getMessage());
        }

        super.onDestroy();
    }
}
