/*
 * Parses a display frame whose text starts at byte 10 and classifies it by bytes 5 and 7 as a fare
 * amount, a supplement or a status. Amounts and supplements are parsed as numbers and pushed into
 * IrACobrar. All the work happens in the constructor.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import android.util.Log;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.persist.IrACobrar;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;

public class DisplayNitaxCommand extends AbstractNitaxCommand {

	public static final int TIPO_SIN_CATALOGAR = 0;
	public static final int TIPO_IMPORTE = 1;
	public static final int TIPO_SUPLEMENTOS = 2;
	private static final byte INFO_SUPLEMENTO = 0x2a;
	private static final byte INFO_IMPORTE = 0x39;
	private static final byte DATO_CARRERA = 0x01;
	private static final byte INFO_ESTADO = 0x10;
	
	int tipo = TIPO_SIN_CATALOGAR;
	String value = null;
	String estado = null;
	

	public DisplayNitaxCommand(byte cmd[]) {
		processCommand(cmd);
	}
	
	@Override
	public void processCommand(byte[] cmd) {
		// A frame shorter than 10 bytes makes this throw; the text uses the platform default
		// charset.
		value = new String(cmd, 10, cmd.length - 10);

        Log.d("DisplayNitaxCommand", "value:" + value);
 
		
		if (cmd[5] == DATO_CARRERA) {
			if (cmd[7]==INFO_IMPORTE) {
				tipo=TIPO_IMPORTE;
				// Double.valueOf accepts surrounding spaces but throws NumberFormatException if
				// the text is not a number.
				IrACobrar.setImporteNitaxNI110(Double.valueOf(value));				
			} else if (cmd[7]==INFO_SUPLEMENTO) {
				tipo=TIPO_SUPLEMENTOS;
				IrACobrar.setSuplementoNitasxNI110(Double.valueOf(value));
			} else if (cmd[7]==INFO_ESTADO) {
				if (value.trim().equals("P") )
					;
				if (value.trim().equals("L") ) {
					estado ="1";
                    Log.d("DisplayNitaxCommand", "ANDRES: 'ESTADO' tenemos libre ('L'), value: " + value);
				}
				else
                	Log.d("DisplayNitaxCommand", "ANDRES: 'ESTADO' tenemos: "+estado);

			}
		}
        // Runs for any frame kind and overrides an "L" status, leaving estado "2" and setting the
        // light-off flags.
        if (BeanFlota.isBotonLuz() == false && value.trim().equals("OFF") ){
            estado ="2";
            BeanFlota.setNitaxNi110LuzOff(true);
            IrACobrar.setOffNI110(true);
        }
		// The length argument runs past the array's end, so buffToString lists bytes 3 through the
		// last one.
		toString = "[DISPLAY "+NitaxUtils.buffToString(cmd,3,cmd.length-1)+"("+tipo+") "+value+(estado!=null?" Estado "+estado:"")+"]";
        Log.d("DisplayNitaxCommand", "ANDRES: 'ESTADO' "+toString);
		if (toString.startsWith("[DISPLAY [12,"))
			;
	}
	public int getTipo() {
		return tipo;
	}

	public String getValue() {
		return value;
	}
	
	public String getEstado() {
		return estado;
	}

	@Override
	public int idCommand() {
		return CMD_DISPLAY;
	}

}
