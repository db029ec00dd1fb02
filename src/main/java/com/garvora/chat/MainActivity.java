/*
 * Starts the Capacitor bridge activity with the app's plugins registered and, on Android 8 and
 * later, creates a high-importance "messages" notification channel.
 */
package com.garvora.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Install the launch screen and register plugins before the bridge starts.
        SplashScreen.installSplashScreen(this);
        registerPlugin(SharedFilesPlugin.class);
        registerPlugin(FolderSyncPlugin.class);
        registerPlugin(DeviceFilesPlugin.class);
        registerPlugin(BlobChunksPlugin.class);
        registerPlugin(RekNodePlugin.class);
        registerPlugin(RekDevicePlugin.class);
        registerPlugin(RekCallsPlugin.class);
        registerPlugin(RekUpdatePlugin.class);
        registerPlugin(RekVideoPlugin.class);
        // super.onCreate builds the bridge from the plugins registered so far, so any registration
        // must come before this line.
        super.onCreate(savedInstanceState);
        // Notification channel "messages" for incoming-message alerts (Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every launch; creating a channel whose id already exists only updates
            // its name and description and keeps the importance the user chose.
            NotificationChannel channel = new NotificationChannel(
                    "messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New message notifications");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
