/*
 * Keeps a list of Material items with unique itemIds in a growable array. It also holds a cursor
 * and a scroll position for a paged list view. add skips ids already present. remove decrements a
 * stacked item's count before dropping the entry. handleInput moves the cursor one step or one
 * page and keeps scroll so the cursor stays within pageSize rows of it.
 */
package unnamed;

public final class Stage
{
    public Material[] items;
    public int        count;
    public int        cursor;
    public int        scroll;
    public int        pageSize;

    public Stage()
    {
        items = new Material[10];
    }

    public final boolean add(int itemId)
    {
        return add(new Material(itemId));
    }

    public final boolean add(Material item)
    {
        if (item == null)
        {
            return false;
        }
        // An id already present returns true and leaves the list and that item's count unchanged.
        if (findById(item.itemId) != null)
        {
            return true;
        }
        ensureCapacity(count + 1);
        items[count++] = item;
        return true;
    }

    public final boolean remove(Material item)
    {
        if (item == null)
        {
            return false;
        }
        for (int i = 0; i < count; ++i)
        {
            if (items[i].itemId == item.itemId)
            {
                removeAt(i);
                // Pulls the cursor back when it falls past the end; it only fires when the entry
                // was actually removed and count shrank.
                if (cursor >= count && cursor > 0)
                {
                    --cursor;
                    if (cursor < scroll)
                    {
                        --scroll;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void removeAt(int index)
    {
        // A count above 1 counts as a stack, so removal takes one from it and keeps the entry.
        if (items[index] != null && items[index].count > 1)
        {
            --items[index].count;
            return;
        }
        int moved = count - 1 - index;
        System.arraycopy(items, index + 1, items, index, moved);
        items[--count] = null;
    }

    public final boolean isEmpty()
    {
        if (count == 0)
        {
            return true;
        }
        return false;
    }

    public final Material findById(int itemId)
    {
        for (int i = 0; i < count; ++i)
        {
            if (itemId == items[i].itemId)
            {
                return items[i];
            }
        }
        return null;
    }

    /**
     * The result shares the same Material objects. A type listed twice in types still adds an item
     * only once, because add skips known ids.
     */
    public final Stage filterByKind(int[] types)
    {
        Stage result = new Stage();
        for (int i = 0; i < count; ++i)
        {
            for (int j = 0; j < types.length; ++j)
            {
                if (types[j] == items[i].type)
                {
                    result.add(items[i]);
                }
            }
        }
        return result;
    }

    /**
     * There is no bounds check, so callers must keep the cursor below count.
     */
    public final Material current()
    {
        return items[cursor];
    }

    public final void clear()
    {
        for (int i = 0; i < count; ++i)
        {
            items[i] = null;
        }
        count = 0;
        cursor = 0;
        scroll = 0;
    }

    public final void setPage(int scroll, int pageSize)
    {
        setCursorAndScroll(scroll);
        this.pageSize = pageSize;
    }

    private void setCursorAndScroll(int value)
    {
        cursor = value;
        scroll = value;
    }

    public final boolean handleInput()
    {
        // A single step back from index 0 wraps to the last item and scrolls so it ends the page.
        // With 12 items and pageSize 5, cursor becomes 11 and scroll becomes 7.
        if (GameCanvas.isKeyPressed(260))
        {
            if (cursor > 0)
            {
                --cursor;
                if (cursor < scroll)
                {
                    --scroll;
                }
            }
            else
            {
                cursor = count - 1;
                if (count > pageSize)
                {
                    scroll = count - pageSize;
                }
            }
            // Only the single-step moves set listTextScroll; the page moves leave it alone.
            GameCanvas.listTextScroll = 80;
            return true;
        }
        if (GameCanvas.isKeyPressed(2056))
        {
            if (cursor < count - 1)
            {
                ++cursor;
                if (cursor > scroll + pageSize - 1)
                {
                    ++scroll;
                }
            }
            else
            {
                cursor = 0;
                scroll = 0;
            }
            GameCanvas.listTextScroll = 80;
            return true;
        }
        // A page back applies only when the cursor is at pageSize or more. With pageSize 5, cursor
        // 7 and scroll 5, the cursor becomes 2 and scroll becomes 0.
        if (GameCanvas.isKeyPressed(524288))
        {
            if (cursor > pageSize - 1)
            {
                cursor -= pageSize;
                if (cursor < 0)
                {
                    cursor = 0;
                }
                if (cursor < scroll)
                {
                    scroll -= pageSize;
                    if (scroll < 0)
                    {
                        scroll = 0;
                    }
                }
            }
            return true;
        }
        // A page forward applies only when a full page fits after the cursor. With 12 items,
        // pageSize 5 and cursor 3, the cursor becomes 8 and scroll goes from 0 to 5.
        if (GameCanvas.isKeyPressed(1048576))
        {
            if (cursor <= count - 1 - pageSize)
            {
                cursor += pageSize;
                if (cursor > scroll + pageSize - 1)
                {
                    scroll += pageSize;
                }
            }
            return true;
        }
        return false;
    }

    private void ensureCapacity(int capacity)
    {
        int length = items.length;
        if (capacity > length)
        {
            Material[] old = items;
            int newLength;
            // The array doubles, or grows to the exact need if doubling falls short. From 10
            // slots, adding an 11th grows it to 20.
            if ((newLength = length * 2) < capacity)
            {
                newLength = capacity;
            }
            items = new Material[newLength];
            System.arraycopy(old, 0, items, 0, count);
        }
    }
}
