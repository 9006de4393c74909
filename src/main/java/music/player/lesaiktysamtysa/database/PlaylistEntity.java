/*
 * Room entity for one playlist row: generated id, name and thumbnail URL.
 */
package music.player.lesaiktysamtysa.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "playlists")
public class PlaylistEntity {
    /**
     * An id of 0 on insert lets Room assign the next one.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uid")
    public long uid;

    @ColumnInfo(name = "name")
    public String name;

    // Added in version 12.
    @ColumnInfo(name = "thumbnail_url")
    public String thumbnailUrl;
}
