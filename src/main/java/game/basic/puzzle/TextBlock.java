/*
 * Reads cnt length-prefixed strings back to back into strings; a zero count yields an empty array
 * and reads nothing.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public final class TextBlock {
    public int count;
    public String[] strings;

    public TextBlock(final InputStream in, final int cnt) throws IOException {
        this.count = cnt;
        this.strings = new String[cnt];
        for (int i = 0; i < cnt; ++i) {
            this.strings[i] = StreamReader.readString(in);
        }
    }
}
