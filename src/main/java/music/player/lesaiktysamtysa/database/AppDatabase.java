/*
 * Room database for the playlists table at schema version 12, without exporting the schema.
 */
package music.player.lesaiktysamtysa.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {PlaylistEntity.class}, version = 12, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
}
