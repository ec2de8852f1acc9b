package com.esri.core.gps;

/**
 * Enum of possible location change types that can be detected.
 * 
 */
public enum PositionChangeType {

    /**
     * Nothing changed.
     */
    NO_CHANGE(0),

    /**
     * Position changed.
     */
    POSITION(1 << 0),

    /**
     * Altitude changed.
     */
    ALTITUDE(1 << 1),

    /**
     * Course or speed changed.
     */
    COURSE_OR_SPEED(1 << 2),

    /**
     * List of satellites changed.
     */
    SATELLITES(1 << 3),

    /**
     * PDOP, HDOP or VDOP changed.
     */
    QUALITY(1 << 4),

    /**
     * FixStatus changed.
     */
    FIX_STATUS(1 << 5);

    private int code;

    PositionChangeType(int code) {
        this.code = code;
    }

    /**
     * Gets integer code of this PositionChangeType.
     * 
     * @return Integer code
     */
    public int getCode() {
        return code;
    }

    /**
     * OR of all codes, 0x3F, built once at class load; bits outside it are ignored.
     */
    static private int mask = 0;

    static {
        for (PositionChangeType type : PositionChangeType.values()) {
            mask |= type.getCode();
        }
    }

    /**
     * Translates an integer code to array of Position change types.
     * 
     * @param intCode
     *            Position Change type code
     * @return Array of Changed types that have bits set to 1. Will return null
     *         if the specified intCode is not valid
     */
    static public boolean[] getPositionChangeTypesFromCode(int intCode) {
        // Result indices follow declaration order, so index 0 is NO_CHANGE and index 6 is
        // FIX_STATUS.
        boolean[] retVal = new boolean[PositionChangeType.values().length];

        try {
            int maskedVal = intCode & mask;

            // NO_CHANGE holds only when no known bit is set; for example 64 masks to 0 and so
            // reads as no change.
            retVal[0] = maskedVal == 0;
            for (int i = 1; i < PositionChangeType.values().length; i++) {
                PositionChangeType type = PositionChangeType.values()[i];
                retVal[i] = (maskedVal & type.getCode()) == type.getCode();
            }
        } catch (Exception ex) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Used for debugging purposes. This method will give a readable format of
     * the position change types associated with the specified intCode.
     * 
     * @param intCode
     *            Position change types
     * @return Readable string of the specified intCode
     */
    static public String toString(int intCode) {
        // The length check assumes seven constants, so adding a constant without updating it makes
        // this return null.
        boolean[] changeTypes = PositionChangeType
                .getPositionChangeTypesFromCode(intCode);
        if (changeTypes.length != 7)
            return null;

        StringBuilder stringBuilder = new StringBuilder();

        if (changeTypes[0]) {
            stringBuilder.append("NO_CHANGE");
        } else {
            if (changeTypes[1]) {
                stringBuilder.append("POSITION,");
            }

            if (changeTypes[2]) {
                stringBuilder.append("ALTITUDE,");
            }

            if (changeTypes[3]) {
                stringBuilder.append("COURSE_OR_SPEED,");
            }

            if (changeTypes[4]) {
                stringBuilder.append("SATELLITES,");
            }

            if (changeTypes[5]) {
                stringBuilder.append("QUALITY,");
            }

            // This is the only label with no trailing comma, so other labels keep a comma when
            // FIX_STATUS is not set.
            if (changeTypes[6]) {
                stringBuilder.append("FIX_STATUS");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Detects whether the position changed from the specified intCode.
     * 
     * @param intCode
     *            Position change types
     * @return True if position is one of the types in intCode; otherwise false.
     */
    static public boolean hasPositionChanged(int intCode) {
        intCode = intCode & mask;
        // This local hides the static mask, which was already applied on the line above.
        int mask = PositionChangeType.POSITION.getCode();

        return (intCode & mask) == mask;
    }
}
