// Stand-in for com.peldelia.tangram.LabelPickResult of the Tangram map renderer (not served by any registry):
// no member is read by the map code, and the stand-in never reports a hit.
package com.peldelia.tangram;

/**
 * A label found by MapController.pickLabel.
 */
public class LabelPickResult {

	LabelPickResult() {
	}
}
