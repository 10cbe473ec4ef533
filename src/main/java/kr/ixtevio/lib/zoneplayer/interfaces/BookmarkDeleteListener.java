package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * Delete button of a bookmark list row.
 */
public interface BookmarkDeleteListener
{
    void onDeleteBookmark(int btDeleteId, BookmarkData data, int position);
}
