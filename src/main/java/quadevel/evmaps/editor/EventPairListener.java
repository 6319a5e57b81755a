/*
 * Callback that receives two FWEvent objects together in one call.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.FWEvent;

public interface EventPairListener{
	public void handleEventPair(FWEvent e1, FWEvent e2);
}
