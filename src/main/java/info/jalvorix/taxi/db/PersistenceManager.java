package info.jalvorix.taxi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.EntityMapping;
import info.jalvorix.taxi.util.error.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Clase encargada de la persistencia en la base de datos SQLite del terminal.
 */
public class PersistenceManager extends SQLiteOpenHelper{
	
	/** Opcion del log */
	private static final boolean D = true;

	/** TAG del log */
	private static final String TAG = "PersistenceManager";
	
	/** Indica el formato de fecha sin hora*/
	protected static final SimpleDateFormat STRING_TO_DATE = new SimpleDateFormat("yyyy-MM-dd");
	
	/** Indica el formato de hora*/
	protected static final SimpleDateFormat STRING_TO_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HHmmss SSS");

	/** Nombre de la base de datos*/
	public static final String DATABASE_NAME = "taxi";
	
	/** Versiones de la base de datos */
	public static final int DATABASE_VERSION_ORIGINAL = 1;
	/**
	 * onUpgrade tests oldVersion < constant, so a new step needs a constant larger than every
	 * existing one, and DATABASE_VERSION must be raised to it.
	 */
	public static final int DATABASE_VERSION_DATOS_CLIENTE = 2;
	public static final int DATABASE_VERSION_ULTIMA_POSICION = 3;
	public static final int DATABASE_VERSION_TELEFONO_CLIENTE = 4;
	public static final int DATABASE_VERSION_SERVICIO_ABONADO = 6;
	
	public static final int DATABASE_VERSION_2_0 = 10;
	public static final int DATABASE_VERSION_REGISTRO_ERROR = 11;
	public static final int DATABASE_VERSION_MOTIVO_ANULACION = 12;
	public static final int DATABASE_VERSION_IMPORTE_FIJO = 13;
	public static final int DATABASE_VERSION_AUTORIZADO = 14;
	public static final int DATABASE_VERSION_VERSION_190 = 15;
	public static final int DATABASE_VERSION_VERSION_191 = 16;
	public static final int DATABASE_VERSION_VERSION_192 = 17;
	public static final int DATABASE_VERSION_NUEVO_PROTOCOLO = 20;
	public static final int DATABASE_VERSION_FILTRO_KALMAN = 21;
	public static final int DATABASE_VERSION_FILTRO_KALMAN_ACTIVO = 22;
	public static final int DATABASE_VERSION_TAXIMETRO = 23;
	public static final int DATABASE_VERSION_HALE_PRINTER = 24;
	public static final int DATABASE_VERSION_CONEX_IMPRESORA = 25;
	public static final int DATABASE_VERSION_NUMERO_TICKET = 26;
	public static final int DATABASE_VERSION_IMPORTE_MINIMO = 28;
	public static final int DATABASE_VERSION_IMPORTE_FINAL = 29;
	public static final int DATABASE_VERSION_30 = 30;
	public static final int DATABASE_VERSION_RECUPERAR_SERVICIO = 31;
	public static final int DATABASE_VERSION_FINALIZAR_SERVICIO = 32;
	public static final int DATABASE_VERSION_ACEPTAR_SERVICIO = 33;
	public static final int DATABASE_VERSION_PINPAD = 35;
	public static final int DATABASE_VERSION_CORREO = 36;
	
	/** Versión de la base de datos */
	public static final int DATABASE_VERSION = DATABASE_VERSION_CORREO;
	
	/** Nombre de la columna id */
	public static final String COLUMN_ID = "id";

	/** Propiedades de la entidad */
	private Map<String, EntityMapping> mappings;
	
	/**
	 * Constructor de la clase
	 * 
	 * @param context contexto donde se asigan los recursos de persistencia
	 * @param mappings propiedades de la entidad
	 */
	public PersistenceManager(Context context, Map<String, EntityMapping> mappings) {
		// The helper compares DATABASE_VERSION with the version stored in the database file to
		// choose between onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mappings = mappings;
	}

