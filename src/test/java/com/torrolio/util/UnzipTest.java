package com.torrolio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import com.torrolio.framework.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private Activity _activity;
    private String   _location;
    private final List<String> _results = new CopyOnWriteArrayList<>();

    private final Unzip.IUnzip _caller = new Unzip.IUnzip() {
        public AssetManager getAssetManager() { return _activity.getAssets(); }
        public void AssetsExtracted(Unzip.AssetExtractState state, long fileSize, String errorMsgID) {
            _results.add(state + " " + fileSize + " " + errorMsgID);
        }
    };

    @Before
    public void setUp() throws IOException
    {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _location = _tmp.newFolder("install").getPath() + "/";
        new StorageManager(_location);
        ShadowStatFs.registerStats(_location, 1000, 1000, 1000);
    }

    /** Writes a zip of name/content pairs and returns its path. */
    static String writeZip(File zip, String... nameContent) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < nameContent.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameContent[i]));
                out.write(nameContent[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return zip.getPath();
    }

    /** Extracts and idles the main looper until the dialog is gone and the result has come; returns the one result. */
    String extract(String assets) throws Exception
    {
        new Unzip(assets, _location, "Installing", "Please wait", _caller).Extract(_activity);
        long end = System.currentTimeMillis() + 10000;
        while ((_results.isEmpty() || ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("one result: " + _results, 1, _results.size());
        return _results.get(0);
    }

    String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(_location + name).toPath()), "UTF-8");
    }

    @Test
    public void extractsLocalZipReplacingLastInstall() throws Exception
    {
        new File(_location + "old").mkdir();
        new File(_location + "old/stale.txt").createNewFile();
        String zip = writeZip(_tmp.newFile("game.zip"), "top.txt", "top", "sub/inner.txt", "inner");

        assertTrue(extract(zip).startsWith("UNZIP_SUCCESS 8 "));
        assertEquals("top", read("top.txt"));
        assertEquals("inner", read("sub/inner.txt"));
        assertFalse(new File(_location + "old").exists());
        assertEquals(0, new File(_location + "game.zip").length());
        assertTrue(new File(_location + "game.zip").isFile());
    }

    @Test
    public void failsWhenStorageIsTooSmall() throws Exception
    {
        ShadowStatFs.registerStats(_location, 1000, 0, 0);
        String zip = writeZip(_tmp.newFile("game.zip"), "top.txt", "top");

        assertEquals("UNZIP_FAILED 3 assets_extraction_error_message_size", extract(zip));
        assertFalse(new File(_location + "top.txt").exists());
    }

    @Test
    public void failsOnEntryOutsideLocation() throws Exception
    {
        String zip = writeZip(_tmp.newFile("game.zip"), "../outside.txt", "evil");

        assertEquals("UNZIP_FAILED 4 assets_extraction_error_message", extract(zip));
        assertFalse(new File(_location + "../outside.txt").exists());
    }

    @Test(expected = IOException.class)
    public void missingLocalZipThrows() throws Exception
    {
        new Unzip(_tmp.getRoot() + "/none.zip", _location, "Installing", "Please wait", _caller).Extract(_activity);
    }

    @Test
    public void copyStreamCopiesAllBytes() throws Exception
    {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Unzip.copyStream(new java.io.ByteArrayInputStream(data), out, new byte[100], 100);
        assertArrayEquals(data, out.toByteArray());
    }
}
