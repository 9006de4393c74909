/*
 * Holds the schema migrations Room applies when opening an older database.
 */
package music.player.lesaiktysamtysa.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migrations {
    private Migrations() {
    }

    /**
     * Version 12 gives each playlist a thumbnail; the rows of version 11 stay.
     */
    public static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(@NonNull final SupportSQLiteDatabase database) {
            // Rows that already exist get NULL in the new nullable column.
            database.execSQL("ALTER TABLE playlists ADD COLUMN thumbnail_url TEXT");
        }
    };
}
