// Stand-in for com.peldelia.tangram.MapChangeListener of the Tangram map renderer (not served by any registry).
package com.peldelia.tangram;

/**
 * Told when the view is complete and when the camera region changes.
 */
public interface MapChangeListener {
	void onViewComplete();

	void onRegionWillChange(boolean animated);

	void onRegionIsChanging();

	void onRegionDidChange(boolean animated);
}
