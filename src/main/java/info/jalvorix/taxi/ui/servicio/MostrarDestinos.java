/*
 * Pages through the current service's destinations one at a time. It reuses MostrarRecogida's
 * screen for the header, the common buttons and any click not handled here. A cursor indexes the
 * destination list. Each click either moves the cursor or toggles the shown destination's done
 * flag, and then the whole display is rebuilt from the cursor. When reading the list throws, a
 * one-entry placeholder list stands in, so the screen still shows something.
 */
package info.jalvorix.taxi.ui.servicio;

import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.misc.Destino;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.List;

public class MostrarDestinos extends MostrarRecogida {

	/**
	 * Index of the destination on screen; the navigation buttons keep it within 0..size-1.
	 */
	private int cursor=0;

	@Override
	protected int getContentView() {
		return R.layout.mostrar_destinos;
	}

    public void onClick(View v) {

        // Example with three destinations: Siguiente at index 2 stays at 2, Anterior at index 0
        // stays at 0, and Final jumps to 2.
        switch (v.getId()) {
			case R.id.btnInicio:
				cursor=0;
				break;
			case R.id.btnAnterior:
				if ( cursor>0  )
					cursor--;
				break;
			case R.id.btnSiguiente:
				if ( cursor<getDestinos().size()-1 )
					cursor++;
				break;
			case R.id.btnFinal:
				cursor=getDestinos().size()-1;
				break;
			case R.id.chkRealizado:
				checkDestino();
				break;
			default:
				super.onClick(v);
        }

		// Runs after every click, including clicks the parent handles, so the labels and button
		// visibility follow the cursor.
		configureDisplay();
    }
     protected void configureDisplay(){

		configureCabeceraPie();

    	Destino lugar;
		try {
			// Any failure reading the entry at the cursor shows a placeholder whose town is "No
			// informado" instead of crashing.
			lugar=(Destino)getDestinos().get(cursor);
		} catch (Exception e) {
			Log.e("MostrarDestinos","petada configureDisplay() getDestinos()");
			lugar=new Destino();
			lugar.setPoblacion("No informado");
		}

    	int textSize = lugar.getTextSize();

    	((TextView)findViewById(R.id.lugar_sitio)).setText(lugar.getSitioInteres());
    	((TextView)findViewById(R.id.lugar_direccion)).setText(
    			lugar.getVia() + " " + getString(R.string.separator) + " " + lugar.getNumero()+
    			( lugar.getPiso().length()>0?(" " + getString(R.string.separator) + " " + lugar.getPiso()):""));
    	((TextView)findViewById(R.id.lugar_poblacion)).setText(lugar.getPoblacion());
    	((TextView)findViewById(R.id.lugar_poblacion)).setText(lugar.getPoblacion());
    	((TextView)findViewById(R.id.lugar_observaciones)).setText(lugar.getObservaciones());    	
    	((CheckBox)findViewById(R.id.chkRealizado)).setChecked(lugar.getRealizado());    	

    	TextView lblPosicion = (TextView)findViewById(R.id.lugar_posicion);
    	// The position label, such as "2/3", appears only when there are two or more destinations.
    	if ( getDestinos().size()<2 )
    		lblPosicion.setText("");
    	else
    		lblPosicion.setText(StringFormater.format(cursor+1, "###")+"/"+StringFormater.format(getDestinos().size(), "###"));
    	
    	// A text size of 0 keeps the sizes set in the layout.
    	if ( textSize != 0 ) {
        	((TextView)findViewById(R.id.lugar_sitio)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	((TextView)findViewById(R.id.lugar_direccion)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	((TextView)findViewById(R.id.lugar_poblacion)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	((TextView)findViewById(R.id.lugar_observaciones)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    	}

    	// INVISIBLE rather than GONE keeps the layout in place; the back buttons hide at the first
    	// entry and the forward buttons at the last.
    	findViewById(R.id.btnInicio).setVisibility(cursor>0?View.VISIBLE:View.INVISIBLE);
    	findViewById(R.id.btnAnterior).setVisibility(cursor>0?View.VISIBLE:View.INVISIBLE);
    	findViewById(R.id.btnSiguiente).setVisibility(cursor<(getDestinos().size()-1)?View.VISIBLE:View.INVISIBLE);
    	findViewById(R.id.btnFinal).setVisibility(cursor<(getDestinos().size()-1)?View.VISIBLE:View.INVISIBLE);    	
    	// The checkbox for marking a destination as done appears only when there is more than one
    	// destination.
    	findViewById(R.id.chkRealizado).setVisibility((getDestinos().size()>1)?View.VISIBLE:View.INVISIBLE);    	
    }

    private void checkDestino()
    {
    	// Toggles the done flag and stores the entry back at the same index.
    	Destino lugar=(Destino)getDestinos().get(cursor);
    	lugar.setRealizado(!lugar.getRealizado());
    	
    	getDestinos().set(cursor, lugar);
    }

	@Override
	protected String getUrlAyuda() {
		return "mostrardestinos";
	}

	@Override
	protected void configureButtons() {
		// Adds this screen's navigation and checkbox listeners on top of the parent's.
		super.configureButtons();

        findViewById(R.id.btnInicio).setOnClickListener(this);
        findViewById(R.id.btnAnterior).setOnClickListener(this);
        findViewById(R.id.btnSiguiente).setOnClickListener(this);
        findViewById(R.id.btnFinal).setOnClickListener(this);
        findViewById(R.id.chkRealizado).setOnClickListener(this);
		}

	@Override
	protected void configureEffects() {
        super.configureEffects();

        getActivityController().buttonEffect(findViewById(R.id.btnInicio));
        getActivityController().buttonEffect(findViewById(R.id.btnAnterior));
        getActivityController().buttonEffect(findViewById(R.id.btnSiguiente));
        getActivityController().buttonEffect(findViewById(R.id.btnFinal));
        getActivityController().buttonEffect(findViewById(R.id.chkRealizado));
    }

	private List<Entity> getDestinos()
    {   List<Entity> destinos;
		try {
			// An exception from the service yields a single placeholder destination, so on that
			// path callers always see at least one entry.
			destinos=getServicio().getDestinos();
		} catch (Exception e) {
			Log.e("MostrarDestinos","petada getDestinos()");
        	Destino destino=new Destino();
        	destino.setPoblacion("No informado");
        	destinos=new ArrayList<Entity>();
        	destinos.add(destino);
		}
        return destinos;
    }
}
