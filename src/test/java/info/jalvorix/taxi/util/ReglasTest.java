package info.jalvorix.taxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import info.jalvorix.taxi.util.math.Acumulador;
import info.jalvorix.taxi.util.math.Calcular;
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
}
