/*
 * Builds fixed-size text pages in memory and renders them for printers or as RTF. A subclass
 * implements prepare to lay out content, calling addHoja to start each page and the write
 * overloads to place text at column x and line y of a page. Each page is an array of
 * getMaxHeight() lines pre-filled with 87 spaces, so writes overwrite in place. toString then
 * emits every page with a printer-specific prefix, right-trimmed lines, type-dependent line
 * endings and page breaks, while toRTF wraps the same lines in an RTF header.
 */
package info.jalvorix.taxi.util.print;

import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.Vector;

public abstract class PrinterDocument{

	/**
	 * Lines per page returned by getMaxHeight unless a subclass overrides it.
	 */
	private static final int MAX_HEIGHT=43;

	public static final int PAD_LEFT=0;
	public static final int PAD_RIGHT=1;

	/**
	 * ASCII ESC, used to start printer control sequences in toString.
	 */
	private static char ESCAPE = (char)27;
	
	private static String[] noNormalized = {"", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""};

	private static char[] normalized = {};

	

	/**
	 * Pages in creation order; the last one is the current page that getHojaActual returns.
	 */
	protected Vector<StringBuffer[]> vctHojas; 
	protected StringBuffer buffer; 
	
	public PrinterDocument(){
		vctHojas=new Vector<StringBuffer[]>();
		buffer=new StringBuffer();
	}

	protected void addHoja(){
		vctHojas.add(crearHoja());
	}

	/**
	 * Returns null for an index at or past the page count; a negative index still throws from
	 * Vector.get.
	 */
	protected StringBuffer[] getHoja( int hoja ){
		if ( hoja < vctHojas.size() ){
			return (StringBuffer[])vctHojas.get( hoja );
		}
		return null;
	}

	/**
	 * Throws if no page has been added yet, so addHoja must run before the first call.
	 */
	public StringBuffer[] getHojaActual(){
		return vctHojas.get(vctHojas.size()-1);
	}
	
	public abstract void prepare();
	
	public String toRTF(){
		StringBuffer buffer = new StringBuffer();
		// RTF header declaring a single Courier New font, so the fixed-column layout keeps its
		// alignment.
		buffer.append("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fnil\\fcharset0 Courier New;}}\r");
		buffer.append("\\viewkind4\\uc1\\pard\\lang3082\\f0\\fs20                                                                                 \\par\r");
		StringBuffer[] lineas;
		for  (int j=0; j<this.vctHojas.size();j++){
			lineas = getHoja(j);
			for (int k=0; k<lineas.length; k++)
				buffer.append(lineas[k].toString()+ "");
			buffer.append("}");
		}
		return buffer.toString();
	}
	
	protected void write(StringBuffer[] buffer, int x, int y, String text, int maxWidth){
		String texto;
		if (text == null) text = "";
		// Longer text is cut to maxWidth-2 characters plus '*', e.g. maxWidth 10 and a
		// 12-character text give 8 characters and '*', 9 in all; this needs maxWidth of at least 2
		// whenever the text is too long.
		if (text.length()<=maxWidth)
			texto = text;
		else{ 
			texto = text.substring(0, maxWidth - 2)+"*";
		}
		write(buffer, x, y, texto);
	}
	
	protected void write(StringBuffer[] buffer, int x, int y,int value, int maxWidth){
		write(buffer, x, y,value, 0, maxWidth);
	}

	protected void write(StringBuffer[] buffer, int x, int y,long value, int maxWidth){
		write(buffer, x, y,value, 0, maxWidth);
	}


	protected void write(StringBuffer[] buffer, int x, int y,double value, int maxWidth){
		write(buffer, x, y,value, 0, maxWidth);
	}

	protected void write(StringBuffer[] buffer, int x, int y,double value, int dec, int maxWidth){
		StringBuffer mask=new StringBuffer(0);
		mask.append("###,###,###,###,###");
		// The mask gets one '#' per decimal place after the point, e.g. dec 2 gives
		// "###,###,###,###,###.##"; dec 0 adds no point.
		mask.append((dec>0)?".":"");
		mask.append(StringFormater.space(dec).replace(" ", "#"));
		String texto=StringFormater.alignRight( StringFormater.format(value, mask.toString()) ,maxWidth );
		// Starts the text maxWidth minus its length columns to the right of x, so the number ends
		// at column x+maxWidth.
		write(buffer, (maxWidth-texto.length())+x, y , texto);
	}

