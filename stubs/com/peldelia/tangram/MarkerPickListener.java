// Stand-in for com.peldelia.tangram.MarkerPickListener of the Tangram map renderer (not served by any registry).
package com.peldelia.tangram;

/**
 * Answer to MapController.pickMarker: the result is null when nothing was hit.
 */
public interface MarkerPickListener {
	void onMarkerPickComplete(MarkerPickResult result);
}
