/*
 * Decodes a taximeter trip-record frame into typed fields by reading each value at a fixed byte
 * offset through NitaxUtils. The constructor runs processCommand, which parses the bytes and
 * divides the money amounts by a power of ten given in byte 127. It then builds the summary string
 * from the rescaled values. idCommand reports 12 or 6 depending on byte 1, and the getters expose
 * the parsed values directly.
 */
package info.jalvorix.taxi.util.sensor.taximetro.nitax.command;

import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.Date;

public class TripDataNitaxCommand extends AbstractNitaxCommand{

    int conductor;
    Date fechaHora;
    int tipo;
    double distancia;
    int tarifasAplicadas;
    int reservado;
    long duracion;
    boolean tipoCarrera;
    /**
     * The per-tariff arrays are read with tarifasAplicadas as their element count, so their length
     * follows that byte.
     */
    double[] distanciaPorTarifa;
    long[] tiempoPorTarifa;
    double[] importePorTarifa;
    double importe;
    double suplementos;
    double importeTotal;
    double distanciaLibre;
    int indicativoAlmacenamiento;
    int flagsSuplementos;
    int reservado2;
    int turno;
    int reservado3;
    int reservado4;
    /**
     * Number of decimal places in the raw money values; recalcularImportes divides the amounts by
     * 10 raised to this count.
     */
    int numeroDecimales;
    String cif;
    String matricula;
    String nombreEmpresa;
    double licencia;
    double numeroSerie;
    double constanteK;
    double identificadorCarrera;
    double registroSuplementos[];
    String textoSuplementos[];
    String reservado5;
    double codigoRedundanciaCiclica;
    int [] tarifas;
    int numero;

    /**
     * Every field is parsed here. A frame shorter than the offsets used fails with
     * ArrayIndexOutOfBoundsException, and the direct reads alone reach index 127.
     */
    public TripDataNitaxCommand(byte[] command) {
        
        processCommand(command);
    }
    
    @Override
    public void processCommand(byte[] command){
        
        // A byte 1 equal to 6 sets tipoCarrera true, which makes idCommand return 12; any other
        // value gives false and 6.
        this.tipoCarrera = command[1] == 6;
        
        this.numeroDecimales = NitaxUtils.byteToInt(command[127]);

        this.numero=NitaxUtils.byteToInt(command[5]  , 0xFE);
        this.conductor=NitaxUtils.byteToInt(command[6]);            
        this.fechaHora = NitaxUtils.byteToDate(command[7], command[8], command[9], command[10], command[11]);
        this.tipo=NitaxUtils.byteToInt(command[12]);
        this.distancia=NitaxUtils.bytesToDouble(command,13,0);
        // tarifasAplicadas has to be read before tarifas and the per-tariff arrays, because it
        // supplies their element count.
        this.tarifasAplicadas=NitaxUtils.byteToInt(command[23]);
        this.tarifas=NitaxUtils.bytesToIntArray(command, 17, tarifasAplicadas);
        this.reservado=NitaxUtils.byteToInt(command[24]);
        this.duracion=NitaxUtils.bytesToLongDate(command, 25);
        
        this.distanciaPorTarifa=NitaxUtils.bytesToDoubleArray(command, 29, 0, tarifasAplicadas );
        this.tiempoPorTarifa=NitaxUtils.bytesToLongDateArray(command, 53,tarifasAplicadas);
        this.importePorTarifa=NitaxUtils.bytesToDoubleArray(command,77,  0, tarifasAplicadas);
        
        // These amounts are still raw at this point; recalcularImportes rescales them further
        // down.
        this.importe=NitaxUtils.bytesToDouble(command,101,  0);
        this.suplementos=NitaxUtils.bytesToDouble(command,105,  0);
        this.importeTotal=NitaxUtils.bytesToDouble(command,109,  0);
        this.distanciaLibre=NitaxUtils.bytesToDouble(command,113,  0);
        this.indicativoAlmacenamiento=NitaxUtils.byteToInt(command[117]);
        this.flagsSuplementos=NitaxUtils.byteToInt(command[118]);
        this.reservado2=NitaxUtils.bytesToShortDouble(command,119,  0);
        this.turno=NitaxUtils.bytesToShortDouble(command,121,  0);
        this.reservado3=NitaxUtils.bytesToShortDouble(command,123,  0);
        this.reservado4=NitaxUtils.bytesToShortDouble(command,125,  0);
        this.cif=NitaxUtils.bytesToString(command, 128,9);
        this.matricula=NitaxUtils.bytesToString(command, 137,12);
        this.nombreEmpresa=NitaxUtils.bytesToString(command, 147,24);
        this.licencia=NitaxUtils.bytesToDouble(command,171,  0);
        this.numeroSerie=NitaxUtils.bytesToDouble(command,175,  0);
        this.constanteK=NitaxUtils.bytesToDouble(command,179,  0);
        this.identificadorCarrera=NitaxUtils.bytesToShortDouble(command,183,  0);
        this.registroSuplementos=NitaxUtils.bytesToShortDoubleArray(command,190,  0, 12);
        this.textoSuplementos = NitaxUtils.byteToStrings(command, 214, 12, 12);
        this.reservado5=NitaxUtils.bytesToString(command, 353,160);
        this.codigoRedundanciaCiclica=NitaxUtils.bytesToDouble(command,513,  0);
        
        // This must run after every amount is parsed and before the summary string is built, so
        // the summary shows scaled values. Distances are left unscaled.
        recalcularImportes();
        
        byte[] bcdDigits = new byte[5];
        System.arraycopy(command, 7, bcdDigits, 0, bcdDigits.length);
        // Stores the summary in the inherited toString field, using the amounts as already divided
        // by recalcularImportes.
        this.toString="[" + (this.tipoCarrera ? "CARRERA " : "CARRERA (EXT) ")+ "Num.Fac.Simple : " + numero + ", Conductor : " + conductor
                +  ", Fecha : "+ StringFormater.format(fechaHora, "dd/MM/yyyy HH:mm") 
                + ", Importe : " + importe + ", Suplementos : " + suplementos + " "+ suplementosToString()
                + ", Distancia : " + distancia + "]";
        
    }
    
