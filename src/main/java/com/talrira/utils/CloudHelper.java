package com.talrira.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.games.basegameutils.GameHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Syncs the game's data through Play Games saved games: each device saves its data under its own
 * id (and its optional data under the id with ".optional"), and loading hands the engine the data
 * of this account's devices.
 */
public class CloudHelper {

    private static final String TAG = "CloudHelper";

    private static final String OPTIONAL_SUFFIX = ".optional";

    private final long mSyncWindowMillis;
    private final int mMaxDevices;
    private final List<String> mWhitelist;
    private final UUID mUUID;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AtomicInteger mRunning = new AtomicInteger();

    /**
     * whitelist: device ids, separated by commas, whose data is always loaded; may be null.
     */
    public CloudHelper(Context context, int syncWindowSeconds, int maxDevices, String whitelist) {
        mSyncWindowMillis = syncWindowSeconds * 1000L;
        mMaxDevices = maxDevices;
        mWhitelist = whitelist == null ? Collections.<String>emptyList() : Arrays.asList(whitelist.split(","));

        SharedPreferences prefs = context.getSharedPreferences("cloud_helper", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        mUUID = UUID.fromString(uuid);
    }

    /**
     * This install's id, kept across runs.
     */
    public UUID getUUID() {
        return mUUID;
    }

    public boolean isSynchronizing() {
        return mRunning.get() > 0;
    }

    public static void onSignInCompleted(boolean success) {
        nativeOnSignInCompleted(success);
    }

    /**
     * Hands the engine the data of the devices seen within the sync window, the most recent first
     * and at most maxDevices of them, and of the whitelisted devices whenever they were seen.
     */
    public void loadDevicesData(final GameHelper gameHelper) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleApiClient client = gameHelper.getApiClient();
                    final Map<String, Long> saved = Games.Snapshots.load(client);
                    long now = System.currentTimeMillis();

                    List<String> devices = new ArrayList<>();
                    List<String> recentDevices = new ArrayList<>();
                    for (String name : saved.keySet()) {
                        if (mWhitelist.contains(name)) {
                            devices.add(name);
                        } else if (!name.endsWith(OPTIONAL_SUFFIX) && now - saved.get(name) <= mSyncWindowMillis) {
                            recentDevices.add(name);
                        }
                    }
                    Collections.sort(recentDevices, new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return Long.compare(saved.get(b), saved.get(a));
                        }
                    });
                    devices.addAll(recentDevices.subList(0, Math.min(mMaxDevices, recentDevices.size())));

                    for (String device : devices) {
                        Log.d(TAG, "Loaded the data of device " + device);
                        nativeOnDeviceDataLoaded(device, Games.Snapshots.read(client, device), Games.Snapshots.read(client, device + OPTIONAL_SUFFIX));
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Loading the devices' data failed: " + e);
                }
            }
        });
    }

    /**
     * Saves this device's data, and its optional data when there is some.
     */
    public void updateHcrDataImmediate(final GameHelper gameHelper, final byte[] data, final byte[] optionalData) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    Games.Snapshots.write(gameHelper.getApiClient(), mUUID.toString(), data);
                    if (optionalData != null) {
                        Games.Snapshots.write(gameHelper.getApiClient(), mUUID + OPTIONAL_SUFFIX, optionalData);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Saving this device's data failed: " + e);
                }
            }
        });
    }

    private void run(final Runnable work) {
        mRunning.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    mRunning.decrementAndGet();
                }
            }
        });
    }

    private static native void nativeOnSignInCompleted(boolean success);

    private static native void nativeOnDeviceDataLoaded(String deviceId, byte[] data, byte[] optionalData);
}
