// Stand-in for com.peldelia.tangram.FeaturePickResult of the Tangram map renderer (not served by any registry):
// no member is read by the map code, and the stand-in never reports a hit.
package com.peldelia.tangram;

/**
 * A feature found by MapController.pickFeature.
 */
public class FeaturePickResult {

	FeaturePickResult() {
	}
}
