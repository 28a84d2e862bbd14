/*
 * Keeps a fixed count of bits packed 64 to a long word; the word is the index shifted right by
 * six, and the bit within it comes from 1L << n, which Java masks to the low six bits.
 */
package app.util;

import java.util.Arrays;

/**
 * A simple, limited bit array class backed by an array of longs
 *
 */
public class BitArray
    {
    private final long[] bits;
    private final int size;

    public BitArray(int size)
        {
        // Size 64 gives one word, and size 65 gives two.
        bits = new long[BitArray.wordIndex(size - 1) + 1];
        clearAll();
        this.size = size;
        }

    private static int wordIndex(int bit)
        {
        return bit >> 6;
        }

    public void clear(int n)
        {
        bits[BitArray.wordIndex(n)] &= ~(1L << n);
        }

    public void clearAll()
        {
        fill(0L);
        }

    public boolean get(int n)
        {
        return (bits[BitArray.wordIndex(n)] & (1L << n)) != 0;
        }

    public void setAll()
        {
        fill(-1);
        }

    public void fill(long value)
        {
        Arrays.fill(bits, value);
        }
    }
