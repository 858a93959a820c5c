package module.ekernel.input;

/**
 * The pointer state singleton. The landscape game is played with keys only; GameFlow keeps the
 * instance and nothing reads it.
 */
public class PointerInput {

    private static PointerInput instance;

    public static PointerInput getInstance() {
        if (instance == null) {
            instance = new PointerInput();
        }
        return instance;
    }
}
