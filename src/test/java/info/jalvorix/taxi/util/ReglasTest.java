package info.jalvorix.taxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import info.jalvorix.taxi.util.math.Acumulador;
import info.jalvorix.taxi.util.math.Calcular;
import info.jalvorix.taxi.util.print.PrinterDocument;
import info.jalvorix.taxi.util.print.PrinterManager;
import info.jalvorix.taxi.util.text.NifNie;

/**
 * Reglas de las que dependen el cobro y la firma: comprobación del NIF/NIE y totales de importes.
 */
public class ReglasTest {

	@Test
	public void nifNie() {
		assertTrue(NifNie.isNifNieOk("12345678Z"));
		assertFalse(NifNie.isNifNieOk("12345678A"));
		assertTrue(NifNie.isNifNieOk("X1234567L"));
		assertTrue(NifNie.isNifNieOk("Y1234567X"));
		assertTrue(NifNie.isNifNieOk("Z1234567R"));
		assertFalse(NifNie.isNifNieOk("123Z"));
		assertFalse(NifNie.isNifNieOk(" "));
	}

	@Test
	public void totales() {
		Acumulador acumulador = new Acumulador();
		for (int i = 0; i < 10; i++) {
			acumulador.add(0.1d);
		}
		acumulador.substract(2.675d);
		assertEquals(-1.68d, acumulador.getAcumulado(), 0d);
		assertEquals(12.5d, Calcular.porcentaje(25, 200), 0d);
		assertEquals(100d, Calcular.porcentaje(5, 0), 0d);
		assertEquals(0d, Calcular.porcentaje(0, 0), 0d);
	}

	/** Impresión: el texto ocupa sus columnas y guarda los acentos, sin tipo de impresora; un fichero .log no va por red */
	@Test
	public void impresion() {
		PrinterDocument doc = new PrinterDocument() {
			public void prepare() {
				addHoja();
				write(getHojaActual(), 0, 0, convertEncoding("año", getEncoding()));
			}
		};
		doc.prepare();
		assertEquals(87, doc.getHojaActual()[0].length());
		assertTrue(doc.toString(null).startsWith("año\r\n"));

		final StringBuilder destino = new StringBuilder();
		new PrinterManager(null) {
			protected void imprimirWifi(String buff, String ip) { destino.append("red"); }
			protected void imprimirFile(String buff, String printer) { destino.append(printer); }
		}.imprimir("Ticket", "texto", "ticket.log");
		assertEquals("ticket.log", destino.toString());
	}
}
