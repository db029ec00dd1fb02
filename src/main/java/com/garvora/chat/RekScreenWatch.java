/*
 * Turns screen on/off, power-cable, power-saver and default-network metering events into
 * device.awake commands on the socket, each carrying all four facts. start registers a broadcast
 * receiver and a network callback and seeds the charging and power-saver state; stop undoes both
 * and drops the wake locks. Two partial wake locks are kept: charger is held with no timeout while
 * plugged in, and hold bridges the time after the screen goes off until the reply says how long to
 * stay awake. The cached flags are volatile because callbacks write them while other callers read
 * them.
 */
package com.garvora.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Следит за экраном, зарядкой, режимом экономии энергии и лимитностью сети и
 * сообщает об этом командой device.awake. При погасшем экране держит процессор
 * столько, сколько попросит ответ.
 */
final class RekScreenWatch {
    private static final String TAG = "RekScreenWatch";

    /** Удержание процессора до ответа на сообщение о погасшем экране. */
    static final long BRIDGE_MS = 60_000L;
    /** Потолок удержания, о котором может попросить ответ. */
    static final long MAX_HOLD_MS = 300_000L;

    private final Context context;
    private final RekMirrorSocket socket;
    private final PowerManager.WakeLock hold;
    private final PowerManager.WakeLock charger;

    private BroadcastReceiver receiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile boolean powerSave;
    /**
     * Stays false until the network callback reports an unmetered default network.
     */
    private volatile boolean unmetered;
    private volatile boolean charging;

    RekScreenWatch(Context context, RekMirrorSocket socket) {
        this.context = context;
        this.socket = socket;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        hold = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rek:serve-before-sleep");
        // Not reference counted, so each acquire(timeout) replaces the previous timeout and one
        // release drops it however many times it was acquired.
        hold.setReferenceCounted(false);
        // На зарядке процессор держится до отключения питания.
        charger = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rek:charging");
        charger.setReferenceCounted(false);
    }

    void start() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    tell(true);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    tell(false);
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    setCharging(true);
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    setCharging(false);
                } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean saver = pm != null && pm.isPowerSaveMode();
                    // Only a change in the mode is logged and reported.
                    if (saver != powerSave) {
                        powerSave = saver;
                        Log.i(TAG, "экономия энергии: " + (saver ? "включена" : "выключена"));
                        tellPower();
                    }
                }
            }
        };
        IntentFilter actions = new IntentFilter();
        actions.addAction(Intent.ACTION_SCREEN_ON);
        actions.addAction(Intent.ACTION_SCREEN_OFF);
        actions.addAction(Intent.ACTION_POWER_CONNECTED);
        actions.addAction(Intent.ACTION_POWER_DISCONNECTED);
        actions.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        context.registerReceiver(receiver, actions);

        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Seeded without a report of its own; the setCharging call below sends facts that include
        // it.
        powerSave = power != null && power.isPowerSaveMode();

        // Состояние зарядки на момент старта: кабель мог быть подключён раньше.
        Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last
        // intent; EXTRA_PLUGGED is 0 on battery and nonzero for any plug type, and a null intent
        // counts as unplugged.
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        setCharging(plugged != 0);

        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                boolean notMetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                if (notMetered != unmetered) {
                    unmetered = notMetered;
                    tellPower();
                }
            }

            @Override
            public void onLost(Network network) {
                // Losing the default network is reported as metered, but only if it was unmetered
                // before.
                if (unmetered) {
                    unmetered = false;
                    tellPower();
                }
            }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * The isHeld checks keep repeated calls from stacking acquires or releasing a lock that is not
     * held; the facts are sent on every call, even when the state did not change.
     */
    private void setCharging(boolean charging) {
        this.charging = charging;
        if (charging) {
            if (!charger.isHeld()) {
                Log.i(TAG, "на зарядке: держим процессор до отключения питания");
                charger.acquire();
            }
        } else if (charger.isHeld()) {
            charger.release();
        }
        tellPower();
    }

    /** Снимает подписки и отпускает удержания процессора. */
    void stop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the fields are nulled so a second stop skips them.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignore) {
            }
            receiver = null;
        }
        if (networkCallback != null) {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignore) {
            }
            networkCallback = null;
        }
        if (hold.isHeld()) hold.release();
        if (charger.isHeld()) charger.release();
    }

    /** Канал поднялся: сообщаем текущее состояние экрана. */
    void onChannelReady() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on, so the peer gets the right on flag once
        // the channel is up.
        tell(power.isInteractive());
    }

    private void tell(boolean on) {
        JSONObject facts = facts(on);
        if (facts == null) return;
        if (on) {
            // Экран включился - держать процессор больше незачем.
            if (hold.isHeld()) hold.release();
            socket.command("device.awake", facts, null);
            return;
        }
        // The timed hold is taken before sending so the CPU stays awake until the reply arrives;
        // if none comes it lapses after BRIDGE_MS.
        hold.acquire(BRIDGE_MS);
        int cid = socket.command("device.awake", facts, (ok, data, error) -> {
            // A failed reply or a missing holdMs gives 0; an asked 600000 ms is capped to 300000,
            // and the new acquire replaces the bridge timeout.
            long holdMs = ok ? holdFor(data.optLong("holdMs", 0)) : 0;
            if (holdMs > 0) {
                Log.i(TAG, "экран погас: держим процессор " + holdMs + " мс — раздаём свежее");
                hold.acquire(holdMs);
            } else if (hold.isHeld()) {
                // Ответа нет или удерживать не просят - отпускаем процессор.
                hold.release();
            }
        });
        // A negative id from command releases the bridge hold at once instead of waiting out
        // BRIDGE_MS.
        if (cid < 0 && hold.isHeld()) hold.release();
    }

    /** Ноль - не держать; сверху ограничено MAX_HOLD_MS. */
    static long holdFor(long askedMs) {
        // Examples: -5 or 0 give 0, 120000 stays 120000, and 900000 becomes MAX_HOLD_MS.
        if (askedMs <= 0) return 0;
        return Math.min(askedMs, MAX_HOLD_MS);
    }

    /**
     * Screen on: tell(true) sends the facts and drops the bridge hold. Screen off: the facts go
     * without a new hold or reply handler, so a hold already running is left as is.
     */
    private void tellPower() {
        // При включённом экране факты уходят штатным путём экрана.
        if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            tell(true);
            return;
        }
        JSONObject facts = facts(false);
        if (facts != null) socket.command("device.awake", facts, null);
    }

    private JSONObject facts(boolean screenOn) {
        return factsOf(screenOn, charging, unmetered, powerSave);
    }

    /**
     * A JSONException yields null, and every caller then sends nothing.
     */
    static JSONObject factsOf(boolean on, boolean charging, boolean unmetered, boolean powerSave) {
        try {
            return new JSONObject()
                    .put("on", on)
                    .put("charging", charging)
                    .put("unmetered", unmetered)
                    .put("powerSave", powerSave);
        } catch (JSONException e) {
            return null;
        }
    }
}
