package info.jalvorix.taxi.util.math;

/**
 * Funciones númericas varias.
 */
public class NumberUtils {
   
   /**
    * Redondea un double a un número de decimales especificado.
    * 
    * @param valorNumerico
    *         valor numérico a redondear
    * @param decimales
    *         número de decimales de la parte decimal del número
    * @return valor numérico redondeado
    */
   public static final double round (final double valorNumerico, final int decimales)
   {
      
      // A negative count would give a power of ten below 1, which the long cast truncates to 0.
      if (decimales < 0) 
      {
         throw (new IllegalArgumentException ());
      }
      
      final long factor = (long)(Math.pow (10, decimales));
      // This multiplies the binary double, so 1.005 at 2 decimals gives 1.0. Math.round rounds
      // ties upward, so -2.5 at 0 decimals gives -2.
      final long tmp = Math.round (valorNumerico * factor);
      
      return (double)(tmp) / factor;
   }
   
   
   /**
    * Non-numeric text yields 0 instead of an exception, but null still throws NullPointerException
    * from Double.valueOf.
    */
   public static final Double convert (String texto)
   {
	      Double total = 0d;
	      try
	      {
	    	  total = Double.valueOf(texto); 
	    	  
	      }
	      catch (NumberFormatException nfe)
	      {
	    	  
	      }
	      return total;
   }
   
   
   
}
