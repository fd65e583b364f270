/*
 * Holds the app's per-fleet settings in static fields, so the whole process shares one
 * configuration at a time. setCodFlota stores a fleet code and runs a switch that writes a fixed
 * group of values for that code, and unlisted codes take the default branch. The getters only read
 * those fields. Getters called before any setCodFlota return the field initializers: false, 0,
 * null, or the literals written below. A few flags are never written by the switch and change only
 * through their own setters. No case resets the fields it skips, so what a getter returns can
 * depend on codes set earlier.
 */
package info.jalvorix.taxi.persist;

public class BeanFlota {

	/**
	 * Last code passed to setCodFlota, and 0 before the first call. It is stored even when the
	 * code has no case of its own.
	 */
	private static int codFlota;
	private static String nombreFlota;
	/**
	 * Master light flag plus four per-state flags. Most cases set all five to the same value.
	 * Cases 11, 12 and 99 set the master true and the four per-state flags false. Case 98 does the
	 * reverse, and case 30 sets parada and area true but libre and fuera false.
	 */
	private static boolean botonLuz;
	private static boolean botonLuzParada;
	private static boolean botonLuzAreaInfluencia;
	private static boolean botonLuzLibre;
	private static boolean botonLuzFueraArea;
	/**
	 * The two LuzOff flags are never written by setCodFlota, so they keep what their setters put
	 * there across fleet changes.
	 */
	private static boolean nitaxNi110LuzOff;
	private static boolean a32LuzOff;
	/**
	 * tiempoBT is set by every branch, with values from 15 to 1200. The four tiempoBt flags give
	 * the states it applies to. Cases 1, 11, 30, 93 and 99 set all four true, and case 29 sets all
	 * four false despite its 1200.
	 */
	private static int tiempoBT;
	private static boolean tiempoBtParada;
	private static boolean tiempoBtAreaInfluencia;
	private static boolean tiempoBtLibre;
	private static boolean tiempoBtFueraArea;
	private static boolean pendientesEnOcupados;
	/**
	 * The three cerrarAPP flags start false and change only through their setters, never through a
	 * fleet switch.
	 */
	private static boolean cerrarAPP;
	private static boolean cerrarAPPCancelar;
	private static boolean cerrarAPPOff;
	private static boolean noDevoluciones;
	/**
	 * Every branch writes both of these. numeroRecuperar takes values 0 to 3, and importeMinimo is
	 * either 0 or 10.
	 */
	private static int numeroRecuperar;
	private static double importeMinimo;
	private static float distanciaRecorridaPasarOcupado;
	/**
	 * Stays null unless case 6 or case 10 has run, because only those cases assign an array here.
	 */
	private static String[] publicidadEstatica2oMas;
	/**
	 * These strings start as "" rather than null, so their getters return an empty string for
	 * fleets that never assign them.
	 */
	private static String publicidadEstatica = "";
	private static String farmaciaURLFlota = "";
	private static String renfeURLFlota = "";
	private static String hotelesURLFlota = "";
	private static String transportsURLFlota = "";
	/**
	 * Written only through its setter, and false until then.
	 */
	private static boolean pendietesBPConectarTaxitronic;
	private static boolean deshubicarNoAceptarAsignado;
	private static boolean noVerAvisoEnPuerta;
	/**
	 * Starts as "0" and changes only through setPrereservasFlotaPermiso, which accepts any string.
	 */
	private static String prereservasFlotaPermiso = "0";
	private static boolean abonadoDedoFlotaSi = false;
	/**
	 * 0 by default. Only cases 12, 98 and 99 set it, each to 1500, and no case puts it back to 0.
	 */
	private static int radioParadaVueltaNoHayCliente = 0;
	private static boolean jaleoAceptar = false;
	/**
	 * Every branch that touches these two writes the same pair, true and 20. In the shown code
	 * they therefore never leave their initial values.
	 */
	private static int filtroParada = 20;
	private static boolean activoFiltroParada = true;
	private static boolean paradaTubo = false;
	/**
	 * Starts true. Case 32 sets it false, and only case 98 sets it true again.
	 */
	private static boolean telefonoPrereserva = true;
	/**
	 * desbloqueoCarreraAbonado changes only through its setter. desbloqueoImporteAbonado is set
	 * true by cases 11, 12, 17 and 99 and is never set false by any case.
	 */
	private static boolean desbloqueoCarreraAbonado;
	private static boolean desbloqueoImporteAbonado;
	/**
	 * Only case 98 writes these two, as true and 1000. Every other code leaves whatever an earlier
	 * case 98 put there, or false and 0.0 on a fresh process.
	 */
	private static boolean distanciaBloqueoLlamarCliente;
	private static double distanciaPoderLlamarCliente;

