package quadevel.evmaps;

/**
 * Notified when the flags of an observed BitFlagSet change.
 */
public interface FlagSetListener
{
    /**
     * Called with the set whose flags changed.
     */
    void flagsChanged(BitFlagSet changedFlags);
}
