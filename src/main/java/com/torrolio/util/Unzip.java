/*
 * Extracts a zip of assets into a target directory on a background task while a horizontal
 * progress dialog is shown, then reports success, failure or cancellation through the IUnzip
 * callback. Extract picks the source: a path ending in ".zip" is opened locally to count entries
 * and sum their sizes, and anything else is fetched as JSON naming the zip URL, its size and its
 * entry count. Either way UnzipTask then receives the resolved zip, checks free space, clears
 * installed files, streams each entry to disk after a path check, and writes a marker file.
 * Extract and the task share _zipFile, _uncompressedSize and _numberOfFiles, which Extract must
 * set before the task starts.
 */
package com.torrolio.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.torrolio.framework.StorageManager;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Unzip
{
    public enum AssetExtractState {
        UNZIP_SUCCESS,
        UNZIP_FAILED,
        UNZIP_CANCELLED
    };

    public interface IUnzip {
        AssetManager getAssetManager();
        /**
         * fileSize is the summed uncompressed size, or 0 when the JSON request fails; errorMsgID
         * is a key string chosen by the caller of this method.
         */
        void AssetsExtracted(AssetExtractState state, long fileSize, String errorMsgID);
    }

    // Constructors.
    public Unzip(String zipFile, String location, String sTitle, String sMessage, IUnzip unzip)
    {
        // _location is later joined to entry names by plain string concatenation, so it needs a
        // trailing separator: "/data/x/" + "a/b.png" gives "/data/x/a/b.png", but "/data/x" would
        // give "/data/xa/b.png".
        _assetsFile = zipFile;
        _location    = location;
        // One buffer is reused by every copyStream call made through this instance.
        _buffer = new byte[BUFFER_SIZE];
        _message = sMessage;
        _title = sTitle;
        _interface = unzip;
    }

    /**
     * Unzip the assets into the location. Will overwrite existing files.
     * A local zip file is extracted directly; otherwise the assets file is fetched
     * as a JSON descriptor pointing to the zip to download.
     *
     * @param context Context used to show the progress dialog.
     * @throws IOException
     */
    public void Extract(Context context) throws IOException {
        setupProgressDialog(context);
        // The mode depends only on the suffix, so any _assetsFile ending in ".zip" is opened with
        // ZipFile as a local path.
        boolean bLocalUnzip = _assetsFile.endsWith(".zip"); // local file ?
        if (bLocalUnzip) {
            // Besides the count, NumberOfEntries refills _uncompressedSize, which the task
            // compares against free space.
            _numberOfFiles = NumberOfEntries();
            _zipFile = _assetsFile;

            // The maximum is the entry count because the task publishes one step per entry,
            // directories included.
            mProgressDialog.setMax(_numberOfFiles);
            new UnzipTask().execute(_zipFile, _location);
        }
        else {
            AsyncHttpGet get = new AsyncHttpGet(_assetsFile);
            AsyncHttpClient.getDefaultInstance().executeJSONObject(get, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                    // On a request error no task is started, so the dialog has to be dismissed
                    // here and failure reported with size 0.
                    if (e != null) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                        _interface.AssetsExtracted(AssetExtractState.UNZIP_FAILED, 0, "assets_download_error_message");
                        return;
                    } else {
                        try {
                            // The descriptor must hold assetsUrl, uncompressedSize and
                            // NumberOfEntries; a missing key or wrong type throws JSONException,
                            // handled below like a download error.
                            _zipFile = result.getString("assetsUrl");
                            _uncompressedSize = result.getInt("uncompressedSize");
                            _numberOfFiles = result.getInt("NumberOfEntries");
                            mProgressDialog.setMax(_numberOfFiles);
                            new UnzipTask().execute(_zipFile, _location);
                        }
                        catch (JSONException je) {
                            Log.e(LOG_TAG, "JSON error in: " + result);
                            mProgressDialog.dismiss();
                            _interface.AssetsExtracted(AssetExtractState.UNZIP_FAILED, 0, "assets_download_error_message");
                            return;
                        }
                    }
                }
            });
        }
    }

    private int NumberOfEntries() throws IOException
    {
        int nbEntries = 0;
        ZipFile zipFile = new ZipFile(_assetsFile);

        if (zipFile != null)
        {
            _uncompressedSize = 0;
            nbEntries = zipFile.size();
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry ze = e.nextElement();
                // ZipEntry.getSize returns -1 for an unknown size, which lowers the total, and the
                // int += long assignment wraps if the sum exceeds Integer.MAX_VALUE.
                _uncompressedSize += ze.getSize();
            }
            zipFile.close();
        }
        return nbEntries;
    }

    /**
     * Reads up to bufSize bytes at a time until read returns -1; on a ZipInputStream that is the
     * end of the current entry, so one call copies one entry. Neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufSize)
            throws IOException {
        int count;

        try {
            while ((count = is.read(buffer, 0, bufSize)) != -1)
                os.write(buffer, 0, count);
        } catch (IOException e) {
            throw e;
        }
    }

    private void setupProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle(_title);
        mProgressDialog.setMessage(_message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        // Not cancelable by the user, so only the dismiss calls in the JSON callback and task
        // callbacks close it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private class UnzipTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes gives
         * 4,096,000.
         */
        private long getAvailableStorage(String locationPath) {
            StatFs statFs = new StatFs(locationPath);
            long blockSize;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
            } else {
                blockSize = statFs.getBlockSize();
            }
            long availableBlocks = statFs.getAvailableBlocks();
            return availableBlocks * blockSize;
        }

        /**
         * bResult turns false only when extract stops on cancellation; sErrorText is passed to the
         * callback whatever the result.
         */
        private Boolean bResult = true;
        private String sErrorText = "assets_extraction_error_message";

        protected Boolean doInBackground(String... params) {
            // Equal sizes count as not enough room. The StatFs path exists because onPreExecute
            // has already created _location.
            if (_uncompressedSize >= getAvailableStorage(_location))
            {
                sErrorText = "assets_extraction_error_message_size";
                return false;
            }
            else
            {
                try {
                    // extract wraps IOExceptions in RuntimeException, and any exception here
                    // becomes false with the default error key.
                    extract();
                } catch (Exception e) { return false; }
                return bResult;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground: previously installed files are removed first, then the
            // target directory is made so later steps can rely on it.
            StorageManager.instance.deleteInstalledFiles();
            dirChecker("");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            _interface.AssetsExtracted((result) ? AssetExtractState.UNZIP_SUCCESS : AssetExtractState.UNZIP_FAILED , _uncompressedSize, sErrorText);
        }

        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
            // When cancelled, this replaces onPostExecute, so the dialog is dismissed and the
            // callback fired here.
            _interface.AssetsExtracted(AssetExtractState.UNZIP_CANCELLED, _uncompressedSize, "assets_extraction_error_message");
        }

        private void extract() {

            InputStream in = null;
            ZipInputStream zin = null;
            OutputStream fout = null;
            String lastDirectory = "";
            String fileName = "";
            int counter = 0;
            File unzipDirectory = new File(_location);
            File outFile = null;
            boolean fileActive = false;
            boolean streamOpen = false;
            
            
            URLConnection ucon = null;
            // A "http" prefix, which also covers "https", streams the zip straight from the
            // connection without saving it. If opening fails, zin stays null, the first
            // getNextEntry throws, and doInBackground reports failure.
            if (_zipFile.startsWith("http")) {
            	try {
            		ucon = new URL(_zipFile).openConnection();
            		ucon.getContentLength();
					zin = new ZipInputStream(ucon.getInputStream());
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, "Invalid URL \"" + _zipFile + "\"");
				} catch (IOException e) {
					Log.e(LOG_TAG, "Connection error \"" + _zipFile + "\"");
				}
            } else {
				try {
	            	in = new FileInputStream(_zipFile);               	
	                zin = new ZipInputStream(in);
	            } catch (FileNotFoundException e) {
					Log.e(LOG_TAG, "Invalid assets file \"" + _zipFile + "\"");
	            } catch (IOException e) {
					Log.e(LOG_TAG, "Invalid assets file \"" + _zipFile + "\"");
				}
            }

            try {
                ZipEntry ze = null;
                do {
                	ze = zin.getNextEntry();
                	if (ze != null) {
	                    // Checked before anything is written: a name such as "../x" that resolves
	                    // outside _location aborts the whole extraction.
	                    if (!isInsideLocation(ze.getName())) {
	                    	throw new IOException("Entry outside of target directory: " + ze.getName());
	                    }
	                    if (ze.isDirectory()) {
	                    	dirChecker(ze.getName());
                		} else {
		                	fileName = _location + ze.getName();
		                    String nextDirectory = new File(ze.getName()).getParent();
		                    // lastDirectory skips repeated mkdirs for consecutive files in one
		                    // folder, and creates parents even when the zip has no directory
		                    // entries.
		                    if (nextDirectory != null && !lastDirectory.equals(nextDirectory)) {
		                        lastDirectory = nextDirectory;
		                        dirChecker(lastDirectory);
		                    }
		                    outFile = new File(fileName); 
		                    // These flags mark a partly written file, so the finally block deletes
		                    // it and closes its stream if the copy throws.
		                    fileActive = true;
		                    fout = new BufferedOutputStream(new FileOutputStream(outFile));
		                    streamOpen = true;
							copyStream(zin, fout, _buffer, BUFFER_SIZE);
	                        zin.closeEntry();
	                        fout.close();
	                        // The flags are cleared only after both the entry and the output
	                        // stream closed without error.
	                        streamOpen = false;
		                    fileActive = false;
	                	}
                /**
         		 * Update the progress bar
         		 */
	                	if (isCancelled()) {
		                    bResult = false;
		                    break;
	                	}
	                    // Counts every entry, directories too, matching the dialog maximum set
	                    // from the entry count.
	                    ++counter;
	                    publishProgress(counter);
                	}
                } while (ze != null);
                zin.close();
                // Nulled so the finally block does not close it a second time.
                zin = null;

                // Marker file named after the assets file
                fileName = _location + _assetsFile.substring(_assetsFile.lastIndexOf('/') + 1);
                outFile = new File(fileName);
                outFile.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to extract: " + fileName);
                Log.e(LOG_TAG, "Exception", e);
                e.printStackTrace();
                // extract has no throws clause, so the error is rethrown unchecked for
                // doInBackground to turn into false.
                throw new RuntimeException(e);
            } finally {
            	if (fileActive) {
	                try {
                        outFile.delete();
	                } catch (Exception e2) {}
            	}
            	if (streamOpen) {
		            try {
		                fout.close();
		            } catch (Exception e2) {}
            	}
            	if (zin != null) {
            		try {
            			zin.close();
            		} catch (Exception e2) {}
            	}
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {}
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links; comparing against base plus a separator keeps a
     * sibling like "/data/x2/f" from passing for base "/data/x".
     */
    private boolean isInsideLocation(String entryName) throws IOException {
        String base = new File(_location).getCanonicalPath();
        String target = new File(_location + entryName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void dirChecker(String dirLocation) {
        // An empty dirLocation targets _location itself; the mkdirs result is ignored.
        File f = new File(_location + dirLocation);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private static final int BUFFER_SIZE = 8192;
    private ProgressDialog mProgressDialog;
    /**
     * Kept as int, so it holds the wrapped value for archives over Integer.MAX_VALUE bytes.
     */
    private int     _uncompressedSize;
    private String  _assetsFile;
    private String  _location;
    private int     _numberOfFiles;
    private byte[]  _buffer;
    private String  _zipFile;
    private String  _message;
    private String  _title;
    private IUnzip  _interface;

    private static final String LOG_TAG = "Unzip";
}
