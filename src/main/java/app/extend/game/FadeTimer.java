/*
 * Steps alpha by 20 per tick between 0 and 0xFF and reverses at each end; fadingOut is true while
 * alpha rises and false while it falls.
 */
package app.extend.game;

public class FadeTimer {

    public boolean enabled;
    public int alpha;
    private boolean fadingOut;
    private int frameCount;

    public FadeTimer() {
        alpha = 0;
        fadingOut = false;
        enabled = false;
    }

    public void tick() {
        frameCount++;

        // alpha 递减到 0 后转向
        if (!fadingOut) {
            alpha -= 20;
            // Reaching 0 sets the flag, so the rising block below also runs in this same call:
            // alpha 10 drops to 0 and then rises to 20.
            if (alpha <= 0) {
                alpha = 0;
                fadingOut = true;
            }
        }
        // alpha 递增到 255 后转向
        if (fadingOut) {
            alpha += 20;
            if (alpha >= 0xFF) {
                alpha = 0xFF;
                fadingOut = false;
            }
        }
    }
}
