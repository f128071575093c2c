/*
 * Mutable numeric value stored as a single double, whichever constructor is used, so longs beyond
 * 2^53 lose precision. The increment, decrement, setValue and negate methods change that double in
 * place, and copyOfMe returns an independent copy. equals, hashCode and compareTo all work from
 * the stored double.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A number. All arithmetic is done in double precision; whole numbers print without a decimal
 * point. It is mutable: increment, decrement and setValue change it in place.
 */
public class ZPENumber implements ZPECoreType, Comparable<ZPENumber>, Serializable {

    private static final long serialVersionUID = 1L;

    private double value;

    public ZPENumber(Number value) {
        this.value = value.doubleValue();
    }

    public ZPENumber(int value) {
        this.value = value;
    }

    public ZPENumber(long value) {
        this.value = value;
    }

    public ZPENumber(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    public int intValue() {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values beyond the int
        // range clamp to Integer.MAX_VALUE or MIN_VALUE, and NaN gives 0.
        return (int) value;
    }

    public long longValue() {
        return (long) value;
    }

    public Number currentValue() {
        // The double is autoboxed, so callers always receive a Double, even when the number was
        // built from an int or long.
        return value;
    }

    public void increment(double amount) {
        value += amount;
    }

    public void increment(ZPENumber amount) {
        value += amount.value;
    }

    public void decrement(double amount) {
        value -= amount;
    }

    public void decrement(ZPENumber amount) {
        value -= amount.value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Flips the sign in place.
     *
     * @return this number
     */
    public ZPEType negate() {
        value = -value;
        return this;
    }

    @Override
    public int compareTo(ZPENumber other) {
        return Double.compare(value, other.value);
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPENumber(value);
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so NaN never equals itself and 0.0 equals -0.0.
        return o instanceof ZPENumber && ((ZPENumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        // Whole values below 1e15 in magnitude print as longs, so 3.0 prints "3". Larger or
        // fractional values go through Double.toString, so 1e15 prints "1.0E15", 2.5 prints "2.5"
        // and NaN prints "NaN".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
