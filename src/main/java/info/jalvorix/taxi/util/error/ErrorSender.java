package info.jalvorix.taxi.util.error;

import android.app.Application;
import android.util.Log;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.persist.PersistenceException;
import info.jalvorix.taxi.util.mail.EMailSender;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ErrorSender implements ReportSender {
	private Application application;
	private String identificador;
	public ErrorSender (Application application,String identificador) {
		this.application=application;
		this.identificador=identificador;
	}
	
	public void setIdentificador(String identificador) {
		this.identificador=identificador;
	}
	
	/**
	 * M&eacute;todo que envia por correo el error producido.
	 * @param errorContent Contenido del error
	 */
	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {		
		//Si no se esta tratando ya un error de ejecucion
		if (!getAplicacion().hayErrorEjecucion()) {
			//Si la aplicacion no esta en depuracion se envia el correo
			if (!getAplicacion().isDebug()) {
				try {
					//Enviar correo electronico
					EMailSender sm = new EMailSender("", "");
					sm.sendMail("Error en "+application.getString(R.string.app_name),cuerpoMensaje(errorContent).toString(),
									null, application.getString(R.string.app_name)+" "+identificador+"<>", "");
										
					info.jalvorix.taxi.persist.misc.Error msg = (info.jalvorix.taxi.persist.misc.Error) TaxiApplication.getWorkspace()
							.newEntity("error");
					msg.setCodigo("ACRA");
					msg.setDescripcion("Error de ejecucion");
					msg.setExcepcion(cuerpoMensaje(errorContent));
					//Guardo el error en base de datos
					TaxiApplication.getWorkspace().beginTransaction();										
					try {
						TaxiApplication.getWorkspace().store("error", msg);
						TaxiApplication.getWorkspace().commit();
					} catch (PersistenceException e) {
						TaxiApplication.getWorkspace().rollback();
						e.printStackTrace();
					}					
				} catch (Exception e) {
					Log.e("Error Sender", "Error al enviar el correo", e);
				}
			}else
				Log.e("ERROR", "Stacktrace \r" + cuerpoMensaje(errorContent));
			
			//Cerrar la aplicacion por error
			getAplicacion().cerrarPorError();
		}
	}
	
	/**
	 * Método que localiza el IMEI
	 * @return El IMEI
	 */
	private String getImei() {
		return ((TaxiApplication)application).getImei();
	}
	
	/**
	 * Método que devuelve la aplicacion como un objeto del tipo TaxiApplication.
	 * @return La aplicacion
	 */
	private TaxiApplication getAplicacion() {
		return (TaxiApplication)application;
	}
		
	
	
	private StringBuffer cuerpoMensaje(CrashReportData errorContent) {
		StringBuffer buff=new StringBuffer();
		buff.append("Aplicación : "+application.getString(R.string.app_name)+"\n");
		buff.append("Versión    : "+errorContent.get(ReportField.APP_VERSION_CODE)+"/"+errorContent.get(ReportField.APP_VERSION_NAME)+"\n");
		buff.append("Android    : "+errorContent.get(ReportField.ANDROID_VERSION)+"\n");
		buff.append("Modelo     : "+errorContent.get(ReportField.PHONE_MODEL)+"\n");
		buff.append("IMEI       : "+getImei()+"\n");
		buff.append("Información: "+errorContent.get(ReportField.CUSTOM_DATA)+"\n");
		buff.append("Stack      : "+errorContent.get(ReportField.STACK_TRACE)+"\n");
		buff.append("Log        : "+errorContent.get(ReportField.LOGCAT)+"\n");
		return buff;
	}
}
