package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * The player's bookmark list, in the order added. It holds at most MAX_LIST_BOOKMARK entries and
 * no two with the same start time.
 */
public class BookmarkSimpleList
{
    private final ArrayList<BookmarkData> list = new ArrayList<BookmarkData>();

    /**
     * @return false, and nothing added, when the list is full or already holds this start time
     */
    public boolean add(BookmarkData data)
    {
        if (list.size() >= BaseInterface.MAX_LIST_BOOKMARK)
            return false;

        for (BookmarkData item : list)
        {
            if (item.startTime != null && item.startTime.equals(data.startTime))
                return false;
        }
        return list.add(data);
    }

    public void remove(BookmarkData data)
    {
        list.remove(data);
    }

    public void clear()
    {
        list.clear();
    }

    public BookmarkData get(int position)
    {
        return list.get(position);
    }

    public int size()
    {
        return list.size();
    }

    /**
     * The backing list itself, so an adapter built on it sees later changes.
     */
    public ArrayList<BookmarkData> getArrayList()
    {
        return list;
    }
}
