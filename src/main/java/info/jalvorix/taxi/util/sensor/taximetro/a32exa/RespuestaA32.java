package info.jalvorix.taxi.util.sensor.taximetro.a32exa;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilidades para interpretar las respuestas del taximetro A32.
 * 
 */
public class RespuestaA32 {


	/**
	 * Devuelve el importe de la respuesta como texto con punto decimal
	 * antes de los dos ultimos digitos.
	 */
	public static String extraerImporte(String respuesta) {
        //Sacar el importe a partir del formato de respuesta del A32
        String aux = respuesta.trim()
                .replace("> OK ", "");
        int len = aux.length();
        // Inserta el punto antes de los dos ultimos digitos: "> OK 1234" da "12.34", "45" da ".45"
        // y una respuesta vacia da ".".
        if(len>2){
            aux = aux.substring(0, len -2) +"."+ aux.substring(len -2);
        }else{
            aux = "."+ aux;
        }
        return aux;
	}

    public static int extraerEntero(String respuesta) {
        //Sacar el valor entero a partir del formato de respuesta del A32
        String aux = respuesta.trim()
                .replace("> OK ", "");
        int len = aux.length();
        int importe = 0;

        // Una respuesta vacia devuelve 0; un texto no numerico lanza NumberFormatException.
        if(len>0){
            importe = Integer.parseInt(aux);
        }
        return importe;
    }

	public static String formatearFecha(String respuesta) {
        String fecha = "";
		//Sacar la fecha (segundos) a partir del formato de respuesta del A32
		try {
            String aux = respuesta.trim().replace("> OK ", "");
            // El A32 envia segundos y Date espera milisegundos: "1600000000" pasa a
            // "1600000000000".
            aux = aux + "000";
            long horaTaximetro = Long.parseLong(aux);
            Date fechaHora = new Date(horaTaximetro);
            Log.d("RespuestaA32"," procesando fecha: " +aux+ ", " + fechaHora);
            SimpleDateFormat fecharTaximetro = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            fecha = fecharTaximetro.format(fechaHora);



		} catch (Exception ex) {

		}
        // Si falla cualquier paso se devuelve "". La hora se formatea en la zona horaria del
        // dispositivo.
        return fecha;
	}

}
