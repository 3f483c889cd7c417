/*
 * An xorshift64* generator: nextLong shifts the single 64-bit state by 12, 25 and 27, then returns
 * it multiplied by a fixed odd constant. The bounded methods derive from nextLong. A zero state
 * never changes, so the no-argument constructor yields only zeros until setSeed.
 */
package com.sf.flat.support.utils;

public class FastRandom {
    private long x;

    public FastRandom(){ }

    public FastRandom(long seed){
        this.x = seed;
    }

    public long nextLong() {
        x ^= (x >>> 12);
        x ^= (x << 25);
        x ^= (x >>> 27);
        return x * 2685821657736338717L;
    }

    public int nextInt() {
        return (int) nextLong();
    }

    public int nextInt(int n) {
        if ( n <= 0)
            throw new IllegalArgumentException();
        return (int) ((nextLong() >>> 1) % n);
    }

    public long nextLong(long n) {
        if ( n <= 0)
            throw new IllegalArgumentException();
        long bits;
        long val;
        do {
            bits = (nextLong() >>> 1);
            val = bits % n;
        } while (bits - val + (n-1) < 0);
        return val;
    }

    public void setSeed(long seed){
        this.x = seed;
    }
}
