package rpg.basic.script;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Script chunk data container.
 *
 * <p>Holds the raw bytes of one script segment; the first byte
 * identifies the chunk kind.
 */
public final class ScriptChunk {

    /**
     * Chunk ready flag.
     */
    private int ready;

    /**
     * Chunk kind identifier.
     */
    private int kind;

    /**
     * Raw chunk data.
     */
    private byte[] data;

    /* *** Reading *** */

    /**
     * Reads a chunk from a data stream.
     *
     * @param input Input data stream
     * @return Loaded chunk, or null on error
     */
    public static ScriptChunk read(DataInputStream input) {
        ScriptChunk chunk = new ScriptChunk();
        
        try {
            int chunkSize = input.readInt();
            // A size of at least 1 guarantees that data[0] exists for the kind.
            if (chunkSize < 1) {
                return null;
            }
            chunk.data = new byte[chunkSize];
            
            // The chunk is read fully. A stream that ends early yields null rather
            // than a partly filled chunk.
            input.readFully(chunk.data);
            // The kind byte is sign-extended, giving values from -128 to 127.
            chunk.kind = (int) chunk.data[0];
            chunk.markReady();
            return chunk;
        } catch (IOException e) {
            // IO error
        }
        
        return null;
    }

    /**
     * Marks the chunk as ready for processing.
     */
    public void markReady() {
        this.ready = 1;
    }

}