	/**
	 * Crea la tabla de contador de ID y prepara cada una de las demás tablas
	 * (mappings)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// onCreate builds the current schema directly from the mappings, so no upgrade step runs
		// on a fresh install. The counter table starts with its single row (0, 0).
		this.createTableContadorOid(db);
		
		for (Iterator<EntityMapping> iterator = this.mappings.values().iterator(); iterator.hasNext();) {
			EntityMapping entityMapping = (EntityMapping) iterator.next();
			this.createTable(db, entityMapping);
		}

		// This welcome message is also inserted by the DATABASE_VERSION_CORREO upgrade step. Keep
		// both copies identical so new and upgraded terminals show the same row.
		ContentValues insertValues = new ContentValues();
		insertValues.put("id", "0");
		insertValues.put("cuerpo", "Mensaje bienvenida al nuevo sistema de mensajería");
		insertValues.put("datecreate", "24-04-2017 09:00 ");
		insertValues.put("dateread", "no");
		insertValues.put("uqsis", 9999);
		insertValues.put("leido", false);

		db.insert("mensaje", null, insertValues);

	}

	/**
	 * Actualiza cada una de las tablas en función de la versión anterior
	 * de la base de datos
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (D)
			Log.i(TAG, "tabl Actualización de " + oldVersion + " a "
					+ newVersion);
		
		// The steps are cumulative and run in order. A database at version 1 passes through every
		// block below, and one at version 33 runs only the last two.
		if (oldVersion < DATABASE_VERSION_DATOS_CLIENTE) {
			db.execSQL("ALTER TABLE cliente add column abonado varchar(20);");
			db.execSQL("ALTER TABLE cliente add column nombreabonado varchar(60);");
		}
		
		// The literal 3 matches DATABASE_VERSION_ULTIMA_POSICION.
		if (oldVersion < 3) {			
			db.execSQL("ALTER TABLE variablesaplicacion add column longitud long;");
			db.execSQL("ALTER TABLE variablesaplicacion add column latitud long;");
			// A newly added column is NULL on existing rows, so the UPDATE statements in these
			// blocks give old rows the intended default.
			db.execSQL("UPDATE variablesaplicacion set longitud = 0, latitud = 0;");
		}
		
		// The literal 6 matches DATABASE_VERSION_SERVICIO_ABONADO. A database older than
		// DATABASE_VERSION_DATOS_CLIENTE already gets this column in the first step.
		if (oldVersion >= DATABASE_VERSION_DATOS_CLIENTE && oldVersion < 6) {			
			db.execSQL("ALTER TABLE cliente add column nombreabonado varchar(60);");
		}
		
		// The literal 11 matches DATABASE_VERSION_REGISTRO_ERROR. SQLite's ALTER TABLE cannot
		// redefine columns, so the table is rebuilt from the current mapping. Only the four listed
		// columns are copied; any other column in the new table starts at its default.
		if (oldVersion < 11) {
			
			StringBuffer buff = new StringBuffer();
			
			buff.append(PersistenceManager.COLUMN_ID);
			buff.append(",");
			buff.append("codigo,");
			buff.append("descripcion,");
			buff.append("excepcion");
			String columns = buff.toString();
			
			db.execSQL("ALTER TABLE error RENAME TO tmp_error;");
			this.createTable(db, this.mappings.get("error"));
			db.execSQL("INSERT INTO error (" + columns + ") SELECT " + columns + " FROM tmp_error;");
			
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_MOTIVO_ANULACION) {
			db.execSQL("ALTER TABLE servicio add column motivoanulacion varchar(10);");
		}	
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_IMPORTE_FIJO) {
			db.execSQL("ALTER TABLE servicio add column importefijo long;");
			db.execSQL("UPDATE servicio set importefijo = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_AUTORIZADO) {
			db.execSQL("ALTER TABLE cliente add column autorizado varchar(60);");
		}			

		if (oldVersion < PersistenceManager.DATABASE_VERSION_VERSION_190) {
			db.execSQL("ALTER TABLE cliente add column autorizacion varchar(60);");
			db.execSQL("ALTER TABLE cliente add column usuario varchar(60);");
			db.execSQL("ALTER TABLE cliente add column numeroabonado varchar(20);");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_VERSION_191) {
			db.execSQL("ALTER TABLE servicio add column urlfirma varchar(255);");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_NUEVO_PROTOCOLO) {
			db.execSQL("ALTER TABLE variablesaplicacion add column antiguoprotocolo boolean;");
			// Booleans are stored as 0/1, matching getEntityValues, which reads true only for 1.
			db.execSQL("UPDATE variablesaplicacion set antiguoprotocolo = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_FILTRO_KALMAN) {
			db.execSQL("ALTER TABLE variablesaplicacion add column filtrokalman boolean;");
			db.execSQL("UPDATE variablesaplicacion set filtrokalman = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_FILTRO_KALMAN_ACTIVO) {
			// For databases older than 21 this overrides the 0 set just above, so every upgraded
			// terminal ends with the filter on.
			db.execSQL("UPDATE variablesaplicacion set filtrokalman = 1;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_TAXIMETRO) {
			db.execSQL("ALTER TABLE variablesaplicacion add column visualizarimpresion boolean;");
			db.execSQL("ALTER TABLE variablesaplicacion add column conexionseguratax boolean;");
			db.execSQL("ALTER TABLE variablesaplicacion add column tiemporefresco int4;");
			db.execSQL("UPDATE variablesaplicacion set tiemporefresco = 10;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_HALE_PRINTER) {
			db.execSQL("ALTER TABLE variablesaplicacion add column macimpresora varchar(17);");
			db.execSQL("ALTER TABLE variablesaplicacion add column tipoimpresora int4;");
			db.execSQL("UPDATE variablesaplicacion set tipoimpresora = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_CONEX_IMPRESORA) {
			db.execSQL("ALTER TABLE variablesaplicacion add column conexionseguraimp boolean;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_NUMERO_TICKET) {
			db.execSQL("ALTER TABLE servicio add column numeroticket int4;");
			db.execSQL("UPDATE servicio set numeroticket = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_IMPORTE_MINIMO) {
			db.execSQL("ALTER TABLE servicio add column importeminimo long;");
			db.execSQL("UPDATE servicio set importeminimo = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_IMPORTE_FINAL) {
			db.execSQL("ALTER TABLE servicio add column automatico boolean;");
			db.execSQL("UPDATE servicio set automatico = 0;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_RECUPERAR_SERVICIO) {
			db.execSQL("ALTER TABLE servicio add column recuperadoservicio boolean;");
			// Existing services are marked as recovered and, below, as accepted, while finalizado
			// starts at 0 for them.
			db.execSQL("UPDATE servicio set recuperadoservicio = 1;");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_FINALIZAR_SERVICIO) {
			db.execSQL("ALTER TABLE servicio add column finalizado boolean;");
			db.execSQL("UPDATE servicio set finalizado = 0;");
		}
				
		if (oldVersion < PersistenceManager.DATABASE_VERSION_ACEPTAR_SERVICIO) {
			db.execSQL("ALTER TABLE servicio add column aceptado boolean;");
			db.execSQL("UPDATE servicio set aceptado = 1;");
		}
				
		if (oldVersion < PersistenceManager.DATABASE_VERSION_PINPAD) {
			db.execSQL("ALTER TABLE variablesaplicacion add column macpinpad varchar(17);");
			db.execSQL("ALTER TABLE variablesaplicacion add column tipopinpad varchar(17);");
		}
		
		if (oldVersion < PersistenceManager.DATABASE_VERSION_CORREO) {
			Log.d(TAG, "actualizacion inicio crear tabla mensajes con mensaje de bienvenida, version " + oldVersion);
			// The message table is dropped and recreated, so any rows it held are lost. The only
			// row afterwards is the welcome message.
			db.execSQL("DROP TABLE IF EXISTS 'mensaje'");
			this.createTable(db, this.mappings.get("mensaje"));

			ContentValues insertValues = new ContentValues();
			insertValues.put("id", "0");
			insertValues.put("cuerpo", "Mensaje bienvenida al nuevo sistema de mensajería");
			insertValues.put("datecreate", "24-04-2017 09:00 ");
			insertValues.put("dateread", "no");
			insertValues.put("uqsis", 9999);
			insertValues.put("leido", false);

			db.insert("mensaje", null, insertValues);
			Log.d(TAG, "actualizacion  tabla mensajes creada con mensaje de bienvenida, version " + oldVersion);
		}
	}

	/**
	 * Crea la tabla que mantiene registro de la IDs de las entidades 
	 * almacenadas en el sistema
	 * 
	 * @param db conexión con la base de datos
	 */
	private void createTableContadorOid(SQLiteDatabase db) {
		
		if (D)
			Log.i(TAG, "Creando tabla contadoroid");
		
		db.execSQL("create table contadoroid (" + "id int4, "
				+ "contador int4 " + ");");
		// getId reads the contador of the first row of this table. Nothing in this class advances
		// the counter.
		db.execSQL("insert into contadoroid (id, contador ) values (0, 0);");

	}

