package kr.ixtevio.lib.zoneplayer.util;

/**
 * Body of an answer received by HttpUtil.
 */
public class SimpleHttpResponse {
    private final byte[] httpResponseBody;

    public SimpleHttpResponse(byte[] httpResponseBody) {
        this.httpResponseBody = httpResponseBody;
    }

    public byte[] getHttpResponseBody() {
        return httpResponseBody;
    }
}
