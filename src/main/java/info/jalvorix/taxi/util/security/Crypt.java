package info.jalvorix.taxi.util.security;

/**
 * Utilidades de cifrado.
 */
public class Crypt {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Convierte bytes a su representación hexadecimal en minúsculas, dos caracteres por byte
	 * (por ejemplo, un resumen MD5 de 16 bytes da 32 caracteres).
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(hex);
	}
}
