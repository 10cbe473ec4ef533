package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoder table read from R.xml.mode_decoder by IMGApplication.
 */
public class DecoderMode
{
    public int version;
    public int defaultValue;
    public List<DecoderType> listDecoderType = new ArrayList<DecoderType>();
}
