/*
 * Downloads requestUrl into file on a background thread and returns the file whether or not the
 * download succeeded.
 */
package com.galleza.tasks;

import java.io.File;

public class NetFileTask extends BaseNetworkTask<File> {

    //region inner vars
    protected String requestUrl;
    protected File file;
    //endregion

    //region construction

    public NetFileTask(String url, File target) {
        this.requestUrl = url;
        this.file = target;
    }

    //endregion

    @Override
    public File call() {
        // The boolean result is discarded; callers check getResponseCode() or the file length.
        httpRequestGet(file, requestUrl);
        return file;
    }
}
