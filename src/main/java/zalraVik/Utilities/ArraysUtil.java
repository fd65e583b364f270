/*
 * Array helpers: little-endian conversion between byte and int arrays, growing arrays while
 * keeping their contents, removing one element into a new typed array, and linear search. Growing
 * and removing return new arrays and leave the passed one as it is; removeElement only builds
 * arrays of the element types getObjectArray supports.
 */
package zalraVik.Utilities;

import android.graphics.Point;

import java.io.File;

public class ArraysUtil {
	public static int[] byte2int(byte[] data) {
		// Only whole groups of four bytes are read; 10 bytes give 2 ints and the last 2 bytes are
		// dropped.
		int iLen = data.length >>> 2;
	    int[] result = new int[iLen];
	    for (int i = 0; i < iLen; i++) {
	        int offset = (i << 2);
	        // Masking with 0xFF stops sign extension, so byte -1 adds 255 instead of setting all
	        // high bits.
	        int b0 = data[offset++] & 0xFF;
	        int b1 = data[offset++] & 0xFF;
	        int b2 = data[offset++] & 0xFF;
	        int b3 = data[offset++] & 0xFF;
	        // Little-endian: bytes 1, 0, 0, 0 give 1, and 0, 1, 0, 0 give 256.
	        result[i] = (b0 << 0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
	    }
	    return result;
	}
	
	public static byte[] int2byte(int[] data) {
	    // Each int becomes four bytes, lowest first, the inverse of byte2int.
	    byte[] result = new byte[data.length << 2];
	    for (int i = 0; i < data.length; i++) {
	        int d = data[i];
	        int offset = (i << 2);
	        result[offset++] = (byte) ((d >>> 0) & 0xFF);
	        result[offset++] = (byte) ((d >>> 8) & 0xFF);
	        result[offset++] = (byte) ((d >>> 16) & 0xFF);
	        result[offset++] = (byte) ((d >>> 24) & 0xFF);
	    }
	    return result;
	}

	public static boolean[] redimPreserve(boolean[] array, int n) {
		// Only grows: when n is not larger than the current length the same array comes back, so
		// no overload here ever shrinks.
		if (n > array.length) {
			boolean[] tempVar = new boolean[n];

			if (array != null) System.arraycopy(array, 0, tempVar, 0, Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}

	public static byte[] redimPreserve(byte[] array, int n) {
		if (n > array.length) {
			byte[] tempVar = new byte[n];

			if (array != null) System.arraycopy(array, 0, tempVar, 0, Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}
	
	public static int[] redimPreserve(int[] array, int n) {
		if (n > array.length) {
			int[] tempVar = new int[n];

			if (array != null) System.arraycopy(array, 0, tempVar, 0, Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}
	
	public static long[] redimPreserve(long[] array, int n) {
		if (n > array.length) {
			long[] tempVar = new long[n];

			if (array != null) System.arraycopy(array, 0, tempVar, 0, Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}
	
	public static float[] redimPreserve(float[] array, int n) {
		if (n > array.length) {
			float[] tempVar = new float[n];

			if (array != null) System.arraycopy(array, 0, tempVar, 0, Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}
	
	public static Object[] redimPreserve(Object[] array, int n) {
		if (n > array.length) {
			Object[] tempVar = new Object[n];

			if (array != null) System.arraycopy(array, 0, tempVar, 0, Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}
	
	/**
	 * Old elements move to the end and the new empty slots sit at the front; [a, b] with n = 4
	 * becomes [null, null, a, b].
	 */
	public static Object[] redimPreserveTop(Object[] array, int n) {
		if (n > array.length) {
			Object[] tempVar = new Object[n];

			if (array != null) System.arraycopy(array, 0, tempVar, Math.abs(tempVar.length - array.length), Math.min(array.length, tempVar.length));

			array = tempVar;
		}

		return array;
	}

	/**
	 * Returns a new array one shorter without the element at iPos, e.g. [a, b, c] with iPos 1
	 * gives [a, c]; returns null when array is null, iPos is not below its length, or oClass is
	 * unsupported.
	 */
	public static <T> T[] removeElement(T[] array, int iPos, Class<T> oClass) {
        T[] arrayCast = null;

        if ((array != null) && (iPos < array.length)) {
            arrayCast = getObjectArray(array.length - 1, oClass);
        	if (arrayCast != null) {
                System.arraycopy(array, 0, arrayCast, 0, iPos);
                // Skipped when iPos is the last index, since no tail remains to copy.
                if (arrayCast.length > iPos) System.arraycopy(array, iPos + 1, arrayCast, iPos, array.length - iPos - 1);
            }
        }

        return arrayCast;
	}
	
	public static int search(int[] array, int iKey) {
		int iPos = -1;
		
		if (array != null) {
	        for (int i = 0, n = array.length; i < n; i++) {
	            if (array[i] == iKey) {
	            	iPos = i;
	            	break;
	            }
	        }
		}
		
		return iPos;
	}
	
	/**
	 * Gives the first matching index or -1; a non-null key matches by equals, a null key finds the
	 * first null slot.
	 */
	public static int search(Object[] array, Object oKey) {
		int iPos = -1;
		
		if (array != null) {
	        for (int i = 0, n = array.length; i < n; i++) {
	            if (oKey != null) {
	            	if (oKey.equals(array[i])) {
	            		iPos = i;
	            		break;
	            	}
	            } else {
		            if (array[i] == oKey) {
		            	iPos = i;
		            	break;
		            }            	
	            }
	        }
		}
		
		return iPos;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] getObjectArray(int iSize, Class<T> oClass) {
		T[] arrayCast = null;
		
		if (oClass.equals(File.class)) {
			File[] array = new File[iSize];
			arrayCast = (T[])array;
			
		} else if (oClass.equals(Object.class)) {
			Object[] array = new Object[iSize];
			arrayCast = (T[])array;
			
		} else if (oClass.equals(Point.class)) {
			Point[] array = new Point[iSize];
			arrayCast = (T[])array;
			
		} else if (oClass.equals(String.class)) {
			String[] array = new String[iSize];
			arrayCast = (T[])array;
			
		}
		
		return arrayCast;
	}
}
