package solnotra.generic;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A name and a value held together.
 *
 * @param <K> the type of the name
 * @param <V> the type of the value
 */
public class JBPair<K, V> implements ZPEType, Serializable {

    private static final long serialVersionUID = 1L;

    private final K name;
    private final V value;

    public JBPair(K name, V value) {
        this.name = name;
        this.value = value;
    }

    public K getName() {
        return name;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " => " + value;
    }
}
