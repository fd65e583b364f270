package info.jalvorix.taxi.util.text;

import info.jalvorix.taxi.util.error.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Utilidades para el formateo de cadenas: alineación, máscaras para números y fechas, ...
 */
public class StringFormater {
	
	public static final Locale DEFAULT_LOCALE = new Locale("ES", "es");
	
	public static final int nLEFT_ALIGN = 0;
	public static final int nCENTER_ALIGN = 1;
	public static final int nRIGHT_ALIGN = 2;

	public static final String cNEG_SUFFIX = "}JKLMNOPQR"; 
	
    /**
     * The two-character pairs come first so that "\r\n" or "\n\r" counts as one break, not two
     * with an empty line between.
     */
    private static final Pattern pattern = Pattern.compile("\n\r|\r\n|\n|\r");
   
    
	public static List<String> splitLines(Object value) {
    	// With a positive limit Pattern.split keeps trailing empty lines.
    	return splitLines(value, Integer.MAX_VALUE);
    }

    public static List<String> splitLines(Object value, int lines, int charsLine) {
    	List<String> lst = Arrays.asList(split(value.toString(), lines, pattern));
    	if (charsLine > 0) {
    		List<String> l = new ArrayList<String>();
    		for (Iterator<String> iterator = lst.iterator(); l.size() < lines && iterator.hasNext();) {
    			String string = iterator.next().toString().trim();
    			if (string.length() <= charsLine) {
    				l.add(string);
    			} else {
					for (int i = 0; l.size() < lines && i < string.length();) {
						if (i + charsLine >= string.length()) {
		    				l.add(string.substring(i));
		    				i = i + charsLine;
						} else {
			    			// The window is broken at its last space, which is consumed; a window
			    			// with no space is cut hard at charsLine.
			    			int j = string.substring(i, i + charsLine).lastIndexOf(" ");
			    			l.add(string.substring(i, (j != -1 ? j : charsLine) + i));
			    			i = i + (j > -1 ? j + 1 : charsLine);
						}
					}
    			}
    			lst = l;
    		}
    	}    	
    	return lst;
    }

    public static List<String> splitLines(Object value, int lines) {
    	return Arrays.asList(split(value.toString(), lines, pattern));
    }

    public static String[] split(String value, int lines, Pattern pattern) {
    	return pattern.split(value, lines);
    }

    /**
     * Formatea una fecha de acuerdo con la máscara indicada
     * @param date
     * @param cMask
     * @return
     */
	public static String format(Date date, String cMask) {
		
		String result = "";
		
		// A null date gives an empty string.
		if (date != null) {
			// creamos el conversor correspondiente a la máscara
			SimpleDateFormat d = new SimpleDateFormat(cMask);
			// realizamos la conversión
			StringBuffer cResult = new StringBuffer(cMask.length());
			result = d.format(date, cResult, new FieldPosition(0)).toString();
		}
		
		return result;
	}
	
	/**
	 * Alinea un cadena a la izquierda
	 * 
	 * @param cSource
	 * @param nLength
	 * @return
	 */
	public static String alignLeft(String cSource, int nLength) {
		return StringFormater.align(cSource,nLength,nLEFT_ALIGN,true);
	}

	/**
	 * Alinea una cadena al centro del espacio disponible
	 * 
	 * @param cSource
	 * @param nLength
	 * @return
	 */
	public static String alignCenter(String cSource, int nLength) {
		return StringFormater.align(cSource,nLength,nCENTER_ALIGN,true);
	}

	/**
	 * Alinea una cadena a la derecha
	 * 
	 * @param cSource
	 * @param nLength
	 * @return
	 */
	public static String alignRight(String cSource, int nLength) {
		return StringFormater.align(cSource,nLength,nRIGHT_ALIGN,true);
	}