	/**
	 * Creación de la tabla correspondiente a la entidad
	 * 
	 * @param db conexión con la base de datos
	 * @param map mapa que almacena las diferentes propiedades de la entidad
	 */
	private void createTable(SQLiteDatabase db, EntityMapping map) {
		
		if (D)
			Log.i(TAG, "Creando tabla " + map.getEntityName());
		
		db.execSQL(map.getCreateTable());
	}


	/**
	 * @return indica si una transacción está activa
	 */
	public boolean isTransactionActive() {
		// SQLiteOpenHelper keeps the opened database, so every getWritableDatabase call in these
		// wrappers works on the same connection and transaction.
		return this.getWritableDatabase().inTransaction();
	}

	/**
	 * Inicia una transacción con la base de datos
	 */
	public void beginTransaction() {
		this.getWritableDatabase().beginTransaction();
	}
	
	/**
	 * Marca la transacción actual como correcta para que se confirme al finalizarla
	 */
	public void commitTransaction() {
		// This only marks the transaction as successful. The commit happens in endTransaction; if
		// this call is skipped, endTransaction rolls back.
		this.getWritableDatabase().setTransactionSuccessful();
	}
	
	/**
	 * Finaliza una transacción SQL con la base de datos
	 */
	public void endTransaction() {
		try {
			// Calling it with no active transaction is ignored; commit errors reach the caller.
			this.getWritableDatabase().endTransaction();
		}catch(IllegalStateException e) {
			// Se ignoran los errores al finalizar la transaccion
		}
	}

