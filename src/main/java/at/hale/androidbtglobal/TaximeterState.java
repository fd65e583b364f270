/*
 * Lists the taximeter states the device can report, plus Unknown.
 */
package at.hale.androidbtglobal;

public enum TaximeterState {
	Unknown,
	ForHire,
	Hired,
	Stopped
}
