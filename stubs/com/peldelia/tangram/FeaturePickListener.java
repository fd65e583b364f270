// Stand-in for com.peldelia.tangram.FeaturePickListener of the Tangram map renderer (not served by any registry).
package com.peldelia.tangram;

/**
 * Answer to MapController.pickFeature: the result is null when nothing was hit.
 */
public interface FeaturePickListener {
	void onFeaturePickComplete(FeaturePickResult result);
}
