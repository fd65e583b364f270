/*
 * Aviso under another class name, adding no behaviour of its own.
 */
package info.jalvorix.taxi.ui.util;

public class PopupAviso extends Aviso {
}
