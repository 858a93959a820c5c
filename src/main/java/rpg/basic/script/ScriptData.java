package rpg.basic.script;

import java.io.DataInputStream;

/**
 * Script data container.
 */
public class ScriptData {

    /**
     * Condition enabled flags (3x3 table).
     */
    private boolean[][] flags = new boolean[3][3];

    /**
     * Condition values, read only where the matching flag is set.
     */
    private byte[][] values = new byte[3][3];

    /**
     * Script type.
     */
    private byte type;

    /**
     * Count value read after the type.
     */
    private byte count;

    /**
     * Script chunks.
     */
    private ScriptChunk[] chunks;

    /**
     * Reads script data from a stream.
     *
     * @param input Input data stream
     * @return Loaded script data, or null on error
     */
    public static ScriptData read(DataInputStream input) {
        ScriptData data = new ScriptData();
        boolean[][] flagTable = data.flags;
        byte[][] valueTable = data.values;
        int i;
        int j;
        int chunkCount;
        
        try {
            // Flags and values are interleaved row by row, and each flag byte is followed by a
            // value byte only when the flag is true. A full table therefore takes between 9 and 18
            // bytes.
            for (i = 0; i < 3; ++i) {
                for (j = 0; j < 3; ++j) {
                    flagTable[i][j] = input.readBoolean();
                    if (flagTable[i][j]) {
                        valueTable[i][j] = input.readByte();
                    }
                }
            }
            
            data.type = input.readByte();
            data.count = input.readByte();
            // readByte is signed, so a count byte of 0x80 or above gives a negative size. The
            // allocation below then throws, and the catch returns null.
            chunkCount = input.readByte();
            
            data.chunks = new ScriptChunk[chunkCount];
            for (i = 0; i < chunkCount; ++i) {
                // ScriptChunk.read returns null instead of throwing. A failed chunk leaves a null
                // entry, and the loop continues from the current stream position.
                data.chunks[i] = ScriptChunk.read(input);
            }
            
            return data;
            
        } catch (Exception e) {
            return null;
        }
    }

    /** 
     * Internal constructor; instances are created by {@link #read}.
     */
    private ScriptData() { }
}
