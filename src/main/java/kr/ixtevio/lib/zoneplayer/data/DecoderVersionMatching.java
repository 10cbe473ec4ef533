package kr.ixtevio.lib.zoneplayer.data;

/**
 * The code a decoder had in an older table version.
 */
public class DecoderVersionMatching
{
    public int version;
    public int code;
}
