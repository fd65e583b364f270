/*
 * Plays spoken status prompts, picking a raw audio resource by a SOUND_ code and a locale. If no
 * prompt matches, it falls back to the default notification tone. The constructor raises the
 * music, notification and voice-call volumes one step each, except on one hard-coded device
 * identifier. play loads the chosen resource into a shared SoundPool, whose load listener starts
 * playback once decoding finishes. release frees that pool, so play must not be called afterwards.
 */
package info.jalvorix.taxi.util.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;

import info.jalvorix.taxi.R;

public class PlaySoundController {
	
	/**
	 * These are the codes passed to play. Most have one resource per language. SOUND_AVISO has no
	 * case in either switch, so it plays the notification tone. SOUND_AVISO_REPETITIVO uses a
	 * single resource for every locale.
	 */
	public static final int SOUND_DESCONECTADO = 0;
	public static final int SOUND_LIBRE = 1;
	public static final int SOUND_FUERA_AREA = 2;
	public static final int SOUND_AREA_INFLUENCIA = 3;
	public static final int SOUND_EN_PARADA = 4;
	public static final int SOUND_SANCIONADO = 5;
	public static final int SOUND_NUEVO_SERVICIO = 6;
	public static final int SOUND_ANULACION_SERVICIO = 7;
	public static final int SOUND_OCUPADO = 8;
	public static final int SOUND_A_PAGAR = 9;
	public static final int SOUND_NUEVO_PENDIENTE = 10;
	public static final int SOUND_AVISO = 11;
	public static final int SOUND_SIN_COBERTURA = 12;
	public static final int SOUND_AVISO_REPETITIVO = 13;
	public static final int SOUND_CAMBIO_PARADA = 14;
	public static final int SOUND_PAGO_POSITIVO = 15;
	public static final int SOUND_PRE_RESERVA = 16;
	
	private AudioManager  audioManager = null;
	/**
	 * Up to 8 streams can sound at once on the music stream. One pool serves every call to play.
	 */
	private SoundPool sp = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	
	private Context context;
	
	private String oImei;

	
	public PlaySoundController(Context context, String imei)
	{
		this.context = context;
		this.oImei = imei;
		adjustVolume();
	}
	
	
	public void release()
	{
		sp.release();
	}
	
	@SuppressWarnings("static-access")
	public void adjustVolume ()
	{
		// audioManager is set here and later read by play. The constructor runs this method, so
		// play can rely on it. imei must be non-null, because the check below calls equals on it.
		audioManager = (AudioManager) context.getSystemService( context.AUDIO_SERVICE );
		// El volumen no se ajusta en este dispositivo concreto
		if (!oImei.equals("990000000000001"))
		{
			// Each call raises its stream one step with flag 1, which is
			// AudioManager.FLAG_SHOW_UI, so a volume indicator may appear. Any exception is
			// swallowed, so construction still succeeds.
			try
			{
				audioManager.adjustStreamVolume (audioManager.STREAM_MUSIC, audioManager.ADJUST_RAISE, 1);
				audioManager.adjustStreamVolume (audioManager.STREAM_NOTIFICATION, audioManager.ADJUST_RAISE, 1);
				audioManager.adjustStreamVolume (audioManager.STREAM_VOICE_CALL, audioManager.ADJUST_RAISE, 1);
			}
			catch (Exception e)
			{}
		}
	}
	
