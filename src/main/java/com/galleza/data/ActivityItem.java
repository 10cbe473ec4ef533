/*
 * Holds a title, a link URL, an image URL and whether the link opens in an external viewer, all
 * set through setters. The image URL can also be read as a java.net.URL or as its last piece via
 * PathUtils.
 */
package com.galleza.data;

import com.galleza.utils.PathUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class ActivityItem {

    private String mImgUrl;
    private String mTitle;
    private String mUrl;

    private boolean mExternalViewer = false;

    public void setTitle(String title) { mTitle = title; }
    public String getTitle() { return mTitle; }
    public void setImgUrl(String url) { mImgUrl = url; }
    public String getImgUrl() { return mImgUrl; }
    /**
     * Parses on every call and throws MalformedURLException when the stored string is not a valid
     * URL.
     */
    public URL getImageURL() throws MalformedURLException { return new URL( mImgUrl); }
    public String getImageName() { return PathUtils.getLastBitFromUrl( mImgUrl); }
    public void setUrl(String url) { mUrl = url; }
    public String getUrl() { return mUrl; }
    public void setExternalViewer( boolean external) { mExternalViewer = external; }
    public boolean isExternalViewer() { return mExternalViewer; }
}
