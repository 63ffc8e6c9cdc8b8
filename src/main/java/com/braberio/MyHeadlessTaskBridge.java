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

/**
 * Módulo nativo que recebe broadcasts da MyHeadlessTask
 * e os repassa ao React Native como evento
 */
public class MyHeadlessTaskBridge extends ReactContextBaseJavaModule {
    private static final String TAG = "MyHeadlessTaskBridge";
    private static final String MODULE_NAME = "MyHeadlessTaskBridge";
    
    private ReactApplicationContext reactContext;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Registration happens here, so broadcasts are received as soon as the module exists.
     * startListening registers the receiver again after stopListening.
     */
    public MyHeadlessTaskBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        setupBroadcastReceiver();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // This is null when the sender sets no "trigger" extra, as HeartbeatService's
                // broadcasts do. The null is emitted unchanged.
                String trigger = intent.getStringExtra("trigger");
                
                Log.d(TAG, "Broadcast recebido: " + action + " (trigger: " + trigger + ")");
                
                // Repassar o trigger para o React Native
                executeMyHeadlessTask(trigger);
            }
        };

        // Registrar receiver para o broadcast do MyHeadlessTask
        IntentFilter filter = new IntentFilter("com.braberio.MY_HEADLESS_TASK");
        
        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps. Package-scoped broadcasts from
        // this app still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactContext.registerReceiver(broadcastReceiver, filter);
        }
        
        Log.d(TAG, "BroadcastReceiver registrado para MY_HEADLESS_TASK");
    }

    private void executeMyHeadlessTask(String trigger) {
        try {
            // Verificar se o contexto do React Native existe
            if (reactContext != null) {
                // Emitir o evento na thread principal
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The event name MyHeadlessTaskTrigger must match the name the JS side
                    // subscribes to.
                    try {
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("MyHeadlessTaskTrigger", trigger);
                        Log.d(TAG, "Evento enviado para React Native: MyHeadlessTaskTrigger (trigger: " + trigger + ")");
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao executar MyHeadlessTask: " + e.getMessage());
                    }
                });
            } else {
                Log.w(TAG, "React Native não está ativo, não foi possível executar MyHeadlessTask");
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao executar MyHeadlessTask: " + e.getMessage());
        }
    }

    @ReactMethod
    public void startListening(Promise promise) {
        try {
            Log.d(TAG, "Iniciando listener para MyHeadlessTask");
            if (broadcastReceiver == null) {
                setupBroadcastReceiver();
            }
            promise.resolve("Listener iniciado com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao iniciar listener: " + e.getMessage());
            promise.reject("ERROR", "Erro ao iniciar listener: " + e.getMessage());
        }
    }

    @ReactMethod
    public void stopListening(Promise promise) {
        try {
            // Nulling the field after unregistering lets stopListening and cleanup run in either
            // order without unregistering twice, and lets startListening register it again.
            if (broadcastReceiver != null) {
                reactContext.unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
                Log.d(TAG, "Listener parado com sucesso");
            }
            promise.resolve("Listener parado com sucesso");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao parar listener: " + e.getMessage());
            promise.reject("ERROR", "Erro ao parar listener: " + e.getMessage());
        }
    }

    @Override
    public void invalidate() {
        cleanup();
    }

    // Libera o BroadcastReceiver registrado
    public void cleanup() {
        if (broadcastReceiver != null) {
            try {
                reactContext.unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
                Log.d(TAG, "BroadcastReceiver limpo");
            } catch (Exception e) {
                Log.e(TAG, "Erro ao limpar BroadcastReceiver: " + e.getMessage());
            }
        }
    }
}