	/**
	 * Alinea una cadena en función del tipo de alineación indicado
	 * 
	 * @param cSource
	 * @param nLength
	 * @param nAlignType
	 * @return
	 */
	public static String align(String cSource, int nLength, int nAlignType, boolean spaces) {
		StringBuffer cResult;
		
		if (cSource == null){
			cSource = "";
		}
		
		if (cSource.length() > nLength){
			if (nAlignType == nRIGHT_ALIGN){
				// Right alignment keeps the last nLength characters instead.
				cResult = new StringBuffer(cSource.substring(cSource.length()-nLength));
			}else {
				int cut;
				// A longer source is cut at the last space or hyphen within the first nLength
				// characters, dropping that separator and all after it; "hola mundo" at 7 gives
				// "hola" plus three spaces. A separator only at index 0, or none, means a plain
				// cut at nLength.
				if ((cut=Math.max(cSource.substring(0,nLength).lastIndexOf(' '), cSource.substring(0,nLength).lastIndexOf('-'))) > 0){
					cResult = new StringBuffer(cSource.substring(0,cut) + (spaces ? space(nLength - cut) : ""));
				}else {
					cResult = new StringBuffer(cSource.substring(0,nLength));
				}
			}
		}else{
			int nStart = 0;
			int nCount;
			int nLengthSource = cSource.length();
			
			switch (nAlignType){
			case 0: nStart = 0; break;
			// An odd leftover space goes to the right: 3 characters in 10 give 3 spaces before and
			// 4 after.
			case 1: nStart = (nLength - nLengthSource)/2; break;
			case 2: nStart = nLength - nLengthSource; break;
			}
			
			cResult = new StringBuffer(space(nStart));
		
			for (nCount=0;nCount<nLengthSource;nCount++){
				cResult.append(cSource.charAt(nCount));
			}
			
			if (spaces) {
				cResult = cResult.append(space(nLength-cResult.length()));
			}
		}
		
		return(cResult.toString());
	}
	
	/**
	 * Devuelve una cadena de espacios de la longitud indicada;
	 * 
	 * @param nLength
	 * @return
	 */
	public static String space(int nLength){
		// A length of zero or less returns an empty string.
		StringBuffer cResult = new StringBuffer(0);
		
		for (int nCount=0; nCount<nLength; nCount++) {
			cResult.append(" ");
		}
		
		return(cResult.toString());
	}

	/**
	 * Formatea un entero de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(int nNumber, String cMask){
		return(format(Double.valueOf(nNumber),cMask));
	}

	/**
	 * Formatea un entero de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(Integer nNumber, String cMask){
		// A null value is formatted as 0.
		return format(nNumber == null ? 0 : nNumber.doubleValue(), cMask);
	}
	
	/**
	 * Formatea un flotante de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(float nNumber, String cMask){
		return(format(Float.valueOf(nNumber),cMask));
	}
	
	/**
	 * Formatea un flotante de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(Float nNumber, String cMask){
		return(format(nNumber.doubleValue(),cMask));
	}
	
	/**
	 * Formatea un flotante (doble precisión) de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(Double nNumber, String cMask){
		return format(nNumber == null ? 0 : nNumber.doubleValue(), cMask);
	}

	/**
	 * Formatea un flotante expresado como cadena de acuerdo con la máscara indicada
	 * @param cNumber
	 * @param cMask
	 * @return
	 */
	public static String format(String cNumber, String cMask){
		return(format(parseStringToDouble(cNumber), cMask));
	}
	
	/**
	 * Formatea un número de coma flotante de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(double nNumber, String cMask){
		return(format(nNumber,cMask,DEFAULT_LOCALE));
	}

	/**
	 * Formatea un número de coma flotante de acuerdo con la máscara indicada
	 * 
	 * @param nNumber
	 * @param cMask
	 * @return
	 */
	public static String format(double nNumber, String cMask, Locale locale){
		
		String cResult;
		
		// The value is clamped to what the mask can show: '#' and '0' count as 9 for the maximum, and the
		// minimum replaces the first two mask characters with "-9". For "###.##" the range is
		// -99.99 to 999.99; a one-character mask has minimum 0.
		nNumber = Math.min(nNumber,createDouble(cMask,true));
		nNumber = Math.max(nNumber,createDouble(cMask,false));
		
		// creamos el conversor correspondiente a la máscara
		DecimalFormat d = new DecimalFormat(cMask, new DecimalFormatSymbols(locale));
		// ajustamos los decimales al patrón de máscara
		int pos = cMask.indexOf('.');
		// Every character after the point counts, so "#.##" always prints two decimals even where
		// '#' alone would drop trailing zeros.
		if (pos != -1) d.setMinimumFractionDigits(cMask.substring(pos+1,cMask.length()).length());
		// realizamos la conversión
		cResult = d.format(nNumber);
		
		return(cResult);
	}

	/**
	 * Formatea un número de coma flotante de acuerdo con la máscara indicada
	 * 
	 * @param number
	 * @param cMask
	 * @return
	 */
	public static String format(Number number, String cMask) {
		return format(number.doubleValue(), cMask);
	}
	
