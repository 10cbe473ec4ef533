package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * Selection of a bookmark list row.
 */
public interface BookmarkSelectListener
{
    void onSelectedBookmark(int position, BookmarkData data);
}