	/**
	 * @return the codFlota
	 */
	public static int getCodFlota() {
		return codFlota;
	}

	/**
	 * Fija la flota y carga su configuracion. Los valores que un caso no
	 * asigna conservan el valor anterior.
	 */
	public static void setCodFlota(int cod) {
		// The code is stored before the switch, so getCodFlota returns the requested code even
		// when the default branch supplies the values.
		codFlota = cod;
		// The switch assigns fields without clearing them first. For example, setting 12 and then
		// 2 leaves paradaTubo true, the radius at 1500 and the pharmacy and hotel strings from
		// case 12, because case 2 writes none of them.
		switch (cod) {

		// Besides the common fields, this case sets noDevoluciones true. Only case 98 also sets it
		// true, and only case 99 sets it false.
		case 1:// "1"
			// Barcelona
			deshubicarNoAceptarAsignado = true;
			tiempoBT = 30;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtLibre = true;
			tiempoBtFueraArea = true;
			numeroRecuperar = 3;
			importeMinimo = 10;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			activoFiltroParada = true;
			filtroParada = 20;
			noDevoluciones = true;
			// Only cases 1, 6, 9, 10, 98 and 99 assign the single static ad. Other codes keep the
			// previous value or "".
			publicidadEstatica = "file:///android_res/drawable/aviso_app_mensajes.png";
			break;

		case 2:// "2"
			// Sabadell
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			// Values here are 0f, 50f or 100f. Case 30 is the only one that uses 50f.
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			break;

		case 3:// "3"
			// Terrassa
			tiempoBT = 90;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			break;

		// Turns every light flag off and sets both ad fields. The array has one element, the same
		// path as publicidadEstatica.
		case 6:// "6"
			// Mataro
			tiempoBT = 30;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			// jaleoAceptar is set true here and in cases 11, 12, 17, 30 and 31. Only case 99 sets
			// it back to false, so most other codes inherit the last value.
			jaleoAceptar = true;
			deshubicarNoAceptarAsignado = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = false;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			activoFiltroParada = true;
			filtroParada = 20;
			publicidadEstatica = "file:///android_res/drawable/rt_mataro_publi.png";
			publicidadEstatica2oMas = new String[] { "file:///android_res/drawable/rt_mataro_publi.png" };
			jaleoAceptar = true;
			break;

		case 7:// "7"
			// Reus
			tiempoBT = 40;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			break;

		case 8:// "8"
			// Manresa
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			break;

		case 9:// "9"
			// Salou
			tiempoBT = 15;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = false;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			publicidadEstatica = "file:///android_res/drawable/vilaseca_flota_640_288.png";
			activoFiltroParada = true;
			filtroParada = 20;
			break;

		// The ad array holds five paths, and its last entry equals publicidadEstatica, so the
		// single ad is repeated in the array.
		case 10:
			// Salou
			tiempoBT = 120;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = false;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			publicidadEstatica = "file:///android_res/drawable/salou_la_goleta_640_288.png";
			publicidadEstatica2oMas = new String[] {
					"file:///android_res/drawable/salou_cook_640_288.png",
					"file:///android_res/drawable/publi_salou_640_288.png",
					"file:///android_res/drawable/salou_tropical_640_288.png",
					"file:///android_res/drawable/salou_arena_640_288.png",
					"file:///android_res/drawable/salou_la_goleta_640_288.png" };
			// Only the pharmacy and rail strings are replaced here. The hotel and transport
			// strings keep values from an earlier fleet, or "".
			farmaciaURLFlota = "http://www.elpuntavui.cat/serveis/farmacies/9036-tarragones/68959-salou.html?comarca_id=903";
			renfeURLFlota = "http://www.adif.es/AdifWeb/estacion_mostrar.jsp?e=ed26f73g22b1&i=es_ES&pes=horarios";
			activoFiltroParada = true;
			filtroParada = 20;
			break;

		case 11:
			// Girona
			desbloqueoImporteAbonado = true;
			tiempoBT = 20;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtLibre = true;
			tiempoBtFueraArea = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			deshubicarNoAceptarAsignado = true;
			farmaciaURLFlota = "http://www.cofgi.com/Sec_FF/wf_municipioGuardiaslst.aspx?IdMenu=382";
			renfeURLFlota = "http://www.adif.es/es_ES/infraestructuras/estaciones/79300/informacion_000105.shtml";
			hotelesURLFlota = "http://www.gironahostaleria.com/";
			transportsURLFlota = "http://www.girona.cat/bus/cat/linies_atm.php";
			activoFiltroParada = true;
			filtroParada = 20;
			jaleoAceptar = true;
			break;

		case 12:
			// Lloret
			desbloqueoImporteAbonado = true;
			// paradaTubo is set true only by cases 12, 98 and 99, and no case clears it.
			paradaTubo = true;
			tiempoBT = 30;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			farmaciaURLFlota = "http://www.lloret.org/catala/Municipi/B91C39486C53419DA48434E0C999EE4D.asp";
			hotelesURLFlota = "http://lloretdemar.org/ca/on-dormir";
			radioParadaVueltaNoHayCliente = 1500;
			activoFiltroParada = true;
			filtroParada = 20;
			deshubicarNoAceptarAsignado = true;
			jaleoAceptar = true;
			break;

		case 14:
			// Talavera
			tiempoBT = 20;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			numeroRecuperar = 3;
			importeMinimo = 10;
			botonLuz = false;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			// This is the only case that sets noVerAvisoEnPuerta, and nothing sets it back to
			// false.
			noVerAvisoEnPuerta = true;
			activoFiltroParada = true;
			filtroParada = 20;
			deshubicarNoAceptarAsignado = true;
			break;

		case 15:// "15"
			// Vigo
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 1;
			importeMinimo = 10;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = true;
			activoFiltroParada = true;
			filtroParada = 20;
			// This is the only case that sets deshubicarNoAceptarAsignado false. Cases 1, 6, 11,
			// 12, 14, 17, 32, 98 and 99 set it true, and all other codes inherit it.
			deshubicarNoAceptarAsignado = false;
			break;

		case 16:// "16"
			// Of the four tiempoBt flags, only tiempoBtParada is written here. The area, libre and
			// fuera flags keep their previous values, which are false on a fresh process.
			tiempoBT = 60;
			tiempoBtParada = true;
			botonLuz = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			break;

		case 17:// "17"
			// Lleida
			desbloqueoImporteAbonado = true;
			tiempoBT = 40;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			deshubicarNoAceptarAsignado = true;
			farmaciaURLFlota = "http://www.coflleida.cat/cat/farmacies/farmacies.asp?Detall=Calendari&idZona=14";
			renfeURLFlota = "http://www.adif.es/ca_ES/infraestructuras/estaciones/78400/informacion_000102.shtml";
			hotelesURLFlota = "http://www.booking.com/city/es/lleida.es.html?label=gen173nr-15CAEoggJCAlhYSDNiBW5vcmVmaEaIAQGYAQq4AQTIAQTYAQPoAQE;sid=dad32325a8f577eca5f4e1529e512663;dcid=4;checkin=2015-12-15;checkout=2015-12-16&;ilp=1;lp_index_cpdaterec=1#map_closed";
			activoFiltroParada = true;
			filtroParada = 20;
			jaleoAceptar = true;
			break;

		case 18:// "18"
			// Poblenou (Durante 8 horas le bloqueamos los ocupados)
			tiempoBT = 480;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			break;

		case 19:// "19"
			tiempoBT = 40;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			break;

		case 21:// "21"
			// Ceuta
			tiempoBT = 120;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtLibre = false;
			tiempoBtFueraArea = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			break;

		case 22:// "22"
			// Melilla
			tiempoBT = 600;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			break;

		case 23:// "23"
			// Andorra
			tiempoBT = 600;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			numeroRecuperar = 2;
			importeMinimo = 10;
			botonLuz = false;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = true;
			break;

		case 29:// "29"
			// Negreira
			tiempoBT = 1200;
			tiempoBtParada = false;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			numeroRecuperar = 3;
			importeMinimo = 10;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			break;

		case 30:// "30"
			// Esplugues
			tiempoBT = 30;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtLibre = true;
			tiempoBtFueraArea = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			// The only branch that uses 50f. It also enables the master, parada and area lights
			// but not libre or fuera.
			distanciaRecorridaPasarOcupado = 50f;
			pendientesEnOcupados = false;
			jaleoAceptar = true;
			break;

		case 31:// "31"
			// Igualada
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			jaleoAceptar = true;
			break;

		case 32:// "32"
			// Figueres
			telefonoPrereserva = false;
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = true;
			numeroRecuperar = 0;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = true;
			activoFiltroParada = true;
			filtroParada = 20;
			deshubicarNoAceptarAsignado = true;

			farmaciaURLFlota = "http://www.cufarmacias.com/farmacias-guardia/girona/";
			renfeURLFlota = "http://www.adif.es/es_ES/infraestructuras/estaciones/79300/informacion_000105.shtml";
			hotelesURLFlota = "http://www.visitemporda.com/es/alojamiento/?categoria=37";
			transportsURLFlota = "http://www.sarfa.com/paginas/sarfa_portada.php?id_empresa=2";

			break;

		case 33:// "33"
			// Tarragona
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = false;
			numeroRecuperar = 1;
			importeMinimo = 0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			activoFiltroParada = true;
			filtroParada = 20;
			break;

		case 93:// "93"
			// Camprodon
			tiempoBT = 30;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtLibre = true;
			tiempoBtFueraArea = true;
			numeroRecuperar = 3;
			importeMinimo = 10;
			botonLuz = true;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 0f;
			pendientesEnOcupados = false;
			activoFiltroParada = true;
			filtroParada = 20;
			break;

		case 98:// "98"
			// Girona
			distanciaBloqueoLlamarCliente = true;
			distanciaPoderLlamarCliente = 1000;
			noDevoluciones = true;
			telefonoPrereserva = true;
			radioParadaVueltaNoHayCliente = 1500;
			paradaTubo = true;
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = false;
			numeroRecuperar = 1;
			importeMinimo = 0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = true;
			activoFiltroParada = true;
			filtroParada = 20;
			deshubicarNoAceptarAsignado = true;
			publicidadEstatica = "file:///android_res/drawable/aviso_app_mensajes.png";
			break;

		case 99:// "99"
			// Lloret
			noDevoluciones = false;
			desbloqueoImporteAbonado = true;
			radioParadaVueltaNoHayCliente = 1500;
			paradaTubo = true;
			tiempoBT = 30;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = true;
			tiempoBtLibre = true;
			tiempoBtFueraArea = true;
			botonLuz = true;
			numeroRecuperar = 2;
			importeMinimo = 10;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			farmaciaURLFlota = "http://www.lloret.org/catala/Municipi/B91C39486C53419DA48434E0C999EE4D.asp";
			hotelesURLFlota = "http://lloretdemar.org/ca/on-dormir";
			deshubicarNoAceptarAsignado = true;
			jaleoAceptar = false;
			activoFiltroParada = true;
			filtroParada = 20;
			publicidadEstatica = "file:///android_res/drawable/aviso_app_mensajes.png";
			break;

		default:
			// Any code not listed above lands here. It writes the core timing, light, recovery and
			// distance fields but none of the URL, ad or extra flags, so those keep earlier
			// values.
			tiempoBT = 60;
			tiempoBtParada = true;
			tiempoBtAreaInfluencia = false;
			tiempoBtFueraArea = false;
			tiempoBtLibre = false;
			botonLuz = false;
			numeroRecuperar = 1;
			importeMinimo = 0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			distanciaRecorridaPasarOcupado = 100f;
			pendientesEnOcupados = false;
			activoFiltroParada = true;
			filtroParada = 20;

		}
	}

