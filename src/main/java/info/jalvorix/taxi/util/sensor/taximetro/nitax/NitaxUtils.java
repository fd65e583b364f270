/*
 * Static helpers that turn raw bytes of taximeter frames into readable values: state codes into
 * fleet codes or labels, byte ranges into bracketed number lists, BCD date fields into a Date, and
 * little-endian groups of two or four bytes into integers and arrays. The command classes call
 * these while they parse a frame in their constructors. estadoTaximetro also reads the light-off
 * flag held in BeanFlota.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.Calendar;
import java.util.Date;

public class NitaxUtils implements Nitax {
	
	/**
	 * Maps a taximeter state byte to the fleet code: 1 gives "1", and 2 and 20 both give "2". Any
	 * other byte, or 1 while the light-off flag is set, gives an empty string rather than null.
	 */
	public static final String estadoTaximetro (byte statusTaxi) {
		String estado = "";
		switch (statusTaxi) {
			case 1:
				// With the light switched off the taxi is not reported as free
				if (!BeanFlota.isNitaxNi110LuzOff()) {
					estado = "1";
				}
				break;
			case 2:
				estado = "2";
				break;
			case 20:
				estado = "2";
				break;
		}
		return estado;
	}
	
	/**
	 * Walks the array from its last byte down, so each field's bytes come out in reverse order.
	 * For 12 bytes, indexes 11-10 form tarifa, 9-8 instalador, 7-4 numeroSerie and 3-0 licencia.
	 * An empty array gives four empty strings.
	 */
	public static final String [] parseDatosTaximetro(byte[] lnit) {
		String licencia = "" ;
		String numeroSerie = "";
		String instalador  = "";
		String tarifa = "";
		for (int i=lnit.length-1; i>=0; i-- ) {
			String value = StringFormater.formatEBCDIC(new Byte(lnit[i]).intValue(),2,0);
			if (i> 9) {
				tarifa = tarifa + value;
			} else if (i> 7) {
				instalador = instalador + value;
			} else if  (i> 3) {
				numeroSerie = numeroSerie + value;
			} else {
				licencia = licencia + value;
			}
		}
		final String [] result = {licencia,numeroSerie,instalador,tarifa};
		return result;
	}

	
	public static final String parseStateToString(byte stateByte) {
		String result= null;
		switch (stateByte) {
			case 	0						:result = "STAND BY"                    ;break; 
			case 	1						:result = "FOR HIRE"                    ;break; 
			case 	2						:result = "HIRED"                       ;break; 
			case 	3						:result = "TO PAY"                      ;break; 
			case 	4						:result = "SUM"                         ;break; 
			case 	13						:result = "MEASURE"                     ;break;
			case 	20						:result = "ARRANGED HIRED"              ;break; 
			case 	21						:result = "ARRANGED TO PAY"             ;break; 
			// Unlisted codes give "N/S " plus the signed value, so byte 0xFF yields "N/S -1"; the
			// result is never null or empty.
			default:result = "N/S "+new Byte(stateByte).intValue();break;
		}
		return result;		
	}
	
	public static final String buffToString(byte[] buff, int offset) {
		return buffToString(buff,offset,buff.length - offset);
	}
	
	/**
	 * Joins signed byte values as "[a,b,c]", with a comma before every value but the first. An
	 * offset at or past the end gives "[]", and the loop stops at the array's end, so an oversized
	 * length is cut short. Example: {1,-2,3} from offset 1 gives "[-2,3]".
	 */
	public static final String buffToString(byte[] buff, int offset, int length) {
		String result = "[";
		if (offset < buff.length) {
			for (int i=offset; i< offset + length && i < buff.length; i++) {
				result+=(result.length()>1 ? (",") : "")+ new Byte(buff[i]).intValue();
			}
		}
		return result+"]";
	}
	
	public static final int byteToInt(byte buff, int offset) {
		// Sign-extends the byte, so 0xF0 becomes -16 before offset is added.
		return new Byte(buff).intValue()+ offset;
	}
	
	public static final int byteToInt(byte buff) {
		return byteToInt(buff,0);
	}
	
	public static final Date byteToDate(byte anyo, byte mes, byte dia, byte hora, byte minuto) {
		Calendar cal = Calendar.getInstance();
		// Each field is BCD: the byte is printed as two hex digits and read back as decimal, so
		// 0x24 gives 24, and a digit above 9 makes Integer.valueOf throw NumberFormatException.
		// The year keeps the current century and adds the two digits to it.
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) / 100 * 100 + Integer.valueOf(String.format("%02x",anyo)));
		cal.set(Calendar.MONTH, Integer.valueOf(String.format("%02x",mes))-1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(String.format("%02x",dia)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(String.format("%02x",hora)));
		cal.set(Calendar.MINUTE, Integer.valueOf(String.format("%02x",minuto)));
		// Zeroed so the seconds and milliseconds of the current time do not leak into the result.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	/**
	 * Reads exactly four bytes, buff[begin] lowest to buff[begin+3] highest, masking each with
	 * 0xFF so signs don't spread; {0x10,0x27,0,0} gives 10000. A top byte of 0x80 or more makes
	 * the int negative.
	 */
	public static final int bytesToDouble(byte[] buff, int begin, int length) {
	    int ret = 0;
	    int i = 3;
	    while( i>=0 ) {
	        ret <<= 8;
	        ret |= (int)buff[i+begin] & 0xFF;
	        i--;
	    }
	    return ret;
	}
	
	public static final int[] bytesToIntArray(byte[] buff, int begin, int length) {
		int[] _int = new int[length];
		for (int i=0; i<length; i++) {
			_int[i]=byteToInt(buff[begin+i]);
		}
		return _int;
	}
	
	/**
	 * The first two bytes are a little-endian hour count; {2,0,30,15} gives 2*3600+30*60+15 =
	 * 9015. The minute and second bytes are read signed.
	 */
	public static final long bytesToLongDate(byte[] buff, int begin) {
	    int ret = 0;
	    int i = 1;
	    while( i>=0 ) {
	        ret <<= 8;
	        ret |= (int)buff[i+begin] & 0xFF;
	        i--;
	    }
	    // Hours (two bytes), minutes, seconds as seconds of day
	    return Long.valueOf(ret*3600+byteToInt(buff[begin+2])*60+byteToInt(buff[begin+3]));
	}
	
	public static final long[] bytesToLongDateArray(byte[] buff, int begin, int length) {
		long[] _long= new long[length];
		for (int i=0; i<length;i++) {
			// Each record takes four bytes, so record i starts at begin+4i.
			_long[i]=bytesToLongDate(buff, begin+(i*4));
		}
		return _long;
	}

	public static final double[] bytesToDoubleArray(byte[] buff, int begin, int offset, int length) {
		double[] _double= new double[length];
		for (int i=0; i<length;i++) {
			// Record i is the four-byte little-endian value at begin+4i, widened to double.
			_double[i]=bytesToDouble(buff, begin+(i*4),0);
		}
		return _double;
		
	}
	
	/**
	 * Unsigned little-endian 16-bit value from buff[begin] and buff[begin+1], from 0 to 65535;
	 * {0xE8,0x03} gives 1000.
	 */
	public static final int bytesToShortDouble(byte[] buff, int begin, int length) {
	    int ret = 0;
	    int i = 1;
	    while( i>=0 ) {
	        ret <<= 8;
	        ret |= (int)buff[i+begin] & 0xFF;
	        i--;
	    }
	    return ret;
	}
	
	public static final double[] bytesToShortDoubleArray(byte[] buff, int begin, int offset, int length) {
		double[] _double= new double[length];
		for (int i=0; i<length;i++) {
			// Record i starts at begin+2i.
			_double[i]=bytesToShortDouble(buff, begin+(i*2),0);
		}
		return _double;
		
	}
	
	public static final String bytesToString(byte[] buff, int begin, int length) {
		// Decodes with the platform default charset.
		return new String(buff,begin,length);
	}
	
	/**
	 * Splits len consecutive fields of length bytes each, with field i starting at begin+i*length.
	 */
	public static final String [] byteToStrings(byte[] buff, int begin, int length, int len) {
		String[] strings = new String[len];
		for (int i=0; i<len;i++) {
			strings[i]=bytesToString(buff,begin+i*length,length);
		}
		return strings;
	}
}
