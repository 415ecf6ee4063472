package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' achievements and saved games (the service is not rebuilt here): both
 * are kept on this device, achievements in SharedPreferences and each saved game in a file.
 */
public final class Games {

    private static final String TAG = "PlayGames";

    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final SnapshotsApi Snapshots = new SnapshotsApi();

    public static final class AchievementsApi {

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public void unlock(GoogleApiClient client, String id) {
            Log.d(TAG, "unlock " + id);
            client.getContext().getSharedPreferences("play_games_achievements", Context.MODE_PRIVATE).edit().putBoolean(id, true).commit();
        }

        public void setSteps(GoogleApiClient client, String id, int steps) {
            Log.d(TAG, "setSteps " + id + " " + steps);
            client.getContext().getSharedPreferences("play_games_achievements", Context.MODE_PRIVATE).edit().putInt(id + ".steps", steps).commit();
        }
    }

    public static final class SnapshotsApi {

        private static File directory(GoogleApiClient client) {
            File directory = new File(client.getContext().getFilesDir(), "play_games_snapshots");
            directory.mkdirs();
            return directory;
        }

        /**
         * The player's saved games: each name with its last-modified time in milliseconds.
         */
        public Map<String, Long> load(GoogleApiClient client) {
            Map<String, Long> snapshots = new HashMap<>();
            for (File file : directory(client).listFiles()) {
                snapshots.put(file.getName(), file.lastModified());
            }
            return snapshots;
        }

        /**
         * The saved game's contents, or null when there is none of that name.
         */
        public byte[] read(GoogleApiClient client, String name) throws IOException {
            File file = new File(directory(client), name);
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        }

        public void write(GoogleApiClient client, String name, byte[] data) throws IOException {
            Log.d(TAG, "write " + name + " " + data.length + " bytes");
            FileOutputStream out = new FileOutputStream(new File(directory(client), name));
            out.write(data);
            out.close();
        }
    }
}
