package solnotra.zpe.core.types;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEReferenceMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The ZPEString class is a subclass of ZPEType and represents a string in ZPE.
 * It is implemented as a wrapper for Java's String class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ZPEString extends ZPEMemberType implements Iterable, Comparable, Serializable, ZPEIndexableElement {
  private static final long serialVersionUID = -3248684484655054377L;

  /**
   * The internal value that stores the raw string.
   */
  String value = "";

  // Dispatch table for reference method calls on strings, keyed by the method name used in
  // scripts. A name missing from this map is reported as disabled and yields UNDEFINED rather than
  // failing.
  private final static Map<String, ZPEStaticRefMethod> methods = new HashMap<>();

  static {
    methods.put("get", get_Command::MainMethod);
    methods.put("append", append_Command::MainMethod);
    methods.put("prepend", prepend_Command::MainMethod);
    methods.put("cut", cut_Command::MainMethod);
    methods.put("length", length_Command::MainMethod);
    methods.put("empty", empty_Command::MainMethod);
    methods.put("dump", dump_Command::MainMethod);
    methods.put("to_string", ZPEMemberType::toString_Command);
  }

  // Only node type 3 is handled; for any other node type returnValue is left untouched. The
  // instance itself is always returned, and the call's result is read from returnValue.
  @Override
  protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt, IncorrectDataTypeException, InternalException {
    // Node type 3 is a reference method call
    if (node.type == 3) {
      ZPEStaticRefMethod fn = methods.get(node.id);
      if (fn != null) {
        returnValue = fn.call(this, arguments);
      } else {
        ZPE.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
        returnValue = ZPE.UNDEFINED;
      }
    }

    return this;
  }

  /**
   * New ZPEString constructor for Character objects
   *
   * @param c The character to be converted into a ZPEString
   */
  public ZPEString(char c) {
    value = "" + c;
  }

  /**
   * New ZPEString constructor for String objects
   *
   * @param s The string to be converted into a ZPEString
   */
  public ZPEString(String s) {
    value = s;
  }

  /**
   * ZPEString constructor for another ZPEString. Allows for safe copying of objects and making new instances of the objects.
   *
   * @param s The ZPEString to copy
   */
  public ZPEString(ZPEString s) {
    value = s.value;
  }

  @Override
  public ZPEType copyOfMe() {
    return new ZPEString(this);
  }

  /**
   * Gets a Java hash of the translated string.
   *
   * @return The hash value of the string
   */
  @Override
  public int hashCode() {
    return value.hashCode();
  }

  /**
   * Get the length of the current string
   *
   * @return The string length
   */
  public int length() {
    return value.length();
  }

  /**
   * For a given index, get the character at that index
   *
   * @param index the index number to be started from
   * @return A Java character
   */
  public char charAt(int index) {
    // With the base-1 option on, index 1 maps to the first character, so index 0 becomes -1 and
    // String.charAt throws.
    if (ZPEInstance.getOptionBase1Property()) {
      index--;
    }
    return value.charAt(index);
  }

  // Same base-1 adjustment as the int overload. The number is truncated by intValue before the
  // shift.
  public char charAt(ZPENumber index) {
    int i = index.intValue();
    if (ZPEInstance.getOptionBase1Property()) {
      i--;
    }
    return value.charAt(i);
  }

  /**
   * Takes the starting index and the end index to produce a subsequence of the current value.
   *
   * @param start The first index to start at
   * @param end   The index to end at (exclusive)
   * @return The subsequence between the two indexes
   */
  public CharSequence subSequence(int start, int end) {
    // Indexes are always zero-based here, unlike charAt, which honours the base-1 option.
    return value.subSequence(start, end);
  }

  /**
   * Set the value of the current ZPEString
   *
   * @param s The new string value
   */
  public void set(String s) {
    value = s;
  }

  /**
   * Representation of the current string.
   *
   * @return A Java string equating to the overall object as a string
   */
  @Override
  public String toString() {
    return value;
  }

  static class get_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {

      // The argument is parsed before the "any" check, so "any" is first parsed and then its index
      // replaced. The index is zero-based and ignores the base-1 option.
      int index = HelperFunctions.stringToInteger(arguments[0].toString());
      if (arguments[0].toString().equalsIgnoreCase("any")) {
        // The random index lies in 0..length-1. An empty string gives index 0, which is out of
        // range like any other index into it.
        int maximum = ((ZPEString) owner).value.length() - 1;
        int minimum = 0;
        Random rand = new Random();
        index = rand.nextInt(Math.max((maximum - minimum) + 1, 1)) + minimum;
      }

      return new ZPEString("" + ((ZPEString) owner).value.charAt(index));
    }
  }

  // Mutates the owner in place and returns it, so calls can be chained on the same string.
  static class append_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      String append = arguments[0].toString();
      ((ZPEString) owner).value = ((ZPEString) owner).value + append;
      return owner;
    }
  }

  static class prepend_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      String prepend = arguments[0].toString();
      ((ZPEString) owner).value = prepend + ((ZPEString) owner).value;
      return owner;
    }
  }

  // Removes the range [index1, index2) from the owner and returns the removed text. For "hello"
  // with 1 and 3, the owner becomes "hlo" and "el" is returned. Indexes are zero-based and must
  // satisfy 0 <= index1 <= index2 <= length, or substring throws.
  static class cut_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      // Get the two indexes
      int index1 = HelperFunctions.stringToInteger(arguments[0].toString());
      int index2 = HelperFunctions.stringToInteger(arguments[1].toString());

      // Separate the string into the part before and the part after
      String nVal = ((ZPEString) owner).value.substring(0, index1) + ((ZPEString) owner).value.substring(index2);
      // nVal is built from the original value, so the owner is only reassigned after both
      // substrings succeed; a bad index leaves the owner unchanged.
      String output = ((ZPEString) owner).value.substring(index1, index2);
      ((ZPEString) owner).value = nVal;
      return new ZPEString(output);
    }
  }

  static class length_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      return new ZPENumber(((ZPEString) owner).value.length());
    }
  }

  static class empty_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      return new ZPEBoolean(((ZPEString) owner).value.isEmpty());
    }
  }

  static class dump_Command implements ZPEReferenceMethod {
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      ZPE.print(((ZPEString) owner).value);
      // Returns null rather than a ZPE value.
      return null;
    }
  }

  // Iterates over a snapshot of the string taken at creation, so later append or cut calls on the
  // owner do not affect an iteration already in progress.
  static class CharacterIterator implements Iterator<ZPEString> {
    private final String str;
    private int pos = 0;

    public CharacterIterator(String str) {
      this.str = str;
    }

    public boolean hasNext() {
      return pos < str.length();
    }

    public ZPEString next() {
      // Each character is returned as a new one-character ZPEString.
      return (new ZPEString(str.charAt(pos++)));
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Gets an iterator for looping through the characters in the string.
   *
   * @return A Java Iterator
   */
  @Override
  public Iterator iterator() {
    return new CharacterIterator(value);

  }

  /**
   * Gets a duplicated version of the current object.
   *
   * @return a new ZPEString representing the same string as the current value
   */
  @Override
  public ZPEString copy() {
    return new ZPEString(value);
  }

  /**
   * Compares this object with the specified ZPEString for order.  Returns a
   * negative integer, zero, or a positive integer as this object is
   * less than, equal to, or greater than the specified ZPEString.
   *
   * @param str TThe ZPEString to be compared.
   * @return a negative integer, zero, or a positive integer as this object
   * is less than, equal to, or greater than the specified ZPEString.
   */
  public int compareNumerically(ZPEString str) {
    // Shorter strings order first regardless of content, so "9" is before "10", which matches
    // numeric order for unsigned digit strings with no leading zeros.
    if (value.length() < str.length()) {
      return -1;
    }
    if (value.length() > str.length()) {
      return 1;
    }

    // Lengths are equal at this point, so this is just the shared length; the characters are then
    // compared from the left.
    int len = Math.max(value.length(), str.length());
    for (int i = 0; i < len; i++) {
      if (value.charAt(i) < str.value.charAt(i)) {
        return -1;
      }
      if (value.charAt(i) > str.value.charAt(i)) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Compares the string form of the specified object with this string.
   *
   * @param o the object to be compared.
   * @return a negative integer, zero, or a positive integer as the specified
   * object is less than, equal to, or greater than this object.
   */
  @Override
  public int compareTo(Object o) {
    // The argument is the receiver here, so the sign is the reverse of the usual convention:
    // "a".compareTo("b") on ZPEStrings gives a positive value.
    return (o.toString().compareTo(value));
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   *
   * @param o the reference object with which to compare.
   * @return {@code true} if this object is the same as the obj
   * argument; {@code false} otherwise.
   * @see #hashCode()
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ZPEString)) {
      return false;
    }
    // Consistent with hashCode, since both use only the wrapped value.
    return (o.toString().equals(value));
  }

  /**
   * Check for equals with a Java string.
   *
   * @param s The string to compare to
   * @return True if the strings are identical
   */
  public boolean equalsStr(String s) {
    return s.equals(value);
  }

  @Override
  public Object getIndex(Object pos) {
    // Goes through charAt, so the base-1 option applies to indexing, unlike get and cut.
    return this.charAt(HelperFunctions.stringToInteger(pos.toString()));
  }

  /**
   * Quickly constructs a ZPE string from a Java string.
   *
   * @param str The string to convert
   * @return A converted <code>ZPEString</code> from the input
   */
  public static ZPEString newStr(String str) {
    return new ZPEString(str);
  }

  /**
   * Quickly constructs a ZPE string from a Java character.
   *
   * @param ch The character to convert
   * @return A converted <code>ZPEString</code> from the input
   */
  public static ZPEString newStr(char ch) {
    return new ZPEString(ch);
  }
}
