package info.jalvorix.taxi.util.sensor.taximetro;

import info.jalvorix.taxi.service.SensoresService;

/**
 * Taximeter driver contract. In DummySensor, setSensorService must be called before connect or
 * print, because the service supplies the application and receives actions. print reports its
 * result through an action carrying the title, not through a return value.
 */
public interface TaximetroDriverSensor {

	/**
	 * Estabelecer el servicio
	 * 
	 * @param sensorService
	 */
	void setSensorService(SensoresService sensorService);

	/**
	 * Conectar con el taximetro
	 */
	void connect();

	/**
	 * Desconectar del taximetro
	 */
	void disconnect();

	/**
	 * Indicar si se ha podido conectar
	 * 
	 * @return true si se ha podido conectar con el taximetro
	 */
	boolean isConnected();

	/**
	 * Enviar un comando al taximetro
	 * 
	 * @param command
	 */
	void send(String command);
	
	/**
	 * Enviar comando para imprimit en impresora
	 * @param titulo Título del comando (para saber luego si se ha probdido imprimir)
	 * @param command
	 */
	void print(String titulo,String command);

	/**
	 * Indicar si el taxímetro informa de los importes del servicio
	 * @return
	 */
	boolean sendInfoImportes();

	/**
	 * Indicar que un pedido está en proceso de entrega y hay que reflejarlo en el taxímetro
	 * @return
	 */
	boolean sendInfoDistancia();
	/**
	 * Indicar que el taxi con el que se sincronizará no está conectado
	 * @return
	 */
	boolean sendEstadoDesconectado();
	/**
	 * Indicar que el pedido que se está sincronizando está a pagar
	 * @return
	 */
	boolean sendEstadoAPagar();

	/**
	 * Indicar si el dispositivo puede imprimir o no
	 * @return true si disponde de una impresora
	 */
	public boolean canPrint();

	// Commandos de información
	String[] commands();
	
	// Versión del sensor
	Object version();
}
