/*
 * Stand-in for a device: an NTAG 5 tag and the I2C chips on its demo board (a plain model, no NFC
 * or chip logic beyond what the app's commands need). It answers the TapLinx stand-in's INTAG5
 * calls. One tag at a time is in the field: present() puts it there, takeAway() empties the field,
 * and every INTAG5 call on a tag that is not in the field throws IOException.
 */
package standin;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.nxp.nfclib.exceptions.NxpNfcLibException;
import com.nxp.nfclib.icode.INTAG5;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Ntag5Tag implements INTAG5 {
    public static final int LM75B = 0x48;
    public static final int EEPROM = 0x52;
    public static final int ACCELEROMETER = 0x1E;
    public static final int STATUS = 0xA0;

    private static volatile Ntag5Tag field;

    /** A chip on the I2C bus: bytes with an address pointer that a write sets from its first bytes. */
    public static class Chip {
        public final byte[] data;
        private final int pointerBytes;
        private int pointer;

        Chip(int size, int pointerBytes) {
            data = new byte[size];
            this.pointerBytes = pointerBytes;
        }

        private byte next(byte value, boolean write) {
            if (write) data[pointer] = value;
            byte b = data[pointer];
            pointer = (pointer + 1) % data.length;
            return b;
        }
    }

    private final byte[] uid;
    public final byte[] memory;
    public final byte[] sram = new byte[256];
    private final Map<Integer, byte[]> config = new HashMap<>();
    private final Map<Integer, Chip> chips = new HashMap<>();

    /** uid in the order of NfcAdapter.EXTRA_ID: last byte E0h, the one before it the manufacturer. */
    public Ntag5Tag(byte[] uid, int memoryBytes) {
        this.uid = uid.clone();
        memory = new byte[memoryBytes];
    }

    public static Ntag5Tag lm75bBoard(byte[] uid) {
        Ntag5Tag tag = new Ntag5Tag(uid, 2048);
        tag.addChip(LM75B, 2, 1);
        return tag;
    }

    public static Ntag5Tag linkBoard(byte[] uid) {
        Ntag5Tag tag = new Ntag5Tag(uid, 2048);
        tag.addChip(EEPROM, 0x10000, 2);
        tag.addChip(ACCELEROMETER, 0x80, 1);
        return tag;
    }

    public static Ntag5Tag switchBoard(byte[] uid) {
        Ntag5Tag tag = new Ntag5Tag(uid, 2048);
        tag.setButtonPressed(false);
        return tag;
    }

    public Chip addChip(int address, int size, int pointerBytes) {
        Chip chip = new Chip(size, pointerBytes);
        chips.put(address, chip);
        return chip;
    }

    public Chip chip(int address) {
        return chips.get(address);
    }

    /** The action button is GPIO0: STATUS byte 1 bit 3, 0 while pressed. */
    public void setButtonPressed(boolean pressed) {
        config(STATUS)[1] = (byte) (pressed ? 0 : 0x08);
    }

    /** A configuration block or session register, 4 bytes, changeable in place. */
    public synchronized byte[] config(int block) {
        return config.computeIfAbsent(block, b -> new byte[4]);
    }

    public void present() {
        field = this;
    }

    public static void takeAway() {
        field = null;
    }

    public static Ntag5Tag inField() {
        return field;
    }

    /** The intent Android delivers when this tag is discovered. */
    public Intent discoveryIntent() {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_ID, getUID());
        try {
            intent.putExtra(NfcAdapter.EXTRA_TAG,
                    Tag.createMockTag(getUID(), new int[] {TagTechnology.NFC_V}, new Bundle[] {new Bundle()}, 0L));
        } catch (RuntimeException e) {
            // the host can't make a Tag object: the intent carries the UID only
        }
        return intent;
    }

    @Override
    public byte[] getUID() {
        return uid.clone();
    }

    @Override
    public int getTotalMemory() {
        return memory.length;
    }

    private void checkInField() throws IOException {
        if (field != this) throw new IOException("Tag was lost.");
    }

    private static byte[] range(byte[] bytes, int from, int length) {
        if (from + length > bytes.length) throw new NxpNfcLibException("Address out of range");
        return Arrays.copyOfRange(bytes, from, from + length);
    }

    private static void checkBlocks(byte[] data, boolean single) {
        if (data.length == 0 || data.length % 4 != 0 || single && data.length != 4) {
            throw new NxpNfcLibException("Data is not whole blocks: " + data.length + " bytes");
        }
    }

    @Override
    public synchronized byte[] readSingleBlock(byte flags, byte block) throws IOException {
        return readMultipleBlocks(flags, block, (byte) 1);
    }

    @Override
    public synchronized void writeSingleBlock(byte flags, byte block, byte[] data) throws IOException {
        checkBlocks(data, true);
        writeMultipleBlock(flags, block, data);
    }

    @Override
    public synchronized byte[] readMultipleBlocks(byte flags, byte block, byte blocks) throws IOException {
        checkInField();
        return range(memory, (block & 0xFF) * 4, (blocks & 0xFF) * 4);
    }

    @Override
    public synchronized void writeMultipleBlock(byte flags, byte block, byte[] data) throws IOException {
        checkInField();
        checkBlocks(data, false);
        range(memory, (block & 0xFF) * 4, data.length);
        System.arraycopy(data, 0, memory, (block & 0xFF) * 4, data.length);
    }

    @Override
    public synchronized byte[] readConfiguration(byte flags, byte block, byte blocks) throws IOException {
        checkInField();
        byte[] result = new byte[(blocks & 0xFF) * 4];
        for (int i = 0; i < (blocks & 0xFF); i++) {
            System.arraycopy(config((block & 0xFF) + i), 0, result, i * 4, 4);
        }
        return result;
    }

    @Override
    public synchronized void writeConfiguration(byte flags, byte block, byte[] data) throws IOException {
        checkInField();
        checkBlocks(data, true);
        config.put(block & 0xFF, data.clone());
    }

    @Override
    public synchronized byte[] readSRAM(byte flags, byte block, byte blocks) throws IOException {
        checkInField();
        return range(sram, (block & 0xFF) * 4, (blocks & 0xFF) * 4);
    }

    private Chip slave(byte address) {
        Chip chip = chips.get(address & 0x7F);
        if (chip == null) throw new NxpNfcLibException("No I2C slave at " + (address & 0x7F));
        return chip;
    }

    @Override
    public synchronized byte[] readI2C(byte flags, byte address, byte lengthMinusOne) throws IOException {
        checkInField();
        Chip chip = slave(address);
        int length = (lengthMinusOne & 0xFF) + 1;
        for (int i = 0; i < length; i++) sram[i] = chip.next((byte) 0, false);
        return Arrays.copyOf(sram, length);
    }

    @Override
    public synchronized void writeI2C(byte flags, byte address, byte lengthMinusOne, byte[] data) throws IOException {
        checkInField();
        Chip chip = slave(address);
        if (data.length != (lengthMinusOne & 0xFF) + 1) {
            throw new NxpNfcLibException("I2C length " + ((lengthMinusOne & 0xFF) + 1) + " for " + data.length + " bytes");
        }
        int i = 0;
        int pointer = 0;
        for (; i < chip.pointerBytes && i < data.length; i++) pointer = pointer << 8 | data[i] & 0xFF;
        if (i > 0) chip.pointer = pointer % chip.data.length;
        for (; i < data.length; i++) chip.next(data[i], true);
    }
}