	protected static double createDouble(String cMask, boolean bpositivo) {
		
		String cResult = cMask.replace('#','9').replace('0','9');
		
		if (!bpositivo){
			if (cResult.length()> 1){
				cResult = "-9" + cResult.substring(2,cResult.length());
			}else{
				cResult = "0";
			}
		}
		
		return Double.parseDouble(parseMaskToDouble(cResult));
	}
	
	
	/**
	 * Removes grouping commas so the mask text can be parsed as a number.
	 */
	public static String parseMaskToDouble(String cMask) {
		StringBuffer buf = new StringBuffer();
		for (int n=0; n<cMask.length(); n++) {
			if (cMask.charAt(n) != ',') {
				buf.append(cMask.charAt(n));
			}
		}
		return	buf.toString();
	}
	
	public static Double parseStringToDouble(String numero) {
		
		Double result = 0.0;
		
		/*
		 * Si se encuentra punto y coma hay que transformar la cadena a forma anglosajona
		 */
		if (numero.indexOf(".") != -1 && numero.indexOf(",") != -1) {
			numero = numero.replaceAll("\\.", "");
			numero = numero.replaceAll(",", ".");
		
		/*
		 * Si se encuentra coma y no punto, la coma es el separador decimal
		 */
		} else if (numero.indexOf(".") == -1 && numero.indexOf(",") != -1) {
			numero = numero.replaceAll(",", ".");
		}
					
		try {
			result = Double.valueOf(numero);  
		} catch (NumberFormatException e) {
		}
		
		return result;
	}
	
	/**
	 * Capitaliza una cadena: pone en mayúscula el primer carácter
	 * 
	 * @param cSource
	 * @return
	 */
	public static String capitalize(String cSource){
		// Needs at least one character; an empty string makes substring(0,1) throw.
		return(cSource.substring(0,1).toUpperCase().concat(cSource.substring(1,cSource.length())));
	}
	
	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param nNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(int nNumber, int nLength, int nDecimals){
		return formatEBCDIC(Double.valueOf(nNumber),nLength,nDecimals);
	}
	
	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param nNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(float nNumber, int nLength, int nDecimals){
		return formatEBCDIC(Float.valueOf(nNumber).doubleValue(),nLength,nDecimals);
	}
	
	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param nNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(Integer nNumber, int nLength, int nDecimals){
		return formatEBCDIC(nNumber.doubleValue(),nLength,nDecimals);
	}
	
	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param nNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(Float nNumber, int nLength, int nDecimals){
		return formatEBCDIC(nNumber.doubleValue(),nLength,nDecimals);
	}

	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param nNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(Double nNumber, int nLength, int nDecimals){
		return formatEBCDIC(nNumber.doubleValue(),nLength,nDecimals);
	}

	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param cNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(String cNumber, int nLength, int nDecimals){
		return formatEBCDIC(Double.valueOf(cNumber),nLength,nDecimals);
	}
	
	/**
	 * Convirte un número alineándolo e la derecha y rellenando con ceros no significativos, 
	 * con la progpiedad que los valores negativos se indican sustituyendo el último dígito 
	 * por un carcter especial.
	 * @param nNumber
	 * @param nDecimals
	 * @return
	 */
	public static String formatEBCDIC(double nNumber, int nLength, int nDecimals){
		
		boolean bNeg;
		StringBuffer cMask;
		StringBuffer cResult;
		
		if (nNumber<0){
			bNeg = true;
		}else{
			bNeg = false;
		}
		
		nNumber = Math.abs(nNumber);
		
		// creamos la máscara para convertir el número
		cMask = new StringBuffer(0);
		
		// The mask has nLength digit positions plus one for the point, placed after
		// nLength-nDecimals integer digits; nDecimals 0 gives only '#'.
		for (int nCount=0; nCount<nLength+(nDecimals>0 ? 1 : 0); nCount++) {
			if (nDecimals != 0 && nCount==nLength-nDecimals){
				cMask.append(".");
			}else{
				cMask.append("#");
			}
		}
		
		// formatamos el número aplicando la máscara
		cResult = new StringBuffer(StringFormater.format(nNumber,cMask.toString()));
		
		// eliminamos la coma decimal...
		if (nDecimals > 0){
			// The Spanish locale writes the decimal separator as a comma, which is why a comma,
			// not a point, is removed here.
			cResult.deleteCharAt(cResult.lastIndexOf(","));
		}
		
		// aplicamos las condiciones para negativos
		if (bNeg){
			// The last digit (0-9) of a negative number is replaced by the character at that index
			// in cNEG_SUFFIX, so the sign needs no extra column. For -12.5 with nLength 5 and
			// nDecimals 2 the mask is "###.##", "12,50" loses its comma to "1250", becomes "125}"
			// and is padded to "0125}".
			int nSuffix = Integer.valueOf(cResult.substring(cResult.length()-1));
			cResult = cResult.deleteCharAt(cResult.length()-1);
			cResult = cResult.append(cNEG_SUFFIX.substring(nSuffix,nSuffix+1));
		}
		
		return(StringFormater.alignRight(cResult.toString(),nLength).replace(' ','0'));
	}
	