	/**
	 * Busca en la tabla de contadores el siguiente ID que se 
	 * puede usar para crear una nueva entidad
	 * 
	 * @return ID válido para crear una nueva entidad
	 */
	public Integer getId(){
		
		// If the table has no row, this returns 0.
		Cursor queryCursor = this.query("contadoroid", new String[] {
				"contador"}, null, null, null, null, null);

		int oid = 0;
		if (queryCursor.moveToNext()) {
			oid = queryCursor.getInt(0);
		}
		queryCursor.close();
		
		return oid;
		
	}
		
	/**
	 * Inserta una entidad en la base de datos
	 * 
	 * @param table nombre de la tabla en la que realizar la operación
	 * @param nullColumnHack fuerza a que se guarde una entidad nula se se tiene un ContentValues vacío
	 * @param values pares clave/valor que contiene los datos de una entidad
	 * @return ID con el que ha sido insertada la entidad
	 */
	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return this.getWritableDatabase().insert(table, nullColumnHack, values);
		
	}

	/**
	 * Actualiza una entidad
	 * 
	 * @param table nombre de la tabla en la que realizar la operación
	 * @param values pares clave/valor que contiene los datos de una entidad
	 * @param whereClause filas a modificar
	 * @param whereArgs valores de los parámetros de la cláusula whereClause
	 * @return número de filas actualizadas
	 */
	public long update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		
		return this.getWritableDatabase().update(table, values, whereClause,
				whereArgs);

	}
	
	/**
	 * Elimina registros de la base de datos
	 * 
	 * @param table nombre de la tabla en la que realizar la operación
	 * @param whereClause filas a eliminar
	 * @param whereArgs valores de los parámetros de la cláusula whereClause
	 * @return número de filas eliminadas
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		
		return this.getWritableDatabase().delete(table, whereClause,
				whereArgs);
		
	}

	/**
	 * Realiza una consulta a la base de datos
	 * 
	 * @param table nombre de la tabla en la que realizar la operación
	 * @param columns columnas de las que se necesita información
	 * @param selection campos afectados por esta cláusula
	 * @param selectionArgs valores del campo selection de la consulta
	 * @param groupBy agrupa las filas del resultado según los valores 
	 * 				  de cada columna
	 * @param having filtra los grupos del resultado cuando existe
	 *				 la cláusula groupBy
	 * @param orderBy ordena el resultado en función de las columnas
	 * @return devuelve un cursor que permite una iteración de los resultados
	 */
	private Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		
		return this.getReadableDatabase().query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy);

	}


	/**
	 * Devuelve los IDs correspondientes al resto de campos que 
	 * cumplan los requisitos de la función query
	 * 
	 * @param mapping mapa que almacena las diferentes propiedades de la entidad
	 * @param selection campos afectados por esta cláusula
	 * @param selectionArgs valores del campo selection de la consulta
	 * @param groupBy agrupa las filas del resultado según los valores 
	 * 				  de cada columna
	 * @param having filtra los grupos del resultado cuando existe
	 *				 la cláusula groupBy
	 * @param orderBy ordena el resultado en función de las columnas
	 * @return listado con los IDs que cumplan los requisitos de la 
	 * 		   función query
	 */
	public List<Integer> getOidsEntities(EntityMapping mapping,
			String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		
		List<Integer> oids = new ArrayList<Integer>();
		
		Cursor queryCursor = this.query(mapping.getEntityName(),
				new String[] { "id" }, selection, selectionArgs, groupBy,
				having, orderBy);

		while (queryCursor.moveToNext()) {
			// The first column of the result must be the integer id.
			oids.add(queryCursor.getInt(0));
		}
		
		queryCursor.close();

		return oids;
		
	}

	/**
	 * Devuelve los IDs correspondientes al resto de campos que 
	 * cumplan los requisitos de la función query
	 * 
	 * @param query consulta a realizar
	 * @param selection valores de los parámetros de la consulta
	 * @return listado con los IDs que cumplan los requisitos de la 
	 * 		   función query
	 */
	public List<Integer> getOidsEntities(String query, String[] selection) {
		
		List<Integer> oids = new ArrayList<Integer>();
		
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selection);

		while (queryCursor.moveToNext()) {
			// The caller's query must select the integer id as its first column.
			oids.add(queryCursor.getInt(0));
		}
		
		queryCursor.close();

		return oids;
		
	}


	/**
	 * Devuelve los valores correspondientes al resto de campos que 
	 * cumplan una ID específica
	 * 
	 * @param mapping mapa que almacena las diferentes propiedades de la entidad
	 * @param id ID cuyos demás valores se quieren recuperar
	 * @return mapa con el resto de propiedades del objeto de la base de datos
	 * 		   cuya ID es la proporcionada
	 */
	public Map<String, Object> getEntityValues(EntityMapping mapping,
			Integer id) {

		// The id is concatenated into the selection. A null id produces "id=null", which matches
		// no row.
		Cursor queryCursor = this.query(mapping.getEntityName(), null,
				"id=" + id, null, null, null, null);

		// The map stays null when no row has this id.
		Map<String, Object> map = null;
		String column;
		Class<?> columnClass;

		if (queryCursor.moveToNext()) {

			map = new TreeMap<String, Object>();

			for (int i = 0; i < queryCursor.getColumnNames().length; i++) {
												
				column = queryCursor.getColumnName(i).toString();
				
				// Las columnas de entidades relacionadas llevan el prefijo "id_"
				if (column.startsWith("id_")) {
					// Strips "id_" (COLUMN_ID length 2 + 1 = 3 characters), so "id_cliente" looks
					// up property "cliente".
					column = column.substring(COLUMN_ID.length() + 1);
				}

				try {
					// A column with no property in the mapping throws NullPointerException here.
					// It is caught below, logged, and the column is left out. A property whose
					// type matches none of the branches is also left out, with no log.
					columnClass = mapping.getProperty(column)
							.getDataType();

					if (columnClass.isAssignableFrom(String.class)) {

						map.put(column, queryCursor.getString(i));
						
					} else if (columnClass.isAssignableFrom(Double.class)) {

						map.put(column, queryCursor.getDouble(i));

					} else if (columnClass.isAssignableFrom(Integer.class)) {

						map.put(column, queryCursor.getInt(i));

					} else if (columnClass.isAssignableFrom(Date.class)) {
						
						// Precision 0 marks a date-only value stored as yyyy-MM-dd. Any other
						// precision means the yyyy-MM-dd HHmmss SSS form.
						if (mapping.getProperty(column).getPrecision() == 0) {
							map.put(column, parseStringToDate(queryCursor
									.getString(i)));
						} else {
							map.put(column, parseStringToDateTime(queryCursor
									.getString(i)));
						}

					} else if (columnClass.isAssignableFrom(Boolean.class)) {

						// Only 1 is true. NULL reads as 0 and therefore false.
						map.put(column, queryCursor.getInt(i) == 1);

					} else if (columnClass.isAssignableFrom(StringBuffer.class)) {

						// StringBuffer properties come back as the raw byte[] blob, not as a
						// StringBuffer.
						map.put(column, queryCursor.getBlob(i));

					} else if (Entity.class.isAssignableFrom(columnClass)) {
						
						// References are stored under the full column name, such as "id_cliente",
						// with the related entity's integer id, not under the stripped name.
						map.put(queryCursor.getColumnName(i).toString(), queryCursor.getInt(i));

					}
				} catch (NullPointerException e) {
					Log.e(TAG, "No encuentro la columna " + column
							+ " de " + mapping.getEntityName());
				}
			}
		}
		queryCursor.close();
		return map;
	}
	
	/**
	 * Convierte un String en una Fecha
	 * 
	 * @param date cadena con la fecha en formato yyyy-MM-dd
	 * @return Fecha obtenida, o null si no se puede convertir
	 */
	protected Date parseStringToDate(String date) {

		// A null input returns null without logging. A string that fails to parse is logged and
		// also returns null.
		Date dResult = null;
		if (date != null) {
			try {
				dResult = STRING_TO_DATE.parse(date);
			} catch (ParseException e) {
				Log.e(TAG, "Error al parsear la fecha " + date);
			}
		}
		return dResult;

	}

	/**
	 * Convierte un String en una fecha con hora específica
	 * 
	 * @param date cadena con la fecha en formato yyyy-MM-dd HHmmss SSS
	 * @return Fecha obtenida, o null si no se puede convertir
	 */
	protected Date parseStringToDateTime(String date) {

		// A null input returns null. A parse failure is logged and returns null.
		Date dResult = null;
		if (date != null) {
			try {
				dResult = STRING_TO_DATE_TIME.parse(date);
			} catch (ParseException e) {
				Log.e(TAG, "Error al parsear la fecha y hora " + date);
			}
		}
		return dResult;

	}
	
	/**
	 * Ejecuta manualmente un vacio para compactar la base de datos
	 * Si la base no está en una transaccion hace el vacio de la base de datos
	 */
	public void compactarSQLite() {
        // el vacio de la base de datos debe estar fuera de la transaccion
        SQLiteDatabase dbInstance = this.getWritableDatabase();
        // SQLite refuses VACUUM inside a transaction, so it runs only when none is open on this
        // connection. Otherwise it is skipped with an error log.
        if(!dbInstance.inTransaction()) {
            dbInstance.execSQL("vacuum");
            Log.w(TAG, "SQL vacuum db cnt tables dropped ");
        } else {
            Log.e(TAG, "SQL cannot vacuum db it's in transaction, cnt tables dropped ");
        }

    }

	/**
	 * Registra en el log las tablas de la base de datos y sus columnas
	 * 
	 * @param db conexión con la base de datos
	 */
	public void getDatabaseStructure(SQLiteDatabase db) {

		// Only the name column is selected, so the inner loop runs once per table. It logs that
		// table's column names, taken from a SELECT * on it.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		ArrayList<String[]> result = new ArrayList<String[]>();
		int i = 0;
		result.add(c.getColumnNames());
		c.moveToFirst();
		while
		(!c.isAfterLast()) {
			String name;
			String[] temp = new String[c.getColumnCount()];
			for (i = 0; i < temp.length; i++) {
				name = c.getString(i);
				temp[i] = name;
				Log.i("INFO_SQL", "- name table: " + name);
				Cursor c1 = db.rawQuery("SELECT * FROM " + temp[i], null);
				c1.moveToFirst();
				String[] COLUMNS = c1.getColumnNames();
				for (int j = 0; j < COLUMNS.length; j++) {
					c1.move(j);
					System.out.println("    COLUMN - "  + COLUMNS[j]);
					Log.i("INFO_SQL", "- " + temp[i] + "-" + COLUMNS[j]);
				}
				c1.close();
			}
			result.add(temp);
			c.moveToNext();
		}
		c.close();

	}
	
}
