/*
 * Gives one lazily created, process-wide Room AppDatabase stored in "newpipe.db". It is built with
 * the 11-to-12 migration, and for any other version change it falls back to recreating the
 * database.
 */
package music.player.lesaiktysamtysa;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;

import music.player.lesaiktysamtysa.database.AppDatabase;
import music.player.lesaiktysamtysa.database.Migrations;

public final class NewPipeDatabase {

    private NewPipeDatabase() {
    }

    private static volatile AppDatabase databaseInstance;

    /**
     * Uses the application context so the database does not hold onto the caller.
     * fallbackToDestructiveMigration makes Room drop and recreate the tables, losing their data,
     * when no migration covers a version change.
     */
    private static AppDatabase getDatabase(final Context context) {
        return Room.databaseBuilder(
                context.getApplicationContext(),
                AppDatabase.class,
                "newpipe.db"
        )
                .addMigrations(Migrations.MIGRATION_11_12)
                .fallbackToDestructiveMigration()
                .build();
    }

    @NonNull
    public static AppDatabase getInstance(@NonNull final Context context) {
        AppDatabase db = databaseInstance;
        if (db == null) {
            synchronized (NewPipeDatabase.class) {
                db = databaseInstance;
                if (db == null) {
                    db = databaseInstance = getDatabase(context);
                }
            }
        }

        return db;
    }
}