	/**
	 * Obtiendo una lista con las líneas que ocuparia un String puesto en un numero de columnas
	 * @param buffer - Datos a insertar
	 * @param width - Longitud de la columna
	 * @return
	 */
	public static final List<String> wrapLine(String buffer, final int width) {
		final List<String> list = new ArrayList<String>();

		String buf = buffer.toString();
		String b;
		while (buf.length() > 0) {
			// Text starting with "<" after trimming is never split and becomes one line whatever
			// its length. Each chunk ends at a space or hyphen because align is called without
			// padding.
			if (buf.length() > width && !buf.trim().startsWith("<")) {
				b = StringFormater.align(buf, width, 0, false);
				buf = buf.substring(b.length());
				list.add(b.trim());
			} else {
				list.add(buf.trim());
				break;
			}
		}

		return list;
	}
	
	/**
	 * Formatea datos para un ancho fijo, cortando por el tamaño indicado
	 * @param buffer
	 * @param width
	 * @return
	 */
	public static final List<String> wrapLineAchoFijoUltima(String buffer, final int width) {
		final List<String> list = new ArrayList<String>();

		String buf = buffer.toString();
		String b;
		while (buf.length() > 0) {
			if (buf.length() > width && !buf.trim().startsWith("<")) {
				b = buf.substring(0, width);
				buf = buf.substring(b.length());
				list.add(b);
				Log.w("StringFormater", "ticket: " + b.length() + b);
			} else {
				final int longFinal = buf.length();
				// StringUtils.repeat adds nothing for a non-positive count, so a remainder kept
				// whole because it starts with "<" may exceed width.
				final int agregarDerecha = width - longFinal;
				buf = buf + StringUtils.repeat(" ", agregarDerecha);				
				list.add(buf);
				Log.w("StringFormater", "ticket última: " + buf.length() + buf);

				break;
			}
		}

		return list;
	}

	/**
	 * Formatea datos para un ancho fijo, cortando por el tamaño indicado, pero intentando
	 * no cortar por la mitad de las palabras
	 * @param buffer
	 * @param width
	 * @return
	 */
	public static final List<String> wrapLineAchoFijoSinCortar(String buffer, final int width) {
		final List<String> list = new ArrayList<String>();

		String buf = buffer.toString();
		String b;
		while (buf.length() > 0) {
			if (buf.length() > width && !buf.trim().startsWith("<")) {
				int corte = width;
				// The character just past the window is checked first, so a space there allows a
				// full-width cut. Otherwise the cut moves back to just before the nearest space,
				// which then starts the next line; with no space found before index 1 the cut
				// falls back to width.
				String ultimoCaracter = buf.substring(corte, corte+1);
				while (!ultimoCaracter.equals(" ")) {
					ultimoCaracter = buf.substring(corte-1, corte);
					corte--;
					if (corte == 1) {
						corte = width;
						ultimoCaracter = " ";
					}
				}
				b = buf.substring(0, corte);
				buf = buf.substring(b.length());
				
				int longFinal = b.length();
				int agregarDerecha = width - longFinal;
				
				String b1 = b + StringUtils.repeat(" ", agregarDerecha);
				list.add(b1);
				Log.w("StringFormater", "ticket: " + b1.length() + b1);
			} else {
				final int longFinal = buf.length();
				final int agregarDerecha = width - longFinal;
				buf = buf + StringUtils.repeat(" ", agregarDerecha);				
				list.add(buf);
				Log.w("StringFormater", "ticket última: " + buf.length() + buf);

				break;
			}
		}

		return list;
	}
	
	public static final String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
 
		String line = null;
		try {
			// readLine strips line terminators, so lines are joined with no separator. On an
			// IOException the text read so far is returned, and the stream is closed either way.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
 
		return sb.toString();
	}
}