	/**
	 * @return the noDevoluciones
	 */
	public static boolean isNoDevoluciones() {
		// Returns false until case 1 or 98 has run.
		return noDevoluciones;
	}

	/**
	 * @return the distanciaBloqueoLlamarCliente
	 */
	public static boolean isDistanciaBloqueoLlamarCliente() {
		return distanciaBloqueoLlamarCliente;
	}

	/**
	 * @return the distanciaPoderLlamarCliente
	 */
	public static double getDistanciaPoderLlamarCliente() {
		return distanciaPoderLlamarCliente;
	}

	/**
	 * @return the desbloqueoCarreraAbonado
	 */
	public static boolean isDesbloqueoCarreraAbonado() {
		return desbloqueoCarreraAbonado;
	}

	/**
	 * @param desbloqueoCarreraAbonado
	 *            the desbloqueoCarreraAbonado to set
	 */
	public static void setDesbloqueoCarreraAbonado(
			boolean desbloqueoCarreraAbonado) {
		// Nothing in setCodFlota writes this flag, so it only ever holds the value set here.
		BeanFlota.desbloqueoCarreraAbonado = desbloqueoCarreraAbonado;
	}

	/**
	 * @return the desbloqueoImporteAbonado
	 */
	public static boolean isDesbloqueoImporteAbonado() {
		// True after case 11, 12, 17 or 99, and it stays true after switching to any other code.
		return desbloqueoImporteAbonado;
	}

