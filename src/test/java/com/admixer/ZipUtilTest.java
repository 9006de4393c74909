/*
 * Writes a zip holding a text script and a 3×2 PNG to a temporary folder, then checks that ZipUtil
 * reads the entries back as a string, a raw stream or a decoded Bitmap. A missing entry name
 * yields null from all three readers.
 */
package com.admixer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entries() throws Exception {
        File f = tmp.newFile("a.zip");
        // 200 repeats of an 11-character line give a 2,200-character script, so the round trip
        // covers more than one short line.
        String js = "var x = 1;\n".repeat(200);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("a.js"));
            z.write(js.getBytes());
            z.putNextEntry(new ZipEntry("b.png"));
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, z);
        }
        try (ZipFile z = new ZipFile(f)) {
            assertEquals(js, ZipUtil.extractScriptFile(z, "a.js"));
            // The stream starts at the entry's first byte, the 'v' of "var".
            assertEquals('v', ZipUtil.extractInputStream(z, "a.js").read());
            Bitmap b = ZipUtil.extractBitmap(z, "b.png");
            assertEquals(3, b.getWidth());
            assertEquals(2, b.getHeight());
            assertNull(ZipUtil.extractInputStream(z, "c"));
            assertNull(ZipUtil.extractBitmap(z, "c"));
            assertNull(ZipUtil.extractScriptFile(z, "c"));
        }
        // The Context overload returns an empty string, not null, when the named script is absent.
        assertEquals("", ZipUtil.extractScriptFile(RuntimeEnvironment.getApplication(), "c.js"));
    }
}