	protected void write(StringBuffer[] buffer, int x, int y,String text){
		if (text==null){
    		text="";
    	}
		// Lines beyond the page are logged and skipped rather than added.
		if (y<buffer.length){
			StringBuffer sb=buffer[y];
			// replace overwrites exactly text.length() columns and keeps the line length; a write
			// running past the end extends the line, and an x beyond the line length throws.
			if (text.length() > 0)
				sb.replace(x, x+text.length(), text  );
		}else{
			Log.i("Print","línea:"+y+" no disponible");
		}
	}
	
	protected StringBuffer[] crearHoja(){
		// Each page line starts as 87 spaces so any column up to 86 can be overwritten directly.
		StringBuffer[] buffer = new StringBuffer[getMaxHeight()];
		for  (int j=0; j<buffer.length; j++){
			buffer[j]=new StringBuffer(StringFormater.space(87));
		}
		return buffer;
	}

	protected int getMaxHeight(){
		return MAX_HEIGHT;
	}
	

	public String toString(String printerType) {
		StringBuffer buffer = new StringBuffer();
		// A null printerType skips the prefix and every type-specific ending, so lines end with
		// CRLF and no page breaks or terminator are added.
		if (printerType != null){
			if (printerType.equals(""))
			{
				buffer.append(ESCAPE);
				buffer.append("");
			}
			else if (printerType.equals(PrinterManager.PRINTER_EPSON)){
				buffer.append(ESCAPE); buffer.append(""); buffer.append(ESCAPE);buffer.append("");
			}
			else if (printerType.equals(PrinterManager.PRINTER_TICKET)){
				buffer.append(ESCAPE); buffer.append(""); buffer.append(ESCAPE);buffer.append("");
			}
			else if (printerType.equals(PrinterManager.PRINTER_BOX)){
				buffer.append("");
			}
		}
		StringBuffer[] lineas;
		for  (int j=0; j<this.vctHojas.size();j++){
			lineas = (StringBuffer[])this.vctHojas.get(j);
			for (int k=0; k<lineas.length; k++){
				// Each line is normalized, stripped of trailing spaces and control characters,
				// then ended with CR only for the BOX type and the type tested first above, CRLF
				// otherwise.
				buffer.append(rtrim(normalize(lineas[k].toString()))+(PrinterManager.PRINTER_BOX.equals(printerType)||"".equals(printerType)?"\r":"\r\n"));
			}
			// A form feed ejects each page for these types.
			if (printerType != null && (printerType.equals("") || printerType.equals(PrinterManager.PRINTER_EPSON)))
				buffer.append("\f");
		}
		if (printerType != null && printerType.equals(PrinterManager.PRINTER_BOX))
			buffer.append("]");
		return buffer.toString();
	}

	public String toPrinter(String texto) {
		StringBuffer buffer = new StringBuffer();
		String c;
		for (int j = 0; j < texto.length(); j++) {
			// Works one character at a time, turning each CR into '|' and replacing each LF.
			c = texto.substring(j, j+1);
			if (c.equals("\n"))
				c = "";
			else if (c.equals("\r"))
				c = "|";
			buffer.append(c);
		}
		return buffer.toString();
	}

	protected String getNotNullString( String text ){
		return text==null?"":text;
	}


	public static String rtrim( String text ) {
	    StringBuffer sb = new StringBuffer(text);
	    // Treats every character at or below space as trailing whitespace, so trailing tabs, CR
	    // and LF go too; an all-blank string becomes empty.
	    while ((sb.length() > 0) && (sb.charAt(sb.length() - 1) <= ' '))
	        sb.setLength(sb.length() - 1);
	    return sb.toString();
	}
	
	
	protected String normalize(String s) {
		String normalizados = s;
		// Pairs each pattern with the character at the same index and stops at the shorter of the
		// two arrays; replaceAll treats each entry as a regular expression.
		for (int i=0; i<noNormalized.length && i<normalized.length; i++)
			normalizados = normalizados.replaceAll(noNormalized[i], String.valueOf(normalized[i]));
		return normalizados;
	}
	
	protected String convertEncoding(Object originalStr, String encoding) {
		String newStr = "";
		if (originalStr != null)
			try {
				// Round-trips the text through the charset, so characters it cannot encode come
				// back as the replacement character; an unknown charset name throws and falls back
				// to the trimmed original.
				newStr = new String(originalStr.toString().getBytes(encoding), encoding);
			} catch (Exception e) {
				newStr = (originalStr != null) ? originalStr.toString().trim() : newStr;
			}
		return newStr;
	}
	
	protected String getEncoding(){
		return "ISO-8859-1";	
	}

	
}
