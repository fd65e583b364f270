package info.jalvorix.taxi.util.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Controla la entrada de un importe en un EditText: admite un solo separador decimal ('.' o ',')
 * y como máximo el número de decimales indicado. Al completar los decimales el campo queda
 * bloqueado: no admite más caracteres hasta que se borra alguno o se llama a unlockEditText.
 */
public class EditTextLocker implements View.OnFocusChangeListener {

	/** El servicio en cobro viene de la emisora (y no es un servicio a dedo). */
	private static boolean servicioEmisora;

	private final EditText editText;
	private int maxDecimales = -1;
	private boolean bloqueado;

	public EditTextLocker(EditText editText, Context context) {
		this.editText = editText;
	}

	public static void setServicioEmisora(boolean emisora) {
		servicioEmisora = emisora;
	}

	public static boolean isServicioEmisora() {
		return servicioEmisora;
	}

	/**
	 * Limita el número de decimales del campo.
	 * 
	 * @param decimales Número máximo de decimales
	 */
	public void limitFractionDigitsinDecimal(int decimales) {
		maxDecimales = decimales;
		// Se conservan los filtros del campo, salvo el de otro EditTextLocker anterior
		List<InputFilter> filtros = new ArrayList<InputFilter>();
		for (InputFilter filtro : editText.getFilters()) {
			if (!(filtro instanceof FiltroDecimales))
				filtros.add(filtro);
		}
		filtros.add(new FiltroDecimales());
		editText.setFilters(filtros.toArray(new InputFilter[filtros.size()]));
		bloqueado = decimales(editText.getText().toString()) >= maxDecimales;
	}

	/**
	 * Quita el bloqueo para que el campo admita un valor nuevo.
	 */
	public void unlockEditText() {
		bloqueado = false;
	}

	/**
	 * Al entrar en el campo se selecciona el contenido, para que lo tecleado lo sustituya.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && v == editText) {
			editText.selectAll();
		}
	}

	/** Número de decimales del texto, o -1 si no tiene separador decimal. */
	private static int decimales(String texto) {
		int separador = Math.max(texto.indexOf('.'), texto.indexOf(','));
		return separador < 0 ? -1 : texto.length() - separador - 1;
	}

	private class FiltroDecimales implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			boolean borrado = end == start;
			// setText filtra con el destino vacío: el valor nuevo sustituye al bloqueado
			if (bloqueado && !borrado && dstart == dend && dest.length() > 0) {
				return "";
			}
			String resultado = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			int separadores = resultado.length() - resultado.replace(".", "").replace(",", "").length();
			if (!borrado && (separadores > 1 || decimales(resultado) > maxDecimales)) {
				return dest.subSequence(dstart, dend);
			}
			bloqueado = decimales(resultado) >= maxDecimales;
			return null;
		}
	}
}
