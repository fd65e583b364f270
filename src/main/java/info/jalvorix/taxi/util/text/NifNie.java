package info.jalvorix.taxi.util.text;

public class NifNie {

    public static final String STRING_EMPTY = "";
    /**
     * Check-letter table indexed by number modulo 23, so the order of the letters matters.
     */
    public static final String CHARS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";

    /**
     * A string of only whitespace counts as empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String removeNoDigits(String text) {
        if (text == null) {
            throw new NullPointerException("Referencia nula en el parametro 1 text");
        }
        return text.replaceAll("\\D+", "");
    }

    /**
     * Returns false for null or blank input, for fewer than 7 digits after the first character, or
     * on any exception. The check letter is taken from index 8 onward. An X, Y or Z prefix counts
     * as the digit 0, 1 or 2.
     */
    public static boolean isNifNieOk(String nifnie) {

        if (isNullOrEmpty(nifnie)) {
            return false;
        }

        String numeros, numerosReales, letraFin, letraInicial, letraFinCal;

        try {
            numeros = nifnie.substring(0, nifnie.length() - 1);
            numerosReales = removeNoDigits(numeros.substring(1));
            if (numerosReales.length() < 7) {
                return false;
            }
            letraFin = nifnie.substring(8, nifnie.length());
            letraInicial = nifnie.substring(0, 1);
            System.out.println(letraInicial + "numeros: " + numeros);
            if (letraInicial.equals("X") || letraInicial.equals("Y") || letraInicial.equals("Z")) {
                numeros = "XYZ".indexOf(letraInicial) + nifnie.substring(1, nifnie.length() - 1);
                System.out.println(letraInicial + "numeros" + numeros);
            }
            // A non-digit leading character makes parseInt throw, and the catch below turns that
            // into false.
            letraFinCal = STRING_EMPTY + letraNIF(Integer.parseInt(numeros));
            System.out.println(letraFinCal + letraFin);
            return letraFin.equals(letraFinCal) ? true : false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, 12345678 % 23 = 14, which gives 'Z'. A negative number gives a negative index
     * and throws.
     */
    public static char letraNIF(int nifNumber) {
        return CHARS_NIF.charAt(nifNumber % 23);
    }
}
