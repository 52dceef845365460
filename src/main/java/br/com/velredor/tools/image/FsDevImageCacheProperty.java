/*
 * Carries the options of one image request for FsDevImageCache: the URL whose md5 names the cache
 * file, an optional shrink to a width, a corner radius, and a request code and view returned
 * through the listener.
 */
package br.com.velredor.tools.image;

import android.view.View;

public class FsDevImageCacheProperty {
    private String url;
    private boolean resize = false;
    /**
     * Used only when resize is true, and only images wider than this are shrunk; the default 100
     * applies if setWidth is never called.
     */
    private int width = 100;
    /**
     * Zero or less keeps corners square, since the cache rounds only when this is above zero.
     */
    private int round = 0;
    private int requestCode;
    private View view;

    public FsDevImageCacheProperty(){

    }

    public FsDevImageCacheProperty(String _url){
        url = _url;
    }

    public String getUrl() {
        return url;
    }

    public FsDevImageCacheProperty setUrl(String _url) {
        this.url = _url;
        return this;
    }
    public boolean isResize() {
        return resize;
    }

    public FsDevImageCacheProperty setResize(boolean resize) {
        this.resize = resize;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public FsDevImageCacheProperty setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getRound() {
        return round;
    }

    public FsDevImageCacheProperty setRound(int round) {
        this.round = round;
        return this;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public FsDevImageCacheProperty setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
