/*
 * Keeps a running Double total that is rounded half-up to the current number of decimals after
 * every add or subtract. The rounding is done by Calcular.round, and every overload ends up in
 * add(double).
 */
package info.jalvorix.taxi.util.math;

public class Acumulador {

	private Double acumulado = new Double(0);
	private int decimals = 2;
	
	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}
	
	public Acumulador(){}
	
	public Acumulador(int decimals)
	{
		this.decimals = decimals;
	}
	
	public void add(double number)
	{
		// Rounding happens at each step, not only at the end, so the total always stays at the
		// scale. For example, with 2 decimals, adding 0.005 to 0 stores 0.01.
		acumulado = Calcular.round(acumulado+(number), decimals);
	}

	public void add(Double number) {
		this.add(number.doubleValue());
	}

	public void add(int number) {
		this.add(new Double(number));
	}

	public void add(Integer number) {
		this.add(number.doubleValue());
	}
	
	public void substract(double number)
	{
		// The negated value is rounded here and again inside add. So subtracting 1.005 at 2
		// decimals removes 1.01, because half-up rounds away from zero.
		this.add(Calcular.round((-1*number), decimals));
	}

	public void substract(Double number) {
		this.substract(number.doubleValue());
	}

	public void substract(int number) {
		this.substract(new Double(number));
	}

	public void substract(Integer number) {
		this.substract(number.doubleValue());
	}
	
	public void reset()
	{
		acumulado = new Double(0);
	}
	
	/**
	 * @return the acumulado
	 */
	public final Double getAcumulado() {
		return acumulado;
	}
	
}
