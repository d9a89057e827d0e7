package com.valteno.android.googlemapslib;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Download tile data and deliver it back via the registered listener
 */
class TileDownloader {

    private TileCallback listener;

    /**
     * One shared downloader per process, created lazily under the class lock so concurrent first
     * calls get the same object.
     */
    private static TileDownloader instance = null;

    private boolean headersEnabled = true;

    private LinkedBlockingQueue<Runnable> taskQueue = null;

    private ThreadPoolExecutor executor = null;

    private OkHttpClient httpClient;

    public static synchronized TileDownloader getInstance() {
        if (instance == null) {
            instance = new TileDownloader();
        }
        return instance;
    }

    /**
     * Setup
     */
    private TileDownloader() {
        taskQueue = new LinkedBlockingQueue<Runnable>();
        // Three fixed threads on an unbounded queue, so execute never rejects and extra tiles wait
        // in taskQueue until a thread frees up.
        executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, taskQueue);
        httpClient = MapUtils.withReadTimeout(MapLayerManager.getInstance().getHttpClient(), 10000);
    }

    public void setListener(TileCallback listener) {
        this.listener = listener;
    }

    /**
     * Tasks are added to executor for each tile requested. This list will also purge any tasks that
     * aren't in this list.
     * @param tiles tiles to check
     */
    public void requestTiles(ArrayList<TileKey> tiles, String layerName, String styleName) {
        if (tiles == null || tiles.size() == 0) {
            return;
        }

        // Clear all tasks that aren't in our list
        dropStaleTasks(tiles);

        // Execute a task for each tile
        for (TileKey tk : tiles) {
            TileTask task = new TileTask(tk);
            // Skips tiles already waiting in the queue; this relies on TileTask.equals comparing
            // tiles, and a task already running is not in the queue so it can be submitted again.
            if (!taskQueue.contains(task)) {
                executor.execute(task);
            }
        }
    }

    /**
     * Remove tasks that aren't in tile list
     * @param tiles tiles to keep
     */
    private void dropStaleTasks(ArrayList<TileKey> tiles) {
        // Only queued tasks are dropped; tasks already running still finish and report. The queue
        // iterator is weakly consistent, so removing while iterating does not throw.
        for (Runnable runnable : taskQueue) {
            // Every entry in taskQueue is a TileTask, because only requestTiles submits to this
            // executor.
            TileTask task = (TileTask)runnable;
            if (!tiles.contains(task.getTile())) {
                taskQueue.remove(task);
            }
        }
    }

    /**
     * Loads one tile, trying the disk cache first and the network second, then reports the result
     * even when it is null.
     */
    class TileTask implements Runnable {

        TileKey tile;

        public TileTask(TileKey tile) {
            this.tile = tile;
        }

        TileKey getTile() {
            return tile;
        }

        @Override
        public void run() {
            // Try to load tile from disk
            byte[] data = TileDiskCache.loadTile(tile);

            // If not on disk, fetch from network
            if (data == null) {
                String url = tile.getUrl();
                Request.Builder reqBldr = new Request.Builder().url(url);
                // With headers disabled, the request is built through noCache so it does not use
                // cached responses.
                if (!headersEnabled) {
                    reqBldr = MapUtils.noCache(reqBldr);
                }

                data = MapUtils.fetchBytes(httpClient, reqBldr.build());

                // Save tile to disk
                if (data != null) {
                    TileDiskCache.saveTile(tile, data);
                }
            }

            // listener may change between tasks; the callback runs on a pool thread and receives
            // null data when both disk and network fail.
            if (listener != null) {
                listener.onTileLoaded(tile, data);
            }
        }

        /**
         * Equality is by tile only, which is what lets requestTiles and dropStaleTasks match
         * tasks. hashCode is not overridden, so these tasks are unsuitable as hash keys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TileTask)) return false;

            TileTask tileTask = (TileTask) o;

            if (!tile.equals(tileTask.tile)) return false;

            return true;
        }
    }
}
