/*
 * Callback that AnimationOverlay invokes each time an animation part wraps to its first frame.
 */
package pzg.extend.gameUtil;

public interface FinishListener {
    public abstract void onFinish();
}
