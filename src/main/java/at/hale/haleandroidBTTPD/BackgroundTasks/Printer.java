package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.nio.charset.Charset;

/**
 * The printer's answer to the version request (0x04 0x10): its printable text is the version, and
 * a word of it that names a charset known here gives the printer's charset.
 */
class Printer {

	/** The raw reply, one value per byte; bytes not received are 0. */
	final int[] m_rawVersion;
	/** The printable characters of the reply. */
	final String m_version;
	/** The printer's charset name, or null if the reply names none. */
	final String m_charset;

	Printer(int[] _rawVersionReply) {
		m_rawVersion = _rawVersionReply;
		StringBuilder version = new StringBuilder();
		for (int value : _rawVersionReply) {
			if (value >= 0x20 && value < 0x7F)
				version.append((char) value);
		}
		m_version = version.toString().trim();

		String charset = null;
		for (String word : m_version.split("[^A-Za-z0-9_.:\\-]+")) {
			try {
				if (word.length() > 2 && Character.isLetter(word.charAt(0)) && Charset.isSupported(word)) {
					charset = word;
					break;
				}
			} catch (Exception e) {
				// not a charset name
			}
		}
		m_charset = charset;
	}
}
