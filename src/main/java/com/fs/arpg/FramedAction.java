package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Two tables of per-frame values indexed by animation, used to set an actor's movement delta and to look up
 * frame flags.
 */
public final class FramedAction extends Action {

    /** The entries of the first table. */
    private short[] keys;

    /** The entries of the second table. */
    private short[] values;

    /** Per-frame values of the first table, taken from the low part of each stored int. */
    private byte[] lowBytes;

    /** Per-frame values of the second table. */
    private byte[] secondaryBytes;

    /** Start index of each animation in the first table. */
    private byte[] index1Table;

    /** Start index of each animation in the second table. */
    private byte[] index2Table;

    /** Per-frame flags of the first table, taken from the high part of each stored int. */
    private byte[] highBytes;
    
    /**
     * Determine the number of entries of the first table.
     * 
     * @return the length of the key array
     */
    public final int getCount() {
        return keys.length;
    }

    /**
     * Set the actor's movement delta from the table that matches its direction, or to 0.
     *
     * @param someObject the actor to update
     */
    public final void apply(MapActor someObject) {
        // Reset first, so other directions and animations without values leave no old delta.
        someObject.speed = 0;
        // Direction 3 checks the second index table and every other direction checks the first.
        // Directions other than 2 and 3 still end with speed 0.
        if ((someObject.moveDirection == 3 ? index2Table : index1Table)[ someObject.actionStep ] < 0) {
            return;
        }
        switch (someObject.moveDirection) {
            case 2:
                // Start index plus frame; a start of 4 and frame 2 reads lowBytes[6].
                someObject.speed = lowBytes[ index1Table[ someObject.actionStep ] + someObject.frame ];
                break;
            case 3:
                someObject.speed = secondaryBytes[ index2Table[ someObject.actionStep ] + someObject.frame ];
                break;
            default:
                break;
        }
    }

    /**
     * Read from the passed InputStream. The stream should contain some properly formatted data.
     *
     * @param source the source to read from
     * @throws IOException if reading fails
     */
    protected final void readFrom(DataInputStream source) throws IOException {
        // Counts are signed bytes, and each table must be read in this order.
        int num = source.readByte();
        // Counts are signed bytes, so a table holds at most 127 entries.
        keys = new short[num];

        for (int i = 0; i < num; i++) {
            // Only the last pair's first short stays in type.
            type = source.readShort();
            keys[i] = source.readShort();
        }

        num = source.readByte();
        values = new short[num];
        for (int i = 0; i < num; i++) {
            // The first short of each second-table pair is read and discarded.
            source.readShort();
            values[i] = source.readShort();
        }

        // One start index per first-table entry, so actionStep indexes both this and keys.
        index1Table = new byte[ keys.length ];
        for (int i = 0; i < index1Table.length; i++) {
            // A negative start marks an animation without frame values, which apply checks for.
            index1Table[ i ] = (byte)source.readShort();
        }

        int size = source.readShort();
        // highBytes is allocated only on the first read. A later read must not have more frame
        // entries than the first.
        if (highBytes == null) {
            highBytes = new byte[ size ];
        }
        // lowBytes is reallocated on every read, unlike highBytes.
        lowBytes = new byte[ size ];
        for (int i = 0; i < size; i++) {
            int frame = source.readInt();
            // Each stored int supplies its low 16 bits to lowBytes and its high 16 bits to
            // highBytes, both truncated to a byte.
            lowBytes[ i ] = (byte)(frame & 0xffff);
            highBytes[ i ] = (byte)((frame >> 16) & 0xffff);
        }

        // One start index per second-table entry.
        index2Table = new byte[ values.length ];
        for (int i = 0; i < index2Table.length; i++) {
            index2Table[ i ] = (byte)source.readShort();
        }

        size = source.readShort();
        secondaryBytes = new byte[ size ];
        for (int i = 0; i < size; i++) {
            int frame = source.readInt();
            // Only the low part is kept for the second table; the high half is discarded.
            secondaryBytes[ i ] = (byte)(frame & 0xffff);
        }
    }

    /**
     * Return an entry of the table that matches the direction.
     *
     * @param index the direction; 2 selects the first table, 3 the second
     * @param param the entry index
     * @param select for other directions, whether to use the second table
     */
    public final short valueFor(int index, int param, boolean select) {
        switch (index) {
            case 2:
                return keys[ param ];
            case 3:
                return values[ param ];
            default:
                if (select) {
                    return values[ param ];
                } else {
                    return keys[ param ];
                }
        }
    }

    public final int lookup(int actionStep, int frame) {
        // Returns the same frame flag byte that matches tests.
        return highBytes[ index1Table[ actionStep ] + frame ];
    }

    /**
     * Check the flag of the actor's current frame: 7 always matches, 17 to 26 match by chance, rising in
     * steps of 10 percent.
     *
     * @return whether the frame matches
     */
    public final boolean matches(MapActor actor) {
        // A frame's flag sits at the animation's start index plus the frame number.
        byte b = highBytes[ index1Table[ actor.actionStep ] + actor.frame ];
        // Flag 7 matches without a roll.
        if (7 == b) {
            return true;
        }

        if (b >= 0x11 && b <= 0x1a) {
            // The chance rises by 10 per step from 0x11. For example, 0x13 passes only when the
            // roll is at most 30.
            if (GameData.randomInRange(0, 100) > 10 + (10 * (b - 0x11))) {
                return false;
            }
            return true;
        }
        return false;
    }
}
