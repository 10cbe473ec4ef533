package kr.ixtevio.lib.zoneplayer.data;

/**
 * One entry of a play request's index list. No field is read yet.
 */
public class IndexData
{
}