	public void play (int text, String locale)
	{
		int resource = -1;
		
		// This code is checked before the locale, so it plays the same resource even when locale
		// is null.
		if (text==SOUND_AVISO_REPETITIVO)
		{
			resource = R.raw.sound_aviso_repetitivo_2;
		}
		else if (locale != null) 
		{
			
			// Only exactly "es" selects the _es resources. Any other non-null locale, such as
			// "en", uses the _ca set.
			if (locale.equals("es"))
			{
				switch (text){
				case SOUND_DESCONECTADO:
					resource = R.raw.sound_desconectado_es;
					break;
				case SOUND_LIBRE:
					resource = R.raw.sound_libre_es;
					break;

				case SOUND_FUERA_AREA:
					resource = R.raw.sound_fuera_area_es;
					break;
				case SOUND_AREA_INFLUENCIA:
					resource = R.raw.sound_area_influencia_es;
					break;
				case SOUND_EN_PARADA:
					resource = R.raw.sound_en_parada_es;
					break;
				case SOUND_SANCIONADO:
					resource = R.raw.sound_sancionado_es;		
					break;
				case SOUND_NUEVO_SERVICIO:
					resource = R.raw.sound_nuevo_servicio_es;
					break;
				case SOUND_ANULACION_SERVICIO:
					resource = R.raw.sound_anulacion_servicio_es;
					break;
				case SOUND_OCUPADO:
					resource = R.raw.sound_ocupado_es;	
					break;
				case SOUND_A_PAGAR:
					
					resource = R.raw.sound_a_pagar_es;	
					break;
				case SOUND_NUEVO_PENDIENTE:
					resource = R.raw.sound_nuevo_pendiente_es;	
					break;
				case SOUND_SIN_COBERTURA:
					resource = R.raw.sound_sin_cobertura_es;	
					break;
				case SOUND_CAMBIO_PARADA:
					resource = R.raw.sound_cambio_parada_es;	
					break;
				case SOUND_PAGO_POSITIVO:
					resource = R.raw.sound_pago_positivo_es;	
					break;
				case SOUND_PRE_RESERVA:
					resource = R.raw.sound_pre_reserva_es;	
					break;

				}
			}
			else
			{
				switch (text){
				case SOUND_DESCONECTADO:
					resource = R.raw.sound_desconectado_ca;
					break;
				case SOUND_LIBRE:
					resource = R.raw.sound_libre_ca;
					break;

				case SOUND_FUERA_AREA:
					resource = R.raw.sound_fuera_area_ca;
					break;
				case SOUND_AREA_INFLUENCIA:
					resource = R.raw.sound_area_influencia_ca;
					break;
				case SOUND_EN_PARADA:
					resource = R.raw.sound_en_parada_ca;
					break;
				case SOUND_SANCIONADO:
					resource = R.raw.sound_sancionado_ca;		
					break;
				case SOUND_NUEVO_SERVICIO:
					resource = R.raw.sound_nuevo_servicio_ca;
					break;
				case SOUND_ANULACION_SERVICIO:
					resource = R.raw.sound_anulacion_servicio_ca;
					break;
				case SOUND_OCUPADO:
					resource = R.raw.sound_ocupado_ca;	
					break;
				case SOUND_A_PAGAR:
					resource = R.raw.sound_a_pagar_ca;	
					break;
				case SOUND_NUEVO_PENDIENTE:
					resource = R.raw.sound_nuevo_pendiente_ca;	
					break;
				case SOUND_SIN_COBERTURA:
					resource = R.raw.sound_sin_cobertura_ca;	
					break;
				case SOUND_CAMBIO_PARADA:
					resource = R.raw.sound_cambio_parada_ca;	
					break;
				case SOUND_PAGO_POSITIVO:
					resource = R.raw.sound_pago_positivo_ca;	
					break;
				case SOUND_PRE_RESERVA:
					resource = R.raw.sound_pre_reserva_ca;	
					break;
				}
				
			}
		}
		
		// resource stays -1 when locale is null or the code has no case, for example SOUND_AVISO
		// or an unknown int. In that case the system's default notification ringtone plays
		// instead.
		if (resource == -1)
		{
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
            Log.d ("PlaySoundController", "psc Notificación");
		}
		else if (resource > -1)
		{
	        float actualVolume = (float) audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
	        float maxVolume = (float) audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	        float volume = actualVolume / maxVolume;	         
	        // Playback has to wait for this callback, because SoundPool.load is asynchronous. The
	        // listener is replaced on each call and plays whatever sample finishes loading, at
	        // volume 1 on both channels, priority 0, no loop and normal rate.
	        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundPool.play(sampleId, 1, 1, 0, 0, 1);

				}
	        });
	        // The sample id returned by load is not stored; the listener receives it as sampleId.
	        sp.load(context,resource,1);
        }
        

	}

}
