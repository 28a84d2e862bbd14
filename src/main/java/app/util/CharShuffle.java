/*
 * Permutes a string's characters with a seeded 48-bit linear congruential generator, and reverses
 * that permutation. The generator seed mixes the caller's seed with the sum of the character
 * codes. A permutation keeps that sum, so unshuffling can rebuild the same generator from the
 * shuffled text alone. shuffleWithPrefix prepends a marker before shuffling, and
 * unshuffleWithPrefix checks that marker and strips it after undoing the swaps.
 */
package app.util;

public abstract class CharShuffle {

    /** Linear congruential generator seeded from the given seed and the sum of the characters. */
    private static class SeededRandom {
        private long seed;

        SeededRandom(long seed, char[] value) {
            long sum = 0L;
            for (char c : value) {
                sum += (long) c;
            }
            // Summing makes the seed ignore character order; for example, "ab" and "ba" both sum
            // to 97+98=195.
            seed = seed ^ sum;
            setSeed(seed);
        }

        private int nextBits(int bits) {
            // The state is kept to its low 48 bits, and the call returns the top requested bits of
            // that state.
            seed = ((seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1));
            return (int) (seed >>> (48 - bits));
        }

        private int nextBounded(int bound) {
            int r = nextBits(31);
            int m = bound - 1;
            // For a power-of-two bound the high bits are scaled directly; for example, bound 8
            // keeps the top 3 of the 31 bits.
            if ((bound & m) == 0)  // i.e., bound is a power of 2
                r = (int) ((bound * (long) r) >> 31);
            else {
                // Otherwise a draw is rejected while u - r + m overflows to negative. This
                // discards the last partial block of 31-bit values, so every remainder stays
                // equally likely.
                for (int u = r;
                     u - (r = u % bound) + m < 0;
                     u = nextBits(31))
                    ;
            }
            return r;
        }

        private void setSeed(long seed) {
            this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        }

        static int nextIndex(SeededRandom random, int bound) {
            return random.nextBounded(bound);
        }
    }

    private static char[] shuffleChars(char[] value, SeededRandom random) {
        int count = value.length;

        while (count > 1) {
            // The pre-decrement makes the bound equal to the current position, so index falls in
            // 0..count-1 and the element at count swaps with one below it.
            int index = SeededRandom.nextIndex(random, --count);
            char a = value[count];
            value[count] = value[index];
            value[index] = a;
        }
        return value;
    }

    private static void unshuffleChars(char[] value, SeededRandom random) {
        int count = value.length;

        int[] nextRandomIndex = new int[count];
        int n = 0;
        while (count > 1) {
            // This reproduces the shuffle's index sequence only when the generator gets the same
            // seed and character sum.
            int index = SeededRandom.nextIndex(random, --count);
            nextRandomIndex[n++] = index;
        }

        // Each swap is its own inverse. Replaying the recorded swaps in reverse order, with
        // positions going up from 1 and indices popped from the end, restores the order from
        // before the shuffle.
        for (int i = 1; i < value.length; i++) {
            int index = nextRandomIndex[--n];
            char a = value[i];
            value[i] = value[index];
            value[index] = a;
        }
    }

    public static String unshuffle(String seedText, long seed) {
        return unshuffleWithPrefix(seedText, seed, "");
    }

    public static String unshuffleWithPrefix(String seedText, long seed, String prefixCheck) {
        // Null or empty input gives null here, whereas shuffleWithPrefix returns such input
        // unchanged.
        if (Strings.isNullOrEmpty(seedText)) return null;

        char[] shuffled = seedText.toCharArray();
        unshuffleChars(shuffled, new SeededRandom(seed, shuffled));

        if (!prefixCheck.isEmpty()) {
            char[] check = prefixCheck.toCharArray();
            for (int i = 0; i < check.length; i++) {
                if (shuffled[i] != check[i]) {
                    return null;
                }
            }
        }
        return String.valueOf(shuffled, prefixCheck.length(), shuffled.length - prefixCheck.length());
    }

    public static String shuffleWithPrefix(String seedText, long seed, String prefixMark) {
        if (Strings.isNullOrEmpty(seedText)) return seedText;

        char[] shuffled = (prefixMark + seedText).toCharArray();
        shuffleChars(shuffled, new SeededRandom(seed, shuffled));

        return String.valueOf(shuffled);
    }

}
