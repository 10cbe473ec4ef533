package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One decoder of the table, with the codes older table versions used for it.
 */
public class DecoderType
{
    public int code;
    public String name;
    public String description;
    /** Empty, not null, for a type without a version-matching block. */
    public List<DecoderVersionMatching> listVersionMatching = new ArrayList<DecoderVersionMatching>();
}
