/*
 * Static numeric helpers: a percentage that avoids dividing by zero, half-up rounding through
 * BigDecimal, and a lenient conversion of any object to a rounded Double.
 */
package info.jalvorix.taxi.util.math;

import info.jalvorix.taxi.util.text.StringFormater;

import java.math.BigDecimal;

public class Calcular {
	
	public static Double porcentaje (double dividendo, double divisor)
	{
		Double porcen = 0d;
		// With a zero divisor the result is 100 if the dividend is nonzero and 0 otherwise. For
		// example, porcentaje(5, 0) gives 100 and porcentaje(1, 4) gives 25.
		if (divisor != 0) 
		{
		     porcen = (dividendo / divisor) * 100;
		}
		else if (dividendo != 0)
		{
		     porcen = 100d;
		}
		return porcen;
    }
	
	public static Double porcentaje (Double dividendo, Double divisor)
	{
		return porcentaje (dividendo.doubleValue(), divisor.doubleValue());
	}
	
	public static Double porcentaje (Integer dividendo, Integer divisor)
	{
		return porcentaje (dividendo.doubleValue(), divisor.doubleValue());
	}
	
	public static Double porcentaje (int dividendo, int divisor)
	{
		return porcentaje (Integer.valueOf(dividendo).doubleValue(), Integer.valueOf(divisor).doubleValue());
	}
	
	public static Double round (Double number, int decimals)
	{
		return round(number.doubleValue(),decimals);
	}
	
	public static Double round (double number, int decimals)
	{
		// Building the BigDecimal from String.valueOf uses the double's shortest decimal text. So
		// 2.675 rounds to 2.68 at 2 decimals, not to the slightly smaller binary value.
		return new BigDecimal(String.valueOf(number)).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
public static Double convert (Object value, int decimals)
	{
		Double result = null;
		try
		{
			result = Calcular.round(Double.valueOf(value.toString()), decimals);
		}
		catch (NumberFormatException nfe)
		{
			// If toString does not parse, the text is formatted by StringFormater with nine #
			// digits plus one # per decimal after a dot ("#########.##" for 2). Commas in the
			// result become dots before parsing.
			result = Double.valueOf(StringFormater.format(value.toString(), "#########"+(decimals==0?"":"."+StringFormater.space(decimals).replace(' ', '#'))).replaceAll(",","."));
		}
		return result;
	}
	
	
}
