/*
 * Drives Unzip end to end under Robolectric and checks the result its callback reports. Each test
 * gets a fresh activity and install folder, a registered StorageManager and fake free space. It
 * builds zips with writeZip and, for the remote cases, a descriptor served from a local HttpServer
 * by serve. extract starts Unzip, idles the main looper until the progress dialog closes and one
 * result has arrived, and returns that result as text. read then checks the files written under
 * the location.
 */
package com.torrolio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torrolio.framework.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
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
    private HttpServer _server;
    /**
     * Copy-on-write, so the callback can add while the test thread reads size and entries.
     */
    private final List<String> _results = new CopyOnWriteArrayList<>();

    /**
     * Records each result as "state fileSize errorMsgID", the form every test compares against.
     */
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
        // The trailing slash matters because paths are built by concatenation, as in _location +
        // "top.txt".
        _location = _tmp.newFolder("install").getPath() + "/";
        new StorageManager(_location);
        // 1000 blocks total, free and available are ample for the tiny test zips;
        // failsWhenStorageIsTooSmall overrides this with zero free blocks.
        ShadowStatFs.registerStats(_location, 1000, 1000, 1000);
    }

    @After
    public void tearDown()
    {
        // Only tests that called serve have a server to stop.
        if (_server != null)
            _server.stop(0);
    }

    /** Serves the files of a folder on 127.0.0.1, as the game's assets server does; returns its URL. */
    String serve(final File folder) throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            // The request path is resolved inside the served folder; a missing file makes
            // readAllBytes throw before any response headers are sent.
            byte[] body = Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    /** Writes a zip of name/content pairs and returns its path. */
    static String writeZip(File zip, String... nameContent) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Names sit at even indexes and contents at the following odd ones; an odd-length
            // array throws at i + 1.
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
        // Both conditions are needed, since the result can arrive while the dialog is still up;
        // the loop gives up after 10 seconds.
        while ((_results.isEmpty() || ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // These asserts catch the timeout case, a dialog left open, or a callback fired more than
        // once.
        assertFalse("dialog dismissed", ShadowDialog.getLatestDialog().isShowing());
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

        // 8 is the summed content length, 3 bytes for "top" plus 5 for "inner"; the text after the
        // size is not checked.
        assertTrue(extract(zip).startsWith("UNZIP_SUCCESS 8 "));
        assertEquals("top", read("top.txt"));
        assertEquals("inner", read("sub/inner.txt"));
        // The removed "old" folder shows the previous install was cleared, and game.zip remains in
        // the location as a zero-length file.
        assertFalse(new File(_location + "old").exists());
        assertEquals(0, new File(_location + "game.zip").length());
        assertTrue(new File(_location + "game.zip").isFile());
    }

    @Test
    public void failsWhenStorageIsTooSmall() throws Exception
    {
        // Zero free and available blocks make the space check fail before anything is written.
        ShadowStatFs.registerStats(_location, 1000, 0, 0);
        String zip = writeZip(_tmp.newFile("game.zip"), "top.txt", "top");

        // The reported 3 is the length of "top", the zip's only content.
        assertEquals("UNZIP_FAILED 3 assets_extraction_error_message_size", extract(zip));
        assertFalse(new File(_location + "top.txt").exists());
    }

    @Test
    public void failsOnEntryOutsideLocation() throws Exception
    {
        // The entry name climbs out of the install folder; the 4 in the expected result is the
        // length of its content.
        String zip = writeZip(_tmp.newFile("game.zip"), "../outside.txt", "evil");

        assertEquals("UNZIP_FAILED 4 assets_extraction_error_message", extract(zip));
        assertFalse(new File(_location + "../outside.txt").exists());
    }

    @Test(expected = IOException.class)
    public void missingLocalZipThrows() throws Exception
    {
        // A missing local zip throws out of Extract itself instead of reaching the callback.
        new Unzip(_tmp.getRoot() + "/none.zip", _location, "Installing", "Please wait", _caller).Extract(_activity);
    }

    @Test
    public void copyStreamCopiesAllBytes() throws Exception
    {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 10000 bytes through a 100-byte buffer take 100 reads, and the repeating i mod 256
        // pattern exposes any dropped or reordered chunk.
        Unzip.copyStream(new ByteArrayInputStream(data), out, new byte[100], 100);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void extractsZipNamedByRemoteDescriptor() throws Exception
    {
        File served = _tmp.newFolder("served");
        String url = serve(served);
        writeZip(new File(served, "game.zip"), "top.txt", "top", "sub/inner.txt", "inner");
        // The descriptor names the zip by URL and gives uncompressedSize 8, which matches the size
        // the result reports.
        Files.write(new File(served, "game.json").toPath(),
                ("{\"assetsUrl\": \"" + url + "game.zip\", \"uncompressedSize\": 8, \"NumberOfEntries\": 2}").getBytes("UTF-8"));

        assertTrue(extract(url + "game.json").startsWith("UNZIP_SUCCESS 8 "));
        assertEquals("top", read("top.txt"));
        assertEquals("inner", read("sub/inner.txt"));
        // The descriptor itself is also saved into the install location.
        assertTrue(new File(_location + "game.json").isFile());
    }

    @Test
    public void descriptorWithoutAssetsUrlFails() throws Exception
    {
        File served = _tmp.newFolder("served");
        Files.write(new File(served, "game.json").toPath(), "{\"uncompressedSize\": 8, \"NumberOfEntries\": 2}".getBytes("UTF-8"));

        // Without assetsUrl the download fails and the expected size is 0.
        assertEquals("UNZIP_FAILED 0 assets_download_error_message", extract(serve(served) + "game.json"));
    }

    @Test
    public void unansweredDescriptorUrlFails() throws Exception
    {
        int port;
        // Binding and then closing a socket yields a port that is most likely unused, so the
        // request gets no answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("UNZIP_FAILED 0 assets_download_error_message", extract("http://127.0.0.1:" + port + "/game.json"));
    }
}
