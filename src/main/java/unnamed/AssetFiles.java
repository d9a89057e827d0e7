/*
 * Reads bundled asset files through the application singleton's AssetManager and turns them into a
 * plist dictionary or array (via PlistParser), a raw byte array, or text placed in a TextView.
 * Each method opens a stream in a try block and closes it in finally through closeQuietly.
 * IOException and OutOfMemoryError are caught, so a missing or oversized asset yields null, or
 * leaves the TextView untouched, instead of an exception. Only readAssetBytes prints the I/O
 * error.
 */
package unnamed;

import android.content.res.AssetManager;
import android.widget.TextView;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.xml.PlistParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;

public final class AssetFiles {
    public static LinkedHashMap<String, Object> readXmlMap(String pathToXml) {
        LinkedHashMap<String, Object> dict = null;
        InputStream dictInputStream = null;
        try {
            AssetManager assetManager = WDTBaseApplication.getInstance().getAssets();
            dictInputStream = assetManager.open(pathToXml);
            if (dictInputStream != null) {
                dict = new PlistParser(dictInputStream).getRootDict();
            }
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        } finally {
            closeQuietly(dictInputStream);
        }
        return dict;
    }

    public static List<Object> readXmlList(String pathToXml) {
        List<Object> list = null;
        InputStream listInputStream = null;
        try {
            AssetManager assetManager = WDTBaseApplication.getInstance().getAssets();
            listInputStream = assetManager.open(pathToXml);
            if (listInputStream != null) {
                list = new PlistParser(listInputStream).getRootArray();
            }
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        } finally {
            closeQuietly(listInputStream);
        }
        return list;
    }

    public static byte[] readAssetBytes(String assetPath) {
        InputStream in = null;

        byte[] fileBytes = null;
        try {
            in = WDTBaseApplication
                    .getInstance().getApplicationContext().getAssets()
                    .open(assetPath);
            fileBytes = new byte[in.available()];

            in.read(fileBytes);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            fileBytes = null;
        } finally {
            closeQuietly(in);
        }

        return fileBytes;
    }

    public static void setAssetText(String assetName, TextView textView) {
        BufferedReader textReader = null;
        try {
            AssetManager am = WDTBaseApplication.getInstance().getApplicationContext().getAssets();
            InputStream inputStream = am.open(assetName);
            textReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine strips \n, \r and \r\n terminators, so a single '\n' is appended after
            // every line, the last one included; asset text "a\r\nb" is shown as "a\nb\n".
            while ((line = textReader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            textView.setText(sb);
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        } finally {
            // Closing the BufferedReader also closes the wrapped asset stream. If open failed,
            // textReader is still null and closeQuietly skips it.
            closeQuietly(textReader);
        }
    }

    /**
     * Accepts null so every finally block can call it even when opening failed. It swallows close
     * errors so they never replace the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ioe) {
            }
        }
    }
}
