/*
 * Reads download metadata from JSON. parseDataSet takes a manifest and picks out the file entries
 * of the data sets matching an app version code. readFileStatus reads the sidecar JSON kept next
 * to a downloaded file, together with that file's current size on disk. The holder classes carry
 * these values in package-private fields.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import jp.co.talrovo.dialog.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMeta {

    public static class MetaEntry {
        String inFileName = null;
        String fileName = null;
        long fileSize = 0;
        String md5 = null;
    }

    public static class LocalFileStatus {
        long originalSize = 0;
        long currentSize = 0;
        String md5 = null;
        boolean completed = false;
    }

    public static class FileRecord {
        String inPath = null;
        String name = null;
        long size = 0;
        long downloadedSize = 0;
        String md5 = null;
        String outputPath = null;
    }



    /**
     * Expects an object whose data_set array holds objects with version_code and a data array;
     * entries from every matching set are keyed by file_name, so a repeated name keeps the last
     * one. No match gives an empty map, and a missing key throws JSONException.
     */
    public static HashMap<String,MetaEntry> parseDataSet(String text,int versionCode) throws JSONException {
        HashMap<String,MetaEntry> map = new HashMap<String,MetaEntry>();

        JSONObject json = new JSONObject(text);
        JSONArray dataSets = json.getJSONArray("data_set");
        for (int i=0; i<dataSets.length(); i++) {
            json = dataSets.getJSONObject(i);
            if (json.getInt("version_code") == versionCode) {
                JSONArray dataList = json.getJSONArray("data");

                for (int j=0; j<dataList.length(); j++) {
                    json = dataList.getJSONObject(j);

                    MetaEntry entry = new MetaEntry();

                    entry.inFileName = json.getString("in_file_name");
                    entry.fileName = json.getString("file_name");
                    entry.fileSize = json.getLong("file_size");
                    entry.md5 = json.getString("md5");

                    map.put(entry.fileName,entry);
                }
            }
        }

        return map;
    }

    public static String metaSuffix = "valib_meta";

    /**
     * The sidecar path is storageDir/fileName.valib_meta, so dir and a.bin give
     * dir/a.bin.valib_meta. A missing or empty sidecar returns a status with zero sizes, null md5
     * and completed false.
     */
    public static LocalFileStatus readFileStatus(String fileName,String storageDir) throws IOException, JSONException {
        String metaPath = storageDir + "/" + fileName + "." + metaSuffix;
        LocalFileStatus status = new LocalFileStatus();
        try {
            if (AppUtils.fileExists(metaPath)) {
                String text = AppUtils.readFile(metaPath);
                if (!text.equals("") ) {
                    JSONObject json = new JSONObject(text);

                    File targetFile = new File(storageDir + "/" + fileName);
                    FileInputStream fi = new FileInputStream(targetFile);
                    // available() on a file stream gives its remaining bytes, here the size
                    // already on disk; a missing data file throws FileNotFoundException, which
                    // leaves the sidecar in place.
                    long downloadedSize = fi.available();
                    fi.close();

                    status.originalSize = json.getLong("original_size");
                    status.md5 = json.getString("md5");
                    status.completed = json.getBoolean("completed");
                    status.currentSize = downloadedSize;
                }
            }
        } catch (JSONException e) {
            // A sidecar that doesn't parse is deleted so that the next read returns the default
            // status, and the error still goes to the caller.
            AppUtils.deleteFile(metaPath);
            throw e;
        }
        return status;
    }
}
