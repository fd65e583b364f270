/*
 * Lists the Bluetooth power levels the device can be set to or report, plus Unknown.
 */
package at.hale.androidbtglobal;

public enum PowerSettings {
	Unknown,
	Low,
	Middle,
	High
}
