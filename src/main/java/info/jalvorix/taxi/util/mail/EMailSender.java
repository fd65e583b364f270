package info.jalvorix.taxi.util.mail;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Envío de correo por SMTP sobre SSL (puerto 465) con autenticación LOGIN. El servidor es
 * "smtp." seguido del dominio del usuario.
 */
public class EMailSender {

	private static final int PUERTO = 465;
	private static final int TIMEOUT = 20000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String usuario;
	private final String password;

	private BufferedReader entrada;
	private OutputStream salida;

	public EMailSender(String usuario, String password) {
		this.usuario = usuario;
		this.password = password;
	}

	/**
	 * Envía el correo.
	 * 
	 * @param asunto Asunto
	 * @param cuerpo Texto del mensaje
	 * @param adjunto Sin uso: debe ser null
	 * @param remitente Remitente, "Nombre <direccion>"; sin dirección se usa el usuario
	 * @param destinatarios Direcciones separadas por comas
	 * @throws Exception si faltan datos o el servidor rechaza el envío
	 */
	public synchronized void sendMail(String asunto, String cuerpo, String adjunto, String remitente,
			String destinatarios) throws Exception {
		if (usuario == null || usuario.indexOf('@') < 0)
			throw new IllegalArgumentException("Usuario de correo no configurado");
		if (destinatarios == null || destinatarios.trim().length() == 0)
			throw new IllegalArgumentException("Sin destinatarios");
		if (adjunto != null)
			throw new IllegalArgumentException("Los adjuntos no están soportados");

		String direccionRemitente = direccion(remitente);
		if (direccionRemitente.length() == 0)
			direccionRemitente = usuario;

		String servidor = "smtp." + usuario.substring(usuario.indexOf('@') + 1);
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(servidor, PUERTO);
		try {
			socket.setSoTimeout(TIMEOUT);
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(servidor, socket.getSession()))
				throw new IOException("Certificado no válido para " + servidor);
			entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
			salida = socket.getOutputStream();

			respuesta(220);
			orden("EHLO localhost", 250);
			orden("AUTH LOGIN", 334);
			orden(base64(usuario), 334);
			orden(base64(password), 235);
			orden("MAIL FROM:<" + direccionRemitente + ">", 250);
			for (String destinatario : destinatarios.split(",")) {
				if (destinatario.trim().length() > 0)
					orden("RCPT TO:<" + direccion(destinatario) + ">", 250);
			}
			orden("DATA", 354);
			escribir(mensaje(asunto, cuerpo, direccion(remitente).length() == 0 ? direccionRemitente : remitente,
					destinatarios));
			orden(".", 250);
			orden("QUIT", 221);
		} finally {
			socket.close();
		}
	}

	private String mensaje(String asunto, String cuerpo, String remitente, String destinatarios) {
		return "From: " + remitente + "\r\n"
				+ "To: " + destinatarios + "\r\n"
				+ "Subject: =?UTF-8?B?" + base64(asunto) + "?=\r\n"
				+ "MIME-Version: 1.0\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\n"
				+ Base64.encodeToString(cuerpo.getBytes(UTF8), Base64.CRLF);
	}

	/** Dirección de "Nombre <direccion>", o el texto tal cual si no lleva los signos. */
	private static String direccion(String texto) {
		if (texto == null)
			return "";
		int i = texto.indexOf('<');
		int j = texto.indexOf('>', i + 1);
		return (i >= 0 && j > i ? texto.substring(i + 1, j) : texto).trim();
	}

	private void orden(String linea, int codigoEsperado) throws IOException {
		escribir(linea + "\r\n");
		respuesta(codigoEsperado);
	}

	private void escribir(String texto) throws IOException {
		salida.write(texto.getBytes(UTF8));
		salida.flush();
	}

	/** Lee la respuesta (con sus líneas de continuación) y comprueba el código. */
	private void respuesta(int codigoEsperado) throws IOException {
		String linea;
		do {
			linea = entrada.readLine();
			if (linea == null)
				throw new IOException("Conexión cerrada por el servidor");
		} while (linea.length() > 3 && linea.charAt(3) == '-');
		if (!linea.startsWith(String.valueOf(codigoEsperado)))
			throw new IOException("Respuesta SMTP inesperada: " + linea);
	}

	private static String base64(String texto) {
		return Base64.encodeToString(texto.getBytes(UTF8), Base64.NO_WRAP);
	}
}
