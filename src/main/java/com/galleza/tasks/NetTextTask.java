/*
 * Fetches requestUrl as text and yields null when httpRequestGet reports failure.
 */
package com.galleza.tasks;

public class NetTextTask extends BaseNetworkTask<StringBuilder> {

    //region inner vars
    protected String requestUrl;
    //endregion

    @Override
    public StringBuilder call() {
        StringBuilder result = new StringBuilder();
        return httpRequestGet(result, requestUrl) ? result : null;
    }
}
