/*
 * Stand-in for TapLinx's INTAG5: the NTAG 5 commands this app sends. Block addresses are unsigned
 * bytes, a block is 4 bytes and the first parameter is the request flags. A tag that left the field
 * throws IOException; a request the tag refuses throws NxpNfcLibException.
 */
package com.nxp.nfclib.icode;

import java.io.IOException;

public interface INTAG5 {
    byte[] getUID();

    /** User memory in bytes. */
    int getTotalMemory();

    byte[] readSingleBlock(byte flags, byte block) throws IOException;

    void writeSingleBlock(byte flags, byte block, byte[] data) throws IOException;

    byte[] readMultipleBlocks(byte flags, byte block, byte blocks) throws IOException;

    void writeMultipleBlock(byte flags, byte block, byte[] data) throws IOException;

    byte[] readConfiguration(byte flags, byte block, byte blocks) throws IOException;

    void writeConfiguration(byte flags, byte block, byte[] data) throws IOException;

    byte[] readSRAM(byte flags, byte block, byte blocks) throws IOException;

    /** Reads lengthMinusOne + 1 bytes from the I2C slave into SRAM (from offset 0) and returns them. */
    byte[] readI2C(byte flags, byte address, byte lengthMinusOne) throws IOException;

    /** Sends lengthMinusOne + 1 bytes to the I2C slave; bit 7 of the address means no stop condition. */
    void writeI2C(byte flags, byte address, byte lengthMinusOne, byte[] data) throws IOException;
}
