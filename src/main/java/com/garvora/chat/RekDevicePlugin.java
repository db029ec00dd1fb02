/*
 * Capacitor plugin "RekDevice" gives the web layer the device public key, a wrapping key derived
 * from a node's ephemeral key, a system-bar toggle and a device reset. Each method resolves or
 * rejects its call once. Failures use the codes "unavailable", "bad-params" or "data-left".
 */
package com.garvora.chat;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Плагин RekDevice: ключ устройства, ключ обёртки, сброс данных устройства
 * и системные полосы.
 */

@CapacitorPlugin(name = "RekDevice")
public class RekDevicePlugin extends Plugin {

    @PluginMethod
    public void deviceKey(PluginCall call) {
        try {
            JSObject out = new JSObject();
            // The first request creates the device key in the keystore; later requests return the
            // same public half.
            out.put("publicKey", RekDeviceKey.publicKey());
            call.resolve(out);
        } catch (Exception e) {
            // Every failure, including Android older than 12, surfaces under the single code
            // "unavailable".
            call.reject("ключ устройства недоступен: " + e.getMessage(),
                    "unavailable", e);
        }
    }

    /**
     * Ключ обёртки из эфемерного ключа узла, переданного в «epk».
     */

    @PluginMethod
    public void deviceWrap(PluginCall call) {
        String epk = call.getString("epk");
        // Only a missing or empty value is caught here; a malformed point fails inside wrapping
        // and rejects as "unavailable".
        if (epk == null || epk.isEmpty()) {
            call.reject("нет эфемерного ключа узла", "bad-params");
            return;
        }
        try {
            JSObject out = new JSObject();
            out.put("key", RekDeviceKey.wrapping(epk));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("ключ обёртки не посчитан: " + e.getMessage(), "unavailable", e);
        }
    }

    /**
     * Прячет или возвращает системные полосы; спрятанные выводятся свайпом
     * на время.
     */

    @PluginMethod
    public void systemBars(PluginCall call) {
        // Boolean.TRUE.equals treats a null result as false, the same as the default.
        boolean hide = Boolean.TRUE.equals(call.getBoolean("hidden", false));
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("полосы не сменить: окна приложения нет", "unavailable");
            return;
        }
        // Window insets are changed on the UI thread, and the call resolves only after the change
        // has been requested.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (hide) {
                // Hidden bars reappear briefly when the user swipes, then hide again.
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
            call.resolve();
        });
    }

    /**
     * Сброс устройства: связи FolderSync и данные приложения вне узла.
     * Снос блокирующий, поэтому идёт в отдельном потоке.
     */

    @PluginMethod
    public void resetDevice(PluginCall call) {
        // The wipe blocks on disk and keystore work, so it runs on its own thread.
        new Thread(() -> {
            try {
                // Сначала забываем связи папок FolderSync.
                PluginHandle handle = getBridge().getPlugin("FolderSync");
                // Folder links are forgotten before the wipe; if no FolderSync plugin is
                // registered, this step is skipped.
                if (handle != null && handle.getInstance() instanceof FolderSyncPlugin f) {
                    f.forgetAll();
                }
                // wipe throws at the first step that fails and skips the later steps, which leads
                // to the "data-left" rejection.
                RekDeviceData.wipe(getContext());
                call.resolve();
            } catch (Exception e) {
                call.reject("данные устройства снесены не полностью: " + e.getMessage(),
                        "data-left", e);
            }
        }, "rek-device-reset").start();
    }
}
