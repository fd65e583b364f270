/*
 * Prints sample tickets through an ESCPOSPrinter created for the ISO-8859-15 character set, which
 * holds the euro sign and the accented Spanish and Catalan letters used. receipt prints a fixed
 * list of items and amounts in 32-character lines. The sample methods each start with receipt and
 * then add thank-you lines or barcodes. imageTest prints one bitmap.
 */
package info.jalvorix.taxi.util.print;

import com.sewoo.jpos.printer.ESCPOSPrinter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/*******************************************************************************
 * ESCP2 Emulation Sample
 ******************************************************************************/
public class ESCPSample2 {
	private final char ESC = 0x1b;
	private final char LF = 0x0a;
	private ESCPOSPrinter posPtr;

	public ESCPSample2() {
		posPtr = new ESCPOSPrinter("ISO-8859-15");    // for European region
	}

	public void receipt() throws UnsupportedEncodingException {

		// Lines are padded to 32 characters: "consumición" (11) plus 15 spaces plus "10.00" (5)
		// plus "€" is 32.
		posPtr.printNormal("             Ticket             ");
		posPtr.printNormal("");
		posPtr.printString("Gracias por confiar en nosotros ");

		posPtr.printNormal("consumición               10.00\u20AC");  // \u20AC : EURO
		posPtr.printNormal("Camión                    10.00\u20AC");
		posPtr.printNormal("L'illa                    20.00\u20AC");  // ' is no problem
		posPtr.printNormal("altra consumicò          30.00\u20AC");
		posPtr.printNormal("LIMONES                   40.00\u20AC");
		posPtr.printNormal("limon                     50.00\u20AC");
		posPtr.printNormal("MERCA                    150.00\u20AC");
		posPtr.printNormal("");
		 
		posPtr.printNormal("Total                    157.50\u20AC");
		posPtr.printNormal("Pago                     200.00\u20AC");
		// The change is the payment minus the total: 200.00 - 157.50 = 42.50.
		posPtr.printNormal("Cambio                    42.50\u20AC");
	}	

	public void sample1() throws UnsupportedEncodingException {
		receipt();
		posPtr.printNormal("***********!GRACIAS! ***********");
		posPtr.printString("           !GRACIAS!            ");
		posPtr.printNormal("***********!GRACIAS! ***********");
		posPtr.printString("***********!GRACIAS! ***********");
		posPtr.printNormal("***********!GRACIAS! ***********");
		posPtr.printString("***********!GRACIAS! ***********");
		posPtr.printNormal("***********!GRACIAS! ***********");
		posPtr.printString("***********!GRACIAS! ***********");
		posPtr.printNormal("***********!GRACIAS! ***********");
		posPtr.printString("***********!GRACIAS! ***********");
		// Three blank 32-character lines add space after the text.
		posPtr.printString("                                ");
		posPtr.printString("                                ");
		posPtr.printString("                                ");
	}

	public void sample2() throws UnsupportedEncodingException {
		receipt();
		// A single barcode with the same data and parameters as the first barcode in sample3.
		posPtr.printBarCode("1234567890", 109, 40, 2, 1, 2);
		posPtr.printNormal("");
	}

	public void sample3() throws UnsupportedEncodingException {
		receipt();
		// Every barcode here uses the same size parameters; only the data and the second argument
		// change.
		posPtr.printBarCode("1234567890", 109, 40, 2, 1, 2);
		posPtr.printBarCode("", 110, 40, 2, 1, 2);
		posPtr.printBarCode("", 107, 40, 2, 1, 2);
		
		posPtr.printBarCode("{ACODE 128", 111, 40, 2, 1, 2);
		posPtr.printBarCode("{BCode 128", 111, 40, 2, 1, 2);
		
		posPtr.printBarCode("", 111, 40, 2, 1, 2);
		posPtr.printBarCode("", 108, 40, 2, 1, 2);
		posPtr.printNormal("");
	}

	public void imageTest() throws IOException {
		// Bit Image
		posPtr.printBitmap("file:///android_res/drawable/salou_logo_snoepys_640_288.png", 1);
	}
}
