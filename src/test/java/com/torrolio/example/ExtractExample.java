/*
 * Runs one asset install by hand under Robolectric. It creates the install folder, tells the
 * shadowed StatFs how much real free space the folder has, registers a StorageManager, and starts
 * Unzip with a callback that prints the result. It then pumps the main looper until that callback
 * has fired.
 */
package com.torrolio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import com.torrolio.framework.StorageManager;
import com.torrolio.util.Unzip;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: installs a game's assets as a game's Android code does, under Robolectric, which plays the device.
 *
 *     mvn -q test -Dtest=ExtractExample -Dassets=ZIP_PATH_OR_DESCRIPTOR_URL -Dlocation=INSTALL_FOLDER/
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractExample
{
    /**
     * Volatile so the polling loop sees the write from whichever thread runs the callback.
     */
    private volatile boolean _done;

    @Test
    public void extract() throws Exception
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String location = System.getProperty("location");

        // The device's free space for the location: Robolectric's StatFs reports none until told.
        File folder = new File(location);
        folder.mkdirs();
        // Usable bytes are turned into ShadowStatFs blocks and capped at Integer.MAX_VALUE because
        // registerStats takes int counts; one count serves as total, free and available.
        int blocks = (int) Math.min(folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
        ShadowStatFs.registerStats(location, blocks, blocks, blocks);

        new StorageManager(location);
        new Unzip(System.getProperty("assets"), location, "Installing", "Please wait", new Unzip.IUnzip() {
            public AssetManager getAssetManager() { return activity.getAssets(); }
            public void AssetsExtracted(Unzip.AssetExtractState state, long fileSize, String errorMsgID) {
                System.out.println(state + " " + fileSize + " " + errorMsgID);
                _done = true;
            }
        }).Extract(activity);

        // There is no timeout, so a callback that never comes keeps this loop running.
        while (!_done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