	/**
	 * @return the pendietesBPConectarTaxitronic
	 */
	public static boolean isPendietesBPConectarTaxitronic() {
		return pendietesBPConectarTaxitronic;
	}

	/**
	 * @param pendietesBPConectarTaxitronic
	 *            the pendietesBPConectarTaxitronic to set
	 */
	public static void setPendietesBPConectarTaxitronic(
			boolean pendietesBPConectarTaxitronic) {
		BeanFlota.pendietesBPConectarTaxitronic = pendietesBPConectarTaxitronic;
	}

	/**
	 * @return the telefonoPrereserva
	 */
	public static boolean isTelefonoPrereserva() {
		return telefonoPrereserva;
	}

	public static boolean isParadaTubo() {
		return paradaTubo;
	}

	/**
	 * @return the activoFiltroParada
	 */
	public static boolean isActivoFiltroParada() {
		return activoFiltroParada;
	}

	/**
	 * @return the filtroParada
	 */
	public static int getFiltroParada() {
		return filtroParada;
	}

	/**
	 * Returns the flag shared by cases 6, 11, 12, 17, 30, 31 and 99. For other codes it is
	 * whatever the last of those left, or false.
	 */
	public static boolean getJaleoAceptar() {
		return jaleoAceptar;
	}

	/**
	 * @return the botonLuzParada
	 */
	public static boolean isBotonLuzParada() {
		return botonLuzParada;
	}

