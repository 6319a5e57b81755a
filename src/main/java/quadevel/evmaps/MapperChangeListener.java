package quadevel.evmaps;

/**  Listener notified of mapper changes. */
public interface MapperChangeListener {
	/** informs a listener of a change to the mapper. */
	public void mapperChanged(boolean fileDirty);
}
