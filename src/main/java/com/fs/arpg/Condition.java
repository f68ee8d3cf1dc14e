package com.fs.arpg;

/**
 * A condition read from script data. Its type decides which values are read and how
 * {@link #evaluate()} evaluates them.
 */
public final class Condition implements Loadable {

    /** The associated value stored as data. */
    private int      intValue;

    /** The associated value stored as data. */
    private String   stringValue;

    /** The associated value stored as data. */
    private byte     byteValue;

    /** The associated value stored as data. */
    private short  
                 shortValue, shortParam = 0;
    /**
     * Read as a byte for type 6 and as an int for type 10.
     */
    private int	param;

    /** The type of condition that this will resolve. */
    private int      type;

    /**
     * Create a condition of the given type.
     */
    Condition(int type) {
        this.type = type;
    }

    /**
     * Read from the supplied ByteReader.
     *
     * @param source the reader to read file data from
     */
    public final void readFrom(ByteReader source) {
        // Types whose values evaluate never uses still consume their bytes, so the data that follows
        // stays aligned.
        switch (type) {
            case 0:
                intValue = source.readInt();
                break;
            case 1:
                stringValue = source.readString();
                break;
            case 3:
                shortParam = source.readShort();
                break;
            case 4:
                shortParam = source.readShort();
                break;
            case 5:
                shortParam = source.readShort();
                break;
            case 6:
                shortValue = source.readShort();
                param = source.readByte();
                break;
            case 7:
                // The int is read only to skip it.
                source.readInt();
                break;
            case 8:
                shortParam = source.readShort();
                break;
            case 9:
                stringValue = source.readString();
                break;
            case 10:
                byteValue = source.readByte();
                param = source.readInt();
                break;
            default:
                break;
        }
    }
    
    /**
     * Evaluate this condition.
     *
     * @return the stored or computed value; 1 or 0 for checks
     */
    public final int evaluate() {
        // Types 2, 4, 7, 8 and 10, and any unknown type, evaluate to 0.
        switch (type) {
            case 0:
                return intValue;

            case 1:
                return GameData.getStatus(stringValue);

            case 3:
                if (Database.getInstance().getTask(shortParam).active) {
                    return 1;
                }
                return 0;

            case 5:
                if (Database.getInstance().getTask(shortParam).done) {
                    return 1;
                }
                return 0;

            case 6:
                // param was read as a byte and is passed along with the item id.
                if (GameData.hero.hasItem(shortValue, param)) {
                    return 1;
                }

                return 0;

            case 9:
                if (EntityManager.getInstance().findEntity(stringValue) != null) {
                    return 1;
                }
                return 0;

            case 10:
                return 0;

            default:
                return 0;
        }
    }

}