	/**
	 * @return the botonLuzAreaInfluencia
	 */
	public static boolean isBotonLuzAreaInfluencia() {
		return botonLuzAreaInfluencia;
	}

	/**
	 * @return the botonLuzLibre
	 */
	public static boolean isBotonLuzLibre() {
		return botonLuzLibre;
	}

	/**
	 * @return the botonLuzFueraArea
	 */
	public static boolean isBotonLuzFueraArea() {
		return botonLuzFueraArea;
	}

	/**
	 * @return the distanciaRecorridaPasarOcupado
	 */
	public static float getDistanciaRecorridaPasarOcupado() {
		return distanciaRecorridaPasarOcupado;
	}

	/**
	 * @return the pendientesEnOcupados
	 */
	public static boolean isPendientesEnOcupados() {
		return pendientesEnOcupados;
	}

	/**
	 * @return the cerrarAPP
	 */
	public static boolean isCerrarAPP() {
		return cerrarAPP;
	}

	/**
	 * @param cerrarAPP
	 *            the cerrarAPP to set
	 */
	public static void setCerrarAPP(boolean cerrarAPP) {
		BeanFlota.cerrarAPP = cerrarAPP;
	}

	/**
	 * @return the cerrarAPPCancelar
	 */
	public static boolean isCerrarAPPCancelar() {
		return cerrarAPPCancelar;
	}

