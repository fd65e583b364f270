package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A job for the printer: either text, collected by printString and encoded in the printer's
 * charset when it is sent, or raw bytes (printBytes with bytesToPrint).
 */
public class PrintJob {

	/**
	 * Used when the printer reports no charset. The printer's own table is code page 437 with the
	 * euro sign at 0x80.
	 */
	static final String DEFAULT_CHARSET = "IBM437";
	private static final int EURO_PRINTER_CODE = 0x80;
	private static final int LINE_FEED = 0x0A;

	/** True if bytesToPrint is sent as it is instead of the text. */
	boolean printBytes = false;
	/** Raw bytes (0 to 255) to send when printBytes is true. */
	int[] bytesToPrint = new int[0];

	private final StringBuilder text = new StringBuilder();
	private int appendSpace = 0;

	/**
	 * Adds text to the job.
	 */
	public void printString(String _text) {
		text.append(_text);
	}

	/**
	 * Number of empty lines fed after the text, so that the printout clears the tear edge.
	 */
	public void SetAppendSpace(int _lines) {
		appendSpace = _lines;
	}

	/**
	 * Encodes the text in the given charset (DEFAULT_CHARSET if null). Characters the charset
	 * cannot print become '?', and control characters other than line breaks are dropped, because
	 * the printer takes them as commands (0x04 starts one, 0x11 and 0x13 are flow control).
	 */
	Queue<Integer> toPrintable(String _charset) {
		Charset charset;
		try {
			charset = Charset.forName(_charset != null ? _charset : DEFAULT_CHARSET);
		} catch (Exception e) {
			charset = Charset.forName("ISO-8859-1");
		}
		boolean euroByTable = _charset == null;
		CharsetEncoder encoder = charset.newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE)
				.replaceWith(new byte[] { '?' });

		Queue<Integer> printable = new LinkedList<Integer>();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) && c != '\n' && c != '\r')
				continue;
			if (c == '\u20ac' && euroByTable) {
				printable.add(EURO_PRINTER_CODE);
				continue;
			}
			try {
				ByteBuffer bytes = encoder.encode(CharBuffer.wrap(new char[] { c }));
				while (bytes.hasRemaining())
					printable.add(bytes.get() & 0xff);
			} catch (Exception e) {
				printable.add((int) '?');
			}
		}
		for (int i = 0; i < appendSpace; i++)
			printable.add(LINE_FEED);
		return printable;
	}
}
