package quadevel.evmaps;

/**
 * Callback for recognized input events.
 */
public interface GestureListener
{
    void onGesture(BitFlagSet inputEvents);
}
