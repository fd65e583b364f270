/*
 * Collects a customer's finger-drawn signature for the current service and saves it as a JPEG. In
 * debug builds the activity first shows a data form. Accepting that form swaps in the signing
 * layout and reruns the same setup calls; when the service total is even, a NIF/NIE check must
 * pass first. The signing layout draws touch strokes onto a bitmap sized to the ImageView once
 * layout has given the view real dimensions. Pressing sign resets the ratings and writes the image
 * on a background task into private storage. It then records the path on the service and closes
 * with RESULT_OK when the write succeeds.
 */
package info.jalvorix.taxi.ui.servicio;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanValoracion;
import info.jalvorix.taxi.ui.BaseActivity;
import info.jalvorix.taxi.util.text.NifNie;
import info.jalvorix.taxi.util.text.StringFormater;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FirmarServicio extends BaseActivity implements View.OnClickListener, View.OnTouchListener {


	public static final int INTENT_VALIDAR_FIRMA = 0;
	public static final int INTENT_BORRAR_FIRMA = 1;

	/**
	 * Shown while the signature is being written; the background task dismisses it when it
	 * finishes.
	 */
	private ProgressDialog dialog;
    /**
     * Drawing surface: the bitmap is what gets saved, the canvas draws into it, and the paint
     * holds the current style.
     */
    private Bitmap bitmap;
    private Paint paint;
    private Canvas canvas;
    private ImageView imageView;
    /**
     * Last touch point; each move draws a segment from here to the new point and then moves this
     * point forward.
     */
    private float downx = 0;
    private float downy = 0;
    private float upx = 0;
    private float upy = 0;
    /**
     * Set once a bitmap has been built, so later layout callbacks do not rebuild it and wipe the
     * strokes; clearing it erases the signature.
     */
    private boolean configured=false;
    /**
     * Name of the layout on screen, either "datos_mutua" or "firmar_servicio"; every configure
     * method branches on it.
     */
    private String contentViewActive;
    private EditText edtNombre,edtTextNifNie;
	private TextView txtAutoOHisAboImp,txtKM,txtHInicioHFinal, txtNIF;

	/**
	 * True only while the form shows the NIF/NIE field, so accepting the form must validate that
	 * field.
	 */
	private boolean verificarNif=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Debug mode starts on the data form, and its fields are looked up here because
        // configureText needs them; otherwise signing starts directly.
        if (getAplicacion().isDebug()) {
            setContentView(R.layout.datos_mutua);
            contentViewActive = "datos_mutua";
            edtTextNifNie = (EditText) findViewById(R.id.edtNIF);
            edtTextNifNie.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            edtNombre = (EditText) findViewById(R.id.edtNombre);
            edtNombre.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            txtAutoOHisAboImp = (TextView) findViewById(R.id.txtAutoOHisAboImp);
            txtKM = (TextView) findViewById(R.id.txtKM);
            txtHInicioHFinal = (TextView) findViewById(R.id.txtHInicioHFinal);
            txtNIF=(TextView) findViewById(R.id.txtNIF);

        } else {
            setContentView(R.layout.firmar_servicio);
            contentViewActive = "firmar_servicio";
        }

        configureCabeceraPie();
        configureText();
        configureButtons();
        configureEffects();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; once the bitmap is configured, the new listener removes itself on
        // its first layout pass without rebuilding anything.
        prepararBitmap();
    }

    private void prepararBitmap()
    {
    	if (contentViewActive.equals("firmar_servicio")) {
	        imageView = (ImageView) findViewById(R.id.signatureImageView);
	        // Width and height are zero until the view has been laid out, so the bitmap is built
	        // from a layout callback. The listener removes itself once the bitmap is configured.
	        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					configureBitmap();
					// The listener stays attached while the view is not visible, so a later layout
					// pass can still build the bitmap.
					if (configured) {
						imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			};
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    	}
    }

    private void configureText()
    {
    	if (contentViewActive.equals("firmar_servicio")) {
    		((TextView)findViewById(R.id.txtAbonado)).setText(getString(R.string.fin_servicio_abonado)
                    + " "
                    + getServicio().getAbonado());

    		((TextView)findViewById(R.id.txtTotalServicio)).setText(StringFormater.format(getServicio().getTotalOld(), "##,###.##"));
    	}else
    	{ String autorizacionOAbonado="";

            // In the form, one summary line is built from the subscriber and the formatted total;
            // the total's parity decides which extra fields appear.
            String abonado=getServicio().getAbonado().toString();
            String impote= StringFormater.format(getServicio().getTotal(), "##,###.##");
                       getServicio().getNumero();

            // An even total such as 20.0 (20.0 % 2 == 0) shows kilometres, start and end times and
            // the NIF/NIE field, and turns validation on. An odd or fractional total such as 20.5
            // hides them and turns validation off.
            if(getServicio().getTotal()%2==0){
                 autorizacionOAbonado="Autorización: 72511B / Abonado: ";

                Double km;
                km=getServicio().getKms();
                txtKM.setVisibility(View.VISIBLE);
                txtKM.setText("Kms: "+km);//----------------------KM

                txtHInicioHFinal.setVisibility(View.VISIBLE);//--------------------Hora Inicio Y hora Final
                Date horaInicio;
                horaInicio=getServicio().getFechaInicio();


                String dateInicioHoraMiSeg = new SimpleDateFormat("HH:mm").format(horaInicio);
                // The end time is the clock time at which the form is shown, formatted as hours
                // and minutes.
                Date horaFinal=new Date();

                String dateFinalHoraMiSeg = new SimpleDateFormat("HH:mm").format(horaFinal);
                txtHInicioHFinal.setText("Inicio: "+dateInicioHoraMiSeg+" Final: "+dateFinalHoraMiSeg);

                verificarNif=true;
                edtTextNifNie.setVisibility(View.VISIBLE);
                txtNIF.setVisibility(View.VISIBLE);

            }else{
                 autorizacionOAbonado="Historial: 85214A / Abonado: ";
                 txtKM.setVisibility(View.GONE);
                 txtHInicioHFinal.setVisibility(View.GONE);
                 verificarNif=false;
                 edtTextNifNie.setVisibility(View.GONE);
                 txtNIF.setVisibility(View.GONE);
            }




                  txtAutoOHisAboImp.setText(autorizacionOAbonado+abonado+" / Importe: "+impote);
	    
    	}
    }

    private void configureButtons()
    {
    	// Attaches listeners only to buttons that exist in the active layout, since findViewById
    	// returns null for ids absent from it.
    	if (getAplicacion().isDebug() && contentViewActive.equals("datos_mutua")) {
            findViewById(R.id.btnAceptarDatos).setOnClickListener(this);
    	}else if (contentViewActive.equals("firmar_servicio")) {
            findViewById(R.id.btnFirmar).setOnClickListener(this);
            findViewById(R.id.btnBorrarFirma).setOnClickListener(this);
    	}
    }

    private void configureEffects()
    {
        // Any state other than the debug form gets the effects for the signing buttons.
        if (getAplicacion().isDebug() && contentViewActive.equals("datos_mutua")){
            getActivityController().buttonEffect(findViewById(R.id.btnAceptarDatos));
    	}else{
            getActivityController().buttonEffect(findViewById(R.id.btnFirmar));
            getActivityController().buttonEffect(findViewById(R.id.btnBorrarFirma));
    	}
    }
   
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
	    	case R.id.btnAceptarDatos:
				//-----------verificar NIF y aceptar datos

                if(verificarNif==true) {
                    String strNifNie;
                    strNifNie= edtTextNifNie.getText().toString();
                    boolean nifNieCorrecto;
                    nifNieCorrecto=NifNie.isNifNieOk(strNifNie);
                    if(nifNieCorrecto){
                        setContentView(R.layout.firmar_servicio);
                        contentViewActive = "firmar_servicio";
                        // setContentView replaced every view, so the bitmap listener and button
                        // wiring must be redone here; onResume does not run for this switch.
                        prepararBitmap();
                        configureText();
                        configureButtons();
                        configureEffects();
                    }else {
                        Toast.makeText(getBaseContext(), "NIf o NIE incorrecto (avisar con crouton)", Toast.LENGTH_LONG).show();
                    }
                }else{
                    setContentView(R.layout.firmar_servicio);
                    contentViewActive = "firmar_servicio";
                    prepararBitmap();
                    configureText();
                    configureButtons();
                    configureEffects();
                }

	            break;
            case R.id.btnFirmar:
                // The dialog is indeterminate and cannot be cancelled, so it blocks input until
                // the task finishes.
                dialog = ProgressDialog.show( this, getString(R.string.app_name), "Digitalizando firma", true, false);
                // The three ratings start at zero before the signature is saved.
                BeanValoracion.setValoracionTaxista(0);
                BeanValoracion.setValoracionVehiculo(0);
                BeanValoracion.setValoracionServicio(0);
                new ValidarFirmaTask().execute();

                break;

            case R.id.btnBorrarFirma:
                borrarFirma(v);
                break;

        }
		
	}



    /** Clase interna que guarda la firma en segundo plano. */
	private class ValidarFirmaTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute(){}

		@Override
		protected String doInBackground( Object... params ) {
			// Runs the file write off the UI thread and reports the result as "OK" or "KO".
			boolean okCloseTest = grabarFirma();
			return okCloseTest?"OK":"KO";
		}

		@Override
		protected void onPostExecute(final Object result) {
			dialog.dismiss();

			// On "KO" the activity stays open with the signature intact so the user can try again;
			// the error has only been logged.
			if (result.equals("OK")) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

     /**
      * Returns true without writing anything when the ImageView is not visible; otherwise it
      * returns false only if a step throws.
      */
     private boolean grabarFirma() {
         boolean result = true;

         if (imageView.getVisibility() == View.VISIBLE) {
             try {

                 // Creates the folder and an empty .nomedia marker; that marker tells the Android
                 // media scanner to skip the folder.
                 if (!getDir().exists())
                     getDir().mkdirs();

                 if (!getNomediaFile().exists())
                     getNomediaFile().createNewFile();

                 File f = new File(getFieldName());
                 f.createNewFile();

                 FileOutputStream os = new FileOutputStream(f);
                 try {
                     // JPEG at quality 5 out of 100; closing the stream in finally releases the
                     // file even if compression throws.
                     bitmap.compress(Bitmap.CompressFormat.JPEG, 5, os);
                 } finally {
                     os.close();
                 }

                 // The path is stored on the service, and the service is handed to the business
                 // broker, only after the file has been written.
                 getServicio().setUrlFirma(getFieldName());
                 getBusinessBroker().setServicio(getServicio());

             } catch (Exception e) {
                 result = false;
                 Log.e("Gestures", "Error al firmar", e);
             }
         }

        return result;
    }

    private void borrarFirma(View v) {
    	// Clearing the flag lets configureBitmap build a new blank bitmap, which discards every
    	// stroke drawn so far.
    	configured=false;
    	configureBitmap();
    }



    private void configureBitmap()
    {
        if(!configured)
        {
        	// Does nothing while the view is hidden, leaving configured false so the layout
        	// listener tries again.
        	if (imageView.getVisibility() == View.VISIBLE) {
                configured = true;

                float dw = imageView.getWidth();
                float dh = imageView.getHeight();

                // Calculamos el radio
                float radius;
                // The radius is half the shorter side, so the white square is the largest centred
                // square that fits. For example, a 600 x 300 view gives radius 150 and centre
                // (300, 150), so the square runs from (150, 0) to (450, 300).
                if (dw > dh) {
                    radius = dh / 2;
                }else {
                    radius = dw / 2;
                }

                // Calculamos el centro
                float center_x = dw / 2;
                float center_y = dh / 2;

                // Creamos el bitmap vacío del tamaño del imageView
                bitmap = Bitmap.createBitmap((int) dw, (int) dh, Bitmap.Config.ARGB_8888);

                // Creamos un canvas con el bitmap
                canvas = new Canvas(bitmap);

                // Creamos un Paint para el Canvas
                paint = new Paint();

                // Configuramos el paint
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                // A new ARGB_8888 bitmap starts transparent, so only this square is painted white;
                // strokes drawn outside it land on transparent pixels.
                canvas.drawRect(center_x-radius,center_y-radius,center_x+radius,center_y+radius, paint);

                // Configuramos el paint para el trazo de la firma
                paint.setColor(Color.BLACK);
                // The same Paint is reused for strokes: black, round caps and joins, antialiased
                // and 5 px wide.
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);

                imageView.setImageBitmap(bitmap);

                // Touch is wired only after the canvas exists, because onTouch draws into it.
                imageView.setOnTouchListener(this);
        	}
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The current point is read for every event, but only a move draws anything.
        int action = event.getAction();
        upx = event.getX();
        upy = event.getY();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                downx = event.getX();
                downy = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Each move draws one segment from the previous point and then advances that
                // point, so the stroke follows the finger. invalidate makes the ImageView redraw
                // the changed bitmap.
                canvas.drawLine(downx, downy, upx, upy, paint);
                downx = event.getX();
                downy = event.getY();
                imageView.invalidate();
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                break;


        }
        // Returning true consumes the gesture, so the view keeps receiving its move events.
        return true;
    }
    
    /** Devuelve el path para el directorio donde se almacenan las imagenes. */
    private File getDir(){
        // The folder sits under "taxi" in the app's private internal storage.
        File sdDir = getFilesDir();
        return new File(sdDir, "taxi");
    }

    /** Devuelve el nombre del archivo de la imagen. */
    private String getFieldName(){
    	// For service number 1234 this gives <files dir>/taxi/firma-1234.jpg. There is one file
    	// per service, so signing the same service again overwrites it.
    	return getDir() + File.separator + "firma-" + getServicio().getNumeroServicio() + ".jpg";
    }

    /** Devuelve el path al archivo .nomedia del directorio de imagenes. */
    private File getNomediaFile()
    {
        return new File(getDir() + File.separator + ".nomedia");
    }


}
