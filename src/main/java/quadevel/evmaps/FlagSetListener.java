package quadevel.evmaps;

/**
 * Callback for recognized input events.
 */
public interface FlagSetListener
{
    void onGesture(BitFlagSet inputEvents);
}
