package br.com.velredor.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import br.com.velredor.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cache for downloaded images.
 * The first request for an image queues its download and returns null; the listener is called when the
 * download finishes. Later requests return the cached image immediately.
 */
public class FsDevImageCache {
    String pathCache;       // CACHE PATH
    File cacheDir;          // FULL CACHE PATH
    HashMap<String, FsDevImageCacheProperty> listDownload = new HashMap<>();

    /**
     * How long the cached files are kept, in milliseconds
     * Changed with setExpireDate
     */
    long expireMillis = DateUtils.DAY_IN_MILLIS*4;
    FsDevImageCacheListener listener;   // Listener from callbacks
    boolean inProcess = false;          // Validate if has a process running
    Context context;

    /**
     * Instances cache of images
     * @param _pathCache    Path of the cache ex: /image/cache
     */
    public FsDevImageCache(String _pathCache, Context _context) {
        // Files live under the app's private cache directory; pathCache is a path relative to it.
        cacheDir = _context.getCacheDir().getAbsoluteFile();
        pathCache = _pathCache + File.separator;
        context = _context;
        String mount = "";
        // Each level of the path is created in turn, e.g. "image/cache" makes "image" and then
        // "image/cache"; levels that already exist are left as they are.
        String[] parentPath = _pathCache.split("/");
        for (String path : parentPath) {
            mount += path;
            new File(cacheDir, mount).mkdirs();
            mount += "/";
        }
    }

    /**
     * Get image cache from server
     * @param imageCacheProperty    properties of the image to show
     * @return  Bitmap image
     */
    public Bitmap get(FsDevImageCacheProperty imageCacheProperty, View _view){
        imageCacheProperty.setView(_view);
        return get(imageCacheProperty);
    }

    /**
     * Get image cache from server
     * @param imageCacheProperty    properties of the image to show
     * @return  Bitmap image
     */
    public Bitmap get(FsDevImageCacheProperty imageCacheProperty, int _requestCode){
        imageCacheProperty.setRequestCode(_requestCode);
        return get(imageCacheProperty);
    }

    /**
     * Get image cache from server
     * @param imageCacheProperty    properties of the image to show
     * @return  Bitmap image
     */
    public Bitmap get(FsDevImageCacheProperty imageCacheProperty, int _requestCode, View _view){
        imageCacheProperty.setRequestCode(_requestCode);
        imageCacheProperty.setView(_view);
        return get(imageCacheProperty);
    }

    /**
     * Get image cache from server
     * @param imageCacheProperty    properties of the image to show
     * @return  Bitmap image
     */
    public Bitmap get(FsDevImageCacheProperty imageCacheProperty ) {
        Bitmap result = null;                                   // Result the image return
        // A null URL returns null without queuing anything.
        if(imageCacheProperty.getUrl() != null) {               // Validate if request url is null
            // The result of Utils.md5 on the URL is both the cache file name and the queue key, so
            // one URL has one file and one queue entry.
            String fileCache = Utils.md5(imageCacheProperty.getUrl());   // Get only file name
            File imgFile = new File(cacheDir, pathCache + fileCache); // Instance file
            if (imgFile.exists()) {                                      // Validate if file exists, if exists return the image
                result = BitmapFactory.decodeFile(imgFile.toString());   // Decode file
                /**
                 * Update for immediately refresh cache table
                 */
                // A file that does not decode gives null.
                if(result != null && imageCacheProperty.isResize() && result.getWidth() > imageCacheProperty.getWidth()){
                    result = Utils.createThumbnail(result, imageCacheProperty.getWidth());
                }

            } else {
                /**
                 * File not exists on cache, put request on queue
                 */
                if (listDownload.get(fileCache) == null)
                    listDownload.put(fileCache, imageCacheProperty);
                /**
                 *  Validate if has a process running
                 */
                if (!inProcess)
                    mngDownload();
            }
        }
        // Null when the image was queued; the listener receives it later.
        return result;
    }

