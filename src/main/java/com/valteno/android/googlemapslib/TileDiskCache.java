/*
 * Keeps tile image bytes as files in the app's cache directory, each named from the tile's zoom,
 * x, y, layers and time, and records every saved name in the shared savedKeys map. loadTile reads
 * a file only when its name is in that map, so files written before the map held their names are
 * never read. The first loadTile call creates a RepeatingTask around cleanupRunnable, which
 * deletes old iMap files and drops their names. Every access to savedKeys is synchronized on the
 * map itself.
 */
package com.valteno.android.googlemapslib;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An image manager class used to store, load and discard the tiles
 * used to build overlay layers within a GoogleMap object.  
 *
 */
class TileDiskCache {
	
	 /**
	  * Maps a file name to a marker; only whether the key is present is checked, and the value
	  * "true" is never read.
	  */
	 static Map<String, String> savedKeys = new HashMap<String, String>();

    /**
     * With the default timeoutMillis of 60000 this is 300000 ms, passed as both timing arguments
     * of the RepeatingTask.
     */
    static final int cacheLifetime = 5 * MapUtils.timeoutMillis; // milliseconds
    private static RepeatingTask cleanupTask;

    private static Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            long unMod;
            boolean isimap;
            File toDelete;
            // Files last modified more than 3 × 60000 = 180000 ms ago, with the default timeout,
            // are removed; names not starting with iMap are left alone.
            long lifespan = 3*MapUtils.timeoutMillis;

            File[] files;
            Context context = MapLayerManager.getInstance().getContext();
            files = context.getCacheDir().listFiles();

            long now = System.currentTimeMillis();

            for(int i = 0; i < files.length; i++) {
                unMod = files[i].lastModified();
                isimap = files[i].getName().startsWith("iMap");

                if(isimap && (now - unMod > lifespan)) {

                	files[i].delete();
                	toDelete = files[i];
                    // Dropping the name stops loadTile from trying to open a file that was just
                    // deleted.
                    synchronized(savedKeys) {
                    	savedKeys.remove(toDelete.getName());
                    }
                }
            }
        }
    };

    public static boolean saveTile(TileKey key, byte[] tileData) {

    	boolean result = false;

    	// Must match the name built in loadTile exactly; Locale.US keeps the numbers as ASCII
    	// digits whatever the device locale.
    	String filename = String.format(Locale.US, "iMap%d-%d-%d-%s-%s.png", key.getZoom(), key.getTileX(), key.getTileY(), key.getLayers(), key.getTime());
        
    	synchronized(savedKeys) {
        	savedKeys.put(filename, "true");
        }
        
        File cacheDir = MapLayerManager.getInstance().getContext().getCacheDir();
        
        File file = new File(cacheDir, filename);

        try {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(tileData);
            stream.close();
            result = true;
        } catch(FileNotFoundException e) {
            result = false;
        } catch(IOException e) {
            result = false;
        }
        
        return result;
    }

    public static byte[] loadTile(TileKey key) {

    	byte[] data = null;
    	
    	String filename;
    	
    	RandomAccessFile raf = null;

    	if(cleanupTask == null) {
    		cleanupTask = new RepeatingTask(cleanupRunnable, cacheLifetime, cacheLifetime);
    	}

        filename = String.format(Locale.US, "iMap%d-%d-%d-%s-%s.png", key.getZoom(), key.getTileX(), key.getTileY(), key.getLayers(), key.getTime());

        String saved;
        
        synchronized(savedKeys) {
        	saved = savedKeys.get(filename);
        }
        
        if(saved != null) {
        	try {

                File cacheDir = MapLayerManager.getInstance().getContext().getCacheDir();
                File file = new File(cacheDir, filename);
                raf = new RandomAccessFile(file, "r");

                // Reads the whole file; any open or read error leaves data null, so the method
                // returns null just as for a tile that was never saved.
                data = new byte[(int)raf.length()];
                raf.readFully(data);

            } catch(FileNotFoundException e) {
            } catch(IOException e) {
            } finally {
                if(raf != null) try {
                	raf.close();
                } catch(IOException e) {}
            }	
        }
        
        return data;
    }
}
