// Stand-in for com.peldelia.tangram.LabelPickListener of the Tangram map renderer (not served by any registry).
package com.peldelia.tangram;

/**
 * Answer to MapController.pickLabel: the result is null when nothing was hit.
 */
public interface LabelPickListener {
	void onLabelPickComplete(LabelPickResult result);
}
