package music.player.lesaiktysamtysa;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import music.player.lesaiktysamtysa.database.AppDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewPipeDatabaseTest {
    final Context c = RuntimeEnvironment.getApplication();

    /** Opens newpipe.db over a hand-made file of the given version; returns the first playlist name. */
    String first(int version) throws Exception {
        Field f = NewPipeDatabase.class.getDeclaredField("databaseInstance");
        f.setAccessible(true);
        AppDatabase old = (AppDatabase) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        File file = c.getDatabasePath("newpipe.db");
        c.deleteDatabase("newpipe.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase s = SQLiteDatabase.openOrCreateDatabase(file, null);
        s.execSQL("CREATE TABLE playlists(uid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT)");
        s.execSQL("INSERT INTO playlists(name) VALUES (?)", new Object[] {"mix"});
        s.setVersion(version);
        s.close();
        AppDatabase db = NewPipeDatabase.getInstance(c);
        assertSame(db, NewPipeDatabase.getInstance(c));
        assertEquals("newpipe.db", db.getOpenHelper().getDatabaseName());
        return Executors.newSingleThreadExecutor().submit(() -> {
            SupportSQLiteDatabase w = db.getOpenHelper().getWritableDatabase();
            assertEquals(12, w.getVersion());
            try (Cursor q = w.query("SELECT name, thumbnail_url FROM playlists")) {
                return q.moveToFirst() ? q.getString(0) : null;
            }
        }).get();
    }

    @Test public void migratesFrom11AndRecreatesOlder() throws Exception {
        assertEquals("mix", first(11));
        assertNull(first(10));
    }
}