    /**
     * Set listener
     */
    public void setOnLoadImage(FsDevImageCacheListener _listener){
        listener = _listener;
    }

    /**
     * Callbacks for finished downloads
     */
    public interface FsDevImageCacheListener {
        void onLoadImage(String url, Bitmap bitmap, int requestCode);
        void onLoadImage(FsDevImageCacheProperty imageCacheProperty, Bitmap bitmap);
    }

    /**
     * Add days for expire cache files
     */
    public void setExpireDate(int _daysExpire){
        // For example, 4 days gives 4 * 86,400,000 = 345,600,000 ms.
        this.expireMillis = DateUtils.DAY_IN_MILLIS*_daysExpire;
    }


    /**
     * Deletes only plain files in the cache folder whose last change is older than expireMillis;
     * subfolders are kept.
     */
    private void clearCache(){
        long timeNow = System.currentTimeMillis();
        File[] fList = new File(cacheDir, pathCache).listFiles();
        if(fList != null){
            for (File file : fList) {
                if (file.isFile() && file.lastModified()+expireMillis < timeNow){
                    file.delete();
                }
            }
        }
    }

    /**
     * Manage queue list for download
     */
    private void mngDownload(){
        // HashMap keeps no order, so the "first" key is whichever the iterator yields, not the
        // oldest request.
        final Iterator<String> it = listDownload.keySet().iterator();   // Instance key list
        String k;
        if(it.hasNext()) {
            k = it.next();                 // Get first key from queue
            download(k);
        }
    }

    /**
     * Doing the download process
     * @param key   cache file name of the queued image
     */
    private void download(final String key){
        // Set before the task starts so that get() does not start a second chain.
        inProcess = true;                   // Define comes a process
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... file) {
                // Runs off the main thread, so it gets the URL as its argument and leaves the
                // queue to the main thread.
                return Utils.getImageURL(file[0]);        // The url for a key value on list
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // Runs on the main thread, so the listener may update views.
                FsDevImageCacheProperty imageCacheProperty = listDownload.get(key);
                if(result != null){
                    /**
                     *  Update for immediately refresh cache table
                     */
                    if(imageCacheProperty.isResize() && result.getWidth() > imageCacheProperty.getWidth()){
                        result = Utils.createThumbnail(result, imageCacheProperty.getWidth());
                    }

                    if(imageCacheProperty.getRound() > 0)
                        result =  Utils.getRoundedCornerBitmap(result, imageCacheProperty.getRound());
                }

                if(listener != null) {
                    // Both callbacks fire even when the download failed and result is null, so
                    // listeners must accept a null bitmap.
                    listener.onLoadImage(listDownload.get(key).getUrl(), result, listDownload.get(key).getRequestCode()); // return to biding
                    listener.onLoadImage(listDownload.get(key), result);
                }

                // Removed only after the callbacks, which read the property through this key.
                listDownload.remove(key);           // Remove for queue

                /**
                 * Save on cache
                 */
                if(result != null) {
                    File file = new File(cacheDir, pathCache + key);
                    boolean saved = false;
                    try {
                        // A failed write deletes the file; it is then missing, and the next get()
                        // queues the URL again.
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            saved = result.compress(Bitmap.CompressFormat.PNG, 30, out);
                            out.flush();        // Save image on cache directory
                        } finally {
                            out.close();
                        }
                    } catch (Exception ignore) {
                        saved = false;
                    }
                    if(!saved)
                        file.delete();
                }

                // While entries remain, inProcess stays true and the next download starts, here on
                // the main thread like every other use of the queue.
                if(listDownload.size() > 0) {
                    mngDownload();                  // Call next download queue
                }else{
                    // inProcess is reset only here, so the next get() starts a new chain.
                    inProcess = false;
                    clearCache();                           // The cache is only cleared once the queue is empty

                }
            }
        }.execute(listDownload.get(key).getUrl());
    }

}
