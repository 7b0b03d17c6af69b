/*
 * Allocates count byte arrays of blockSize bytes each and returns them in one array, so all stay
 * reachable while the caller holds it.
 */
package com.norvitor.dcfd;

public class MemoryMuncher {

    public static byte[][] munchMemory(int count, int blockSize) {
        byte[][] munch = new byte[count][];
        for (int c=0; c<count; c++) {
            munch[c] = new byte[blockSize];
        }
        return munch;
    }

}
