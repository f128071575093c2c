package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Set;

/**
 * A list of values, indexed from 0. Lists are shared by reference, not copied on assignment.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPEType {

    private static final long serialVersionUID = 1L;

    public ZPEType get(ZPENumber index) {
        return get(index.intValue());
    }

    /**
     * Sets the element at the index; the index one past the end appends.
     */
    public void set(ZPENumber index, ZPEType value) {
        if (index.intValue() == size()) {
            add(value);
        } else {
            set(index.intValue(), value);
        }
    }

    /**
     * Gets the elements from one index up to, but not including, another.
     *
     * @param from the first index
     * @param to   the index after the last one
     * @return a new list of the elements
     */
    public ZPEType getRange(int from, int to) {
        ZPEList output = new ZPEList();
        output.addAll(subList(from, to));
        return output;
    }

    public void removeAt(ZPENumber index) {
        remove(index.intValue());
    }

    /**
     * Adds each name as a string.
     *
     * @param names the names to add
     * @return true if the list changed
     */
    public boolean addAll(Set<String> names) {
        for (String name : names) {
            add(new ZPEString(name));
        }
        return !names.isEmpty();
    }
}
