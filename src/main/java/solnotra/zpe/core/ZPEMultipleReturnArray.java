/*
 * Keeps the values of a multi-value return in order and presents them as a list by copying them
 * into a new ZPEList.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values of a return statement with several values.
 */
public class ZPEMultipleReturnArray implements ZPEType, Iterable<ZPEType> {

    public List<ZPEType> elements = new ArrayList<>();

    public ZPEType toList() {
        ZPEList list = new ZPEList();
        list.addAll(elements);
        return list;
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return elements.iterator();
    }

    @Override
    public String toString() {
        // Delegates to the list form, so printing matches a list holding the same values.
        return toList().toString();
    }
}
