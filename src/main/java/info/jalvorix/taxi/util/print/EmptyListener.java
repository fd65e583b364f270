package info.jalvorix.taxi.util.print;

import android.content.DialogInterface;

/**
 * Dialog listener that intentionally does nothing.
 */
class EmptyListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