	/**
	 * @param cerrarAPPCancelar
	 *            the cerrarAPPCancelar to set
	 */
	public static void setCerrarAPPCancelar(boolean cerrarAPPCancelar) {
		BeanFlota.cerrarAPPCancelar = cerrarAPPCancelar;
	}

	/**
	 * @return the cerrarAPPOff
	 */
	public static boolean isCerrarAPPOff() {
		return cerrarAPPOff;
	}

	/**
	 * @param cerrarAPPOff
	 *            the cerrarAPPOff to set
	 */
	public static void setCerrarAPPOff(boolean cerrarAPPOff) {
		BeanFlota.cerrarAPPOff = cerrarAPPOff;
	}

	/**
	 * @return the numeroRecuperar
	 */
	public static int getNumeroRecuperar() {
		return numeroRecuperar;
	}

	/**
	 * @return the importeMinimo
	 */
	public static double getImporteMinimo() {
		return importeMinimo;
	}

	/**
	 * @return the tiempoBT
	 */
	public static int getTiempoBT() {
		// Every branch writes this field, so after any setCodFlota call it is between 15 and 1200.
		return tiempoBT;
	}

	/**
	 * @return the tiempoBtParada
	 */
	public static boolean isTiempoBtParada() {
		return tiempoBtParada;
	}

	/**
	 * @return the tiempoBtAreaInfluencia
	 */
	public static boolean isTiempoBtAreaInfluencia() {
		return tiempoBtAreaInfluencia;
	}

	/**
	 * @return the tiempoBtLibre
	 */
	public static boolean isTiempoBtLibre() {
		return tiempoBtLibre;
	}

	/**
	 * @return the tiempoBtFueraArea
	 */
	public static boolean isTiempoBtFueraArea() {
		return tiempoBtFueraArea;
	}

	/**
	 * @return the nombreFlota
	 */
	public static String getNombreFlota() {
		// Returns whatever nombreFlota holds. No method in this class writes it.
		return nombreFlota;
	}

	/**
	 * @return the botonLuz
	 */
	public static boolean isBotonLuz() {
		return botonLuz;
	}

	public static void setNitaxNi110LuzOff(boolean nitaxNi110LuzOff) {
		BeanFlota.nitaxNi110LuzOff = nitaxNi110LuzOff;
	}

	public static boolean isNitaxNi110LuzOff() {
		return nitaxNi110LuzOff;
	}

	public static void setA32LuzOff(boolean a32LuzOff) {
		BeanFlota.a32LuzOff = a32LuzOff;
	}

	public static boolean isA32LuzOff() {
		return a32LuzOff;
	}

	public static String getPublicidadEstatica() {
		return publicidadEstatica;
	}

	public static String[] getPublicidadEstatica2oMas() {
		// Returns the stored array itself, not a copy, so changes made by a caller are seen by
		// every other reader. It is null unless case 6 or 10 has run.
		return publicidadEstatica2oMas;
	}

	public static String getRenfeURLFlota() {
		return renfeURLFlota;
	}

	public static String getFarmaciaURLFlota() {
		return farmaciaURLFlota;
	}

	public static String getHotelesURLFlota() {
		return hotelesURLFlota;
	}

	public static String getTransportsURLFlota() {
		return transportsURLFlota;
	}

	public static boolean isDeshubicarNoAceptarAsignado() {
		return deshubicarNoAceptarAsignado;
	}

	public static boolean isNoVerAvisoEnPuerta() {
		return noVerAvisoEnPuerta;
	}

	public static String getPrereservasFlotaPermiso() {
		// Returns "0" until setPrereservasFlotaPermiso is called.
		return prereservasFlotaPermiso;
	}

	public static void setPrereservasFlotaPermiso(String permiso) {
		// Stores the argument as given, with no check.
		prereservasFlotaPermiso = permiso;
	}

	public static boolean isAbonadoDedoFlotaSi() {
		return abonadoDedoFlotaSi;
	}

	public static void setAbonadoDedoFlotaSi(boolean abonadoFlotaSi) {
		BeanFlota.abonadoDedoFlotaSi = abonadoFlotaSi;
	}

	public static int getRadioParadaVueltaNoHayCliente() {
		// 1500 after case 12, 98 or 99, and otherwise 0 unless one of those ran earlier.
		return radioParadaVueltaNoHayCliente;
	}

}
