/*
 * On BOOT_COMPLETED or MY_PACKAGE_REPLACED, starts BackgroundService and HeartbeatService, passing
 * on the received action. Other actions are only logged, and nothing starts unless
 * RECEIVE_BOOT_COMPLETED is granted.
 */
package com.braberio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "=== BOOT RECEIVER ATIVADO ===");
        Log.d(TAG, "Action recebida: " + intent.getAction());
        Log.d(TAG, "Context: " + context.getPackageName());
        
        // Verificar se a permissão está sendo concedida
        if (context.checkSelfPermission(android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "❌ PERMISSÃO RECEIVE_BOOT_COMPLETED NÃO CONCEDIDA!");
            return;
        }
        
        // Both actions are handled the same way; only the forwarded action differs.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Log.d(TAG, "Boot completado ou app atualizado. Iniciando serviços...");
            // Both intents carry the received action, so a BOOT_COMPLETED start takes the services'
            // deferred-foreground path on API 34+.
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            serviceIntent.setAction(intent.getAction());
            // On API 26+, each service is started as a foreground service and must call
            // startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Intent heartbeatIntent = new Intent(context, HeartbeatService.class);
            heartbeatIntent.setAction(intent.getAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(heartbeatIntent);
            } else {
                context.startService(heartbeatIntent);
            }
            Log.d(TAG, "Todos os serviços iniciados com sucesso!");
        } else {
            Log.w(TAG, "⚠️ Action não reconhecida: " + intent.getAction());
        }
        Log.d(TAG, "=== FIM DO BOOT RECEIVER ===");
    }
}
