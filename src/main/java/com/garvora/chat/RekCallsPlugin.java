/*
 * Serves as the Capacitor bridge the web side calls for call setup: each plugin method reads
 * device or permission state, acts through helpers such as RekCallSpeaker, RekCallRingtone or the
 * settings screens, and resolves or rejects the PluginCall it was given. The microphone request is
 * a two-step flow, with Capacitor calling back microphoneAnswered once the user has responded. The
 * static usesTelecom rule is also used by RekCallScreen, so both sides agree on whether calls go
 * through Telecom.
 */
package com.garvora.chat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "RekCalls",
        permissions = @Permission(alias = RekCallsPlugin.MICROPHONE,
                strings = Manifest.permission.RECORD_AUDIO))
/** Native bridge for calls: microphone permission, device capabilities,
 *  speaker, ringtone and settings pages. */
public final class RekCallsPlugin extends Plugin {

    static final String MICROPHONE = "microphone";

    /** Requests the microphone permission unless it is already granted. */
    @PluginMethod
    public void requestMicrophone(PluginCall call) {
        // Already granted means no prompt; both paths end in answerMicrophone, which reads the
        // permission afresh.
        if (getPermissionState(MICROPHONE) == PermissionState.GRANTED) {
            answerMicrophone(call);
            return;
        }
        // Capacitor finds the callback by this method name, so renaming microphoneAnswered breaks
        // the answer.
        requestPermissionForAlias(MICROPHONE, call, "microphoneAnswered");
    }

    @PermissionCallback
    private void microphoneAnswered(PluginCall call) {
        answerMicrophone(call);
    }

    private void answerMicrophone(PluginCall call) {
        JSObject ret = new JSObject();
        // A denial still resolves, with granted false, rather than rejecting the call.
        ret.put("granted", hasMicrophone());
        call.resolve(ret);
    }

    /** Reports what the device offers for calls. */
    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject ret = new JSObject();
        boolean telecom = telecom();
        ret.put("telecom", telecom);
        // Without Telecom, incoming calls fall back to a full-screen intent.
        ret.put("fallback", telecom ? "" : "full-screen-intent");
        ret.put("microphone", hasMicrophone());
        ret.put("lockScreenWindow", canShowOverLockScreen());
        // Locale.ROOT keeps the lowercasing independent of the device language.
        ret.put("autostart", RekAutostart.current(getContext()).name().toLowerCase(Locale.ROOT));
        ret.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    /** Turns the loudspeaker on or off and answers with the actual state. */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // getBoolean can yield null; comparing with Boolean.TRUE turns that into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // inCall is always true here, so RekSpeakerRoute decides only from headset presence and
        // the request.
        RekCallSpeaker.apply(getContext(), true, on);
        JSObject ret = new JSObject();
        // The reply is what the system reports afterwards, which can differ from the request, for
        // example when the built-in speaker is not offered as a communication device on Android
        // 12+.
        ret.put("on", RekCallSpeaker.isSpeakerNow(getContext()));
        call.resolve(ret);
    }

    /** Stores the incoming call ringtone from base64 data; empty data removes it. */
    @PluginMethod
    public void setRingtone(PluginCall call) {
        String base64 = call.getString("data", "");
        File out = RekCallRingtone.file(getContext());
        try {
            // Missing or empty data removes the stored file; a file that does not exist counts as
            // success.
            if (base64 == null || base64.isEmpty()) {
                if (out.exists() && !out.delete()) {
                    call.reject("мелодию не убрать: " + out);
                    return;
                }
                call.resolve();
                return;
            }
            // Malformed base64 throws IllegalArgumentException, caught below; FileOutputStream
            // replaces any earlier file.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            call.resolve();
        } catch (IOException | IllegalArgumentException e) {
            call.reject("мелодия не легла на устройство: " + e);
        }
    }

    /** Opens the requested settings page, trying each known route in turn. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        String which = call.getString("which", "app");
        // Routes are tried in order and the first page that starts resolves the call.
        for (Intent intent : routesTo(which)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
                call.resolve();
                return;
            } catch (ActivityNotFoundException
                     | SecurityException ignored) {
                // This page is missing or not allowed here; try the next route.
            }
        }
        // Reached only when every route failed, the app details page included.
        call.reject("этой настройки на площадке нет: " + which);
    }

    /** Candidate settings pages, most specific first; the app details page comes last. */
    private List<Intent> routesTo(String which) {
        List<Intent> routes = new ArrayList<>();
        String packageName = getContext().getPackageName();
        // Any other value, such as the default "app", gives a single route: the app details page;
        // "autostart" gives five.
        if ("overlay".equals(which)) {
            routes.add(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName)));
        }
        if ("autostart".equals(which)) {
            routes.add(new Intent().setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            routes.add(new Intent().setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            routes.add(new Intent().setClassName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            routes.add(new Intent().setClassName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        }
        routes.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
        return routes;
    }

    /**
     * Overlay permission is what capabilities reports as lockScreenWindow.
     */
    private boolean canShowOverLockScreen() {
        return Settings.canDrawOverlays(getContext());
    }

    /** Whether the microphone permission is granted. */
    private boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether calls go through the system's Telecom service. */
    private boolean telecom() {
        return usesTelecom(Build.VERSION.SDK_INT, RekConnectionService.available(getContext()));
    }

    /**
     * Both conditions must hold: SDK 25 with the service available gives false, SDK 26 with it
     * gives true.
     */
    static boolean usesTelecom(int sdkInt, boolean serviceAvailable) {
        return sdkInt >= Build.VERSION_CODES.O && serviceAvailable;
    }

}
