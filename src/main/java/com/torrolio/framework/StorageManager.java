/*
 * Holds the install folder path and can empty that folder while keeping it; each new instance
 * replaces the one in the static field.
 */
package com.torrolio.framework;

import java.io.File;

public class StorageManager
{
    public static StorageManager instance;

    // Constructors.
    public StorageManager(String installLocation)
    {
        _installLocation = installLocation;
        instance = this;
    }

    /**
     * Delete every file and folder under the install location; the location itself stays.
     */
    public void deleteInstalledFiles()
    {
        deleteContents(new File(_installLocation));
    }

    private void deleteContents(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Children are deleted first because File.delete cannot remove a directory that still
            // has entries.
            deleteContents(f);
            f.delete();
        }
    }

    private String  _installLocation;
}
