/*
 * Fixed-size bit set stored in a long array, where bit i lives in words[i >> 6] at position i &
 * 63. Queries go through get, which treats indexes beyond the array as clear, and the conversion
 * methods walk every bit of every word in ascending order.
 */
package unnamed;

@SuppressWarnings("all")
public class LongBitSet implements Cloneable {

    protected long[] words;

    public LongBitSet() {
        this(64);
    }

    public LongBitSet(int bitSize) {
        // Subtraction binds tighter than the shift, so bitSize 64 gives 1 word, 65 gives 2, and 0
        // gives (-1 >> 6) + 1 = 0 words.
        this.words = new long[(bitSize - 1 >> 6) + 1];
    }

    public LongBitSet(long[] data) {
        // The given array is stored itself, not copied, so later writes to it change this set.
        this.words = data;
    }

    public int cardinality() {
        int count = 0;
        for (int i = words.length - 1; i >= 0; i--) {
            long word = words[i]; //Take each word
            // Zero words are skipped; each other word has all 64 bits tested.
            if (word != 0x0) {
                for (int j = 63; j >= 0; j--) { //For each bit in the word
                    long bitmask = 1l << j;
                    if ((bitmask & word) != 0x0) { //Check it the bit is set to 1
                        count++; //If it is, add it to the counter
                    }
                }
            }
        }
        return count;
    }

    public String toDelimitedString(String delimiter) {
        String str = "";
        for (int i = 0; i < words.length << 6; i++) {
            if (get(i) == true) {
                if (str.length() > 0) {
                    str += delimiter;
                }
                str += i;
            }
        }
        return str;
    }

    public boolean get(int bitIndex) {
        int wordNumber = wordIndex(bitIndex);
        // An index past the last word reads as false; a negative index gives a negative word
        // number and the array access throws.
        return (wordNumber < words.length
                && (words[wordNumber] & bitMask(bitIndex)) != 0);
    }

    public int[] toArray() {
        int intArray[] = new int[cardinality()];
        int index = 0;
        for (int i = 0; i < words.length << 6; i++) {
            if (get(i) == true) {
                intArray[index++] = i;
            }
        }
        return intArray;
    }

    @Override
    public Object clone() {
        try {
            LongBitSet clone = (LongBitSet) super.clone();
            clone.words = new long[words.length];
            System.arraycopy(words, 0, clone.words, 0, words.length);
            return clone;
        } catch (CloneNotSupportedException e) { //Not possible
            throw new InternalError();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof LongBitSet)) {
            return false;
        }
        LongBitSet set = (LongBitSet) obj;
        int minWordsInUse = Math.min(words.length, set.words.length);
        // Words both sets have are compared first; then any extra words in the longer set must be
        // zero, so {5} equals {5, 0}.
        for (int i = minWordsInUse; --i >= 0;) {
            if (words[i] != set.words[i]) {
                return false;
            }
        }
        if (words.length > minWordsInUse) {
            for (int i = words.length; --i >= minWordsInUse;) {
                if (words[i] != 0) {
                    return false;
                }
            }
        } else if (set.words.length > minWordsInUse) {
            for (int i = set.words.length; --i >= minWordsInUse;) {
                if (set.words[i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return toDelimitedString(",");
    }

    private static final int wordIndex(int bitIndex) {
        return bitIndex >> 6;
    }

    private static final long bitMask(int bitIndex) {
        return 1L << (bitIndex & 63);
    }
}