    /**
     * With supplement values 1.5 and 0.0 and texts A and B, this yields <1.5,0.0> <A,B>. Both
     * arrays must already be set, so it works only after processCommand.
     */
    public String suplementosToString(){
        StringBuffer buf=new StringBuffer();
        buf.append("<");
        for (int i = 0; i < registroSuplementos.length; i++) {
            if(i>0) buf.append(",");
            buf.append(registroSuplementos[i]);
        }
        buf.append("> <");
        for (int i = 0; i < textoSuplementos.length; i++) {
            if(i>0) buf.append(",");
            buf.append(textoSuplementos[i]);
        }
        buf.append(">");
        return buf.toString();
    }

    @Override
    public int idCommand() {
        // Derived from byte 1 through tipoCarrera rather than stored on its own.
        return this.tipoCarrera ? 12 : 6 ;
                
    }
    

    
    /**
     * With numeroDecimales 2 the factor is 100, so a raw importe of 1250 becomes 12.5. A count of
     * zero or below leaves every value unchanged. A second call would divide again, so it runs
     * once, from processCommand.
     */
    private void recalcularImportes(){
        
        if(numeroDecimales>0){
            double factor=Math.pow(10, numeroDecimales);
            this.importe/=factor;
            this.suplementos/=factor;
            this.importeTotal/=factor;
            for (int i = 0; i < importePorTarifa.length; i++) {
                importePorTarifa[i]/=factor;
            }
            for (int i = 0; i < registroSuplementos.length; i++) {
                registroSuplementos[i]/=factor;
            }
        }
        
    }

	public int getConductor() {
		return conductor;
	}

    public int getNumero() {
        return numero;
    }
	public Date getFechaHora() {
		return fechaHora;
	}

	public int getTipo() {
		return tipo;
	}

	public double getDistancia() {
		return distancia;
	}

	public int[] getTarifas() {
		return tarifas;
	}

	public int getTarifasAplicadas() {
		return tarifasAplicadas;
	}

	public int getReservado() {
		return reservado;
	}

	public long getDuracion() {
		return duracion;
	}

	public double[] getDistanciaPorTarifa() {
		return distanciaPorTarifa;
	}

	public long[] getTiempoPorTarifa() {
		return tiempoPorTarifa;
	}

	/**
	 * Returns the field array itself, already rescaled, so changes made by the caller show up in
	 * this object.
	 */
	public double[] getImportePorTarifa() {
		return importePorTarifa;
	}

	public double getImporte() {
		return importe;
	}

	public double getSuplementos() {
		return suplementos;
	}

	public double getImporteTotal() {
		return importeTotal;
	}

	public double getDistanciaLibre() {
		return distanciaLibre;
	}

	public int getIndicativoAlmacenamiento() {
		return indicativoAlmacenamiento;
	}

	public int getFlagsSuplementos() {
		return flagsSuplementos;
	}

	public int getReservado2() {
		return reservado2;
	}

	public int getTurno() {
		return turno;
	}

	public int getReservado3() {
		return reservado3;
	}

	public int getReservado4() {
		return reservado4;
	}

	public int getNumeroDecimales() {
		return numeroDecimales;
	}

	public String getCif() {
		return cif;
	}

	public String getMatricula() {
		return matricula;
	}

	public String getNombreEmpresa() {
		return nombreEmpresa;
	}

	public double getLicencia() {
		return licencia;
	}

	public double getNumeroSerie() {
		return numeroSerie;
	}

	public double getConstanteK() {
		return constanteK;
	}

	public double getIdentificadorCarrera() {
		return identificadorCarrera;
	}

	/**
	 * Returns the stored array, already divided by the decimal factor.
	 */
	public double[] getRegistroSuplementos() {
		return registroSuplementos;
	}

	public String[] getTextoSuplementos() {
		return textoSuplementos;
	}

	public String getReservado5() {
		return reservado5;
	}

	public double getCodigoRedundanciaCiclica() {
		return codigoRedundanciaCiclica;
	}
    
    

}
