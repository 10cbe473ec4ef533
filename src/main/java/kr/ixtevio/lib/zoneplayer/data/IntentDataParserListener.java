package kr.ixtevio.lib.zoneplayer.data;

/**
 * Failures reported by IntentDataParser.
 */
public interface IntentDataParserListener
{
    /** @param errorCode one of the IntentDataDefine error codes */
    void onParseFail(int errorCode);

    /** A failure with a message from the server. */
    void onParseMessage(int errorCode, String message);
}
