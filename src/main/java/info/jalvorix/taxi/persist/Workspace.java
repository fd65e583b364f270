package info.jalvorix.taxi.persist;

import android.content.ContentValues;
import android.content.Context;

import info.jalvorix.taxi.db.PersistenceManager;
import info.jalvorix.taxi.persist.agenda.ServicioMapping;
import info.jalvorix.taxi.persist.agenda.TurnoMapping;
import info.jalvorix.taxi.persist.aplicacion.VariablesAplicacionMapping;
import info.jalvorix.taxi.persist.guia.ClienteMapping;
import info.jalvorix.taxi.persist.misc.DestinoMapping;
import info.jalvorix.taxi.persist.misc.ErrorMapping;
import info.jalvorix.taxi.persist.misc.EstadoMapping;
import info.jalvorix.taxi.persist.misc.MensajeMapping;
import info.jalvorix.taxi.persist.misc.MotivoMapping;
import info.jalvorix.taxi.persist.misc.PosicionMapping;
import info.jalvorix.taxi.persist.misc.RecogidaMapping;
import info.jalvorix.taxi.persist.xml.EntityXmlReader;
import info.jalvorix.taxi.util.error.Log;

import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Conjunto de entidades relacionadas.<br/>
 * Las entidades del workspace disponen de cache de las entidades leídas.
 * Mantiene cacheadas las listas con la selección ejecutada para evitar
 * accesos innecesariamente a la base de datos.<br/>
 * <br/>
 */
public class Workspace {

    private static final String ERROR_ACTUALIZAR_DATOS = "Error al actualizar los datos de {0}. Excepcion {1}";
    private static final String ERROR_BORRAR = "Error al borrar {0}.";
    private static final String ERROR_GRABAR_BD = "Error al grabar en la base de datos";

    private static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HHmmss SSS");
    private static final SimpleDateFormat SIMPLE_DATE = new SimpleDateFormat("yyyy-MM-dd");

    private Context context;

    private PersistenceManager persistenceManager = null;

    private Map<String, EntityMapping> mappings;

    private Map<String, ListEntities> listEntitiesCache;
    private Map<String, Entity> entitiesCache;

    public boolean DEBUG = false;

    /**
     * Establece un nuevo contexto.<br/>
     * Configura los mapeos e inicializa el workspace.
     *
     * @param ctx Contexto.
     */
    public void setContext(Context ctx) {
        // Mappings must be registered before initialize, because the PersistenceManager is built
        // from them. If a manager already exists, it is kept and does not receive the new context.
        this.context = ctx;
        configureMappings();
        initialize();
    }

    public void close() {
        if (persistenceManager != null) {
            persistenceManager.close();
        }
        persistenceManager = null;
    }

    /**
     * The workspace counts as closed exactly when it has no persistence manager.
     */
    public boolean isClose() {
        return persistenceManager == null;
    }

    /**
     * Registra los mapeos de las entidades.
     */
    protected void configureMappings() {
        add(new VariablesAplicacionMapping());

        add(new ClienteMapping());
        add(new DestinoMapping());

        add(new PosicionMapping());
        add(new RecogidaMapping());

        add(new ServicioMapping());
        add(new TurnoMapping());

        add(new EstadoMapping());
        add(new ErrorMapping());
        add(new MotivoMapping());
        add(new MensajeMapping());
    }

    protected void add(EntityMapping mapping) {
        // A LinkedHashMap keeps registration order, which is the order tables are seeded in
        // initialize. Adding a second mapping with the same entity name replaces the first but
        // keeps its position.
        if (mappings==null) {
            mappings = new LinkedHashMap<String, EntityMapping>();
        }
        mappings.put(mapping.getEntityName(), mapping);
    }

    public void refrescarCahce() {
        initialize();

    }

    /**
     * Inicialización.
     * <p/>
     * Puede llamarse en cualquier momento para 'reinicializar' el objeto.
     */
    protected void initialize() {
        // After close the manager is null, so this opens a new one.
        if (persistenceManager == null) {
            persistenceManager = new PersistenceManager(context, mappings);
        }

        // The caches must exist before findEntity runs below, because getEntity reads
        // entitiesCache. Replacing them here also drops every cached entity and list.
        entitiesCache = new TreeMap<String, Entity>();
        listEntitiesCache = new TreeMap<String, ListEntities>();

        // Carga los datos iniciales desde xml si la base de datos está vacía
        if (findEntity("variablesaplicacion", null) == null) {
            for (EntityMapping map : mappings.values()) {
                inicializarTabla(map);
            }
        }
    }

    /**
     * Actualiza los datos.
     * Los inserta si no los encuentra.
     * Los actualiza si encuentra
     */
    protected void inicializarTabla(EntityMapping map) {
        InputStream inputSteam = context.getResources().openRawResource(map.getIdXMLResource());
        EntityXmlReader xmlReader = map.getXmlReader();
        xmlReader.setWorkspace(this);
        xmlReader.setInputStream(inputSteam);
        Log.i("PM", "Inicializando " + map.getEntityName());
        try {
            // Each table is loaded in its own transaction. A failure rolls back only that table,
            // including the id counter updates made for it, and initialize goes on with the next
            // mapping.
            beginTransaction();
            for (Entity newEntity : xmlReader.parse()) {
                if (exist(map, newEntity)) {
                    // Existing rows keep their id and get state 10, the state that store and
                    // refreshEntity give to stored entities, so the XML values overwrite that row.
                    // New rows get a fresh id and state 0, as newEntity does.
                    Entity oldEntity = findEntity(map.getEntityName(), parsePublicKey(map, newEntity));
                    newEntity.setId(oldEntity.getId());
                    newEntity.setState(Entity.STATE_UPDATE);
                } else {
                    newEntity.setId(getNewIdContador());
                    newEntity.setState(Entity.STATE_NEW);
                }
                store(map, newEntity);
            }
            commit();
        } catch (PersistenceException exc) {
            Log.e("PM", "PM " + MessageFormat.format(ERROR_ACTUALIZAR_DATOS, map.getEntityName(), exc.getMessage()), exc);
            rollback();
        }
    }

    // -------------------------------------------------------------------
    // Métodos MANTENIMIENTO
    // -------------------------------------------------------------------

    public final void deleteTable(String tabla) {
        // Unlike deleteRows, this does not reopen a closed workspace.
        persistenceManager.delete(tabla, null, null);
        Log.d("Workspace", "PM delete table: " + tabla);
    }

    public final int deleteRows(String tabla, String where, String[] whereArgs) {
        // Reopening through initialize also empties both caches and can seed the tables again if
        // "variablesaplicacion" is empty.
        if (persistenceManager == null) {
            initialize();
        }
        int i = persistenceManager.delete(tabla, where, whereArgs);
        Log.d("Workspace", "PM delete table: " + tabla + ", registros: " + i);
        return i;
    }

    /**
     * Mantenimiento de SQLite. Compacta la base de datos.
     */

    public void compactarSQLite() {
        if (persistenceManager == null) {
            initialize();
        }
        persistenceManager.compactarSQLite();
    }
    // -------------------------------------------------------------------
    //  Métodos de ACCESO a Entidades
    // -------------------------------------------------------------------

    /**
     * Devuelve el mapeo para una entidad.
     * Si no existe devuelve null.
     *
     * @param entityName Nombre de la Entidad.
     * @return EntityMapping El mapeo de la Entidad.
     */
    public final EntityMapping getMapping(String entityName) {
        return mappings.get(entityName);
    }

    /**
     * Devuelve la entidad indicada por sus parámetros.
     *
     * @param entityName Nombre de la entidad.
     * @param args       Parámetros de selección.
     * @return Entity con la entidad.
     */
    public Entity findEntity(String entityName, String[] args) {
        EntityMapping map = getMapping(entityName);
        Entity entity = null;
        StringBuffer selection = new StringBuffer();
        if (args != null) {
            for (Property property : map.getProperties()) {
                if (property.isPublicKey()) {
                    if (selection.length() > 0) {
                        selection.append(" and ");
                    }
                    selection.append(" ");
                    selection.append(property.getColumnName());
                    selection.append("=?");
                }
            }
        }
        // With null args there is no selection, and the first row of the table is returned.
        // Otherwise args must follow the order of the public-key properties in getProperties,
        // which is the order parsePublicKey builds.
        List<Integer> oids = persistenceManager.getOidsEntities(map, args == null ? null : selection.toString(), args, null, null, null);
        if (!oids.isEmpty()) {
            // Only the first matching oid is used.
            entity = getEntity(entityName, oids.get(0));
        }
        return entity;
    }

    /**
     * Devuelve una lista de entidades ordenadas.
     * Usa la lista cacheada si había sido ejecutada con anterioridad.
     *
     * @param entityName Nombre de la entidad.
     * @param selection  Criterio de selección.
     * @param orderBy    Criterio de ordenación.
     * @return List<Entity> Lista con las entidades.
     */
    public List<Entity> getEntities(String entityName, String selection, String orderBy) {
        // Null parts become the text "null" in the key, so getEntities("x", null, null) uses the
        // key "x|null|null".
        String id = entityName + "|" + selection + "|" + orderBy;
        ListEntities list = listEntitiesCache.get(id);
        if (list == null) {
            list = new ListEntities(this, getMapping(entityName), selection, orderBy);
        }
        return list;
    }

    /**
     * Devuelve una lista de entidades ordenadas.
     * Usa la lista cacheada si había sido ejecutada con anterioridad.
     *
     * @param entityName Nombre de la entidad.
     * @param query     SQL completa.
     * @return List<Entity> Lista con las entidades.
     */
    public List<Entity> getEntities(String entityName, String query) {
        String id = entityName + "|" + query;
        ListEntities list = listEntitiesCache.get(id);
        if (list == null) {
            list = new ListEntities(this, getMapping(entityName), query);
        }
        return list;
    }

    public List<Integer> getOidsEntities(EntityMapping map, String selection, String orderBy) {
        return persistenceManager.getOidsEntities(map, selection, null, null, null, orderBy);
    }

    public List<Integer> getOidsEntities(String sql) {
        return persistenceManager.getOidsEntities(sql, null);
    }

    private boolean exist(EntityMapping map, Entity entity) {
        return findEntity(map.getEntityName(), parsePublicKey(map, entity)) != null;
    }

    private String[] parsePublicKey(EntityMapping map, Entity entity) {
        List<String> args = new ArrayList<String>();
        for (Property property : map.getProperties()) {
            if (property.isPublicKey()) {
                if (Entity.class.isAssignableFrom(property.getDataType())) {
                    // A key that refers to another entity is matched by that entity's id, not by
                    // its own key.
                    args.add(((Entity) getProperty(entity, property.getPropertyName())).getId().toString());
                } else {
                    args.add(getProperty(entity, property.getPropertyName()).toString());
                }
            }
        }
        return args.toArray(new String[args.size()]);
    }

    // -------------------------------------------------------------------
    //  Métodos de UPDATE a Entidades
    // -------------------------------------------------------------------

    public boolean isTransactionActive() {
        return persistenceManager.isTransactionActive();
    }

    /**
     * Inicia la transacción.
     * No hace nada si no hay persistenceManager.
     */
    public void beginTransaction() {
        if (persistenceManager != null) {
            persistenceManager.beginTransaction();
        }
    }

    public void store(String entityName, Entity entity) throws PersistenceException {
        store(getMapping(entityName), entity);
    }

    /**
     * Almacena una entidad.
     * El almacenamiento está dentro de una transacción.
     * Cuando finalice deberá realizarse un commit.
     *
     * @param map
     * @param entity Entity para almacenar.
     * @throws PersistenceException Si hay problema en el almacenamiento de entidad
     */
    public void store(EntityMapping map, Entity entity) throws PersistenceException {
        // chequeo campos requeridos
        for (Property property : map.getProperties()) {
            if (!property.getPropertyName().equals("id")) {
                if (property.isRequiered()) {
                    Object o = getProperty(entity, property.getPropertyName());
                    // A required property counts as missing when it is null, an empty String or
                    // StringBuffer, or an Integer or Double whose integer part is zero. A Double
                    // of 0.4 gives intValue() 0 and is rejected, while 1.2 passes. The "id"
                    // property is never checked here.
                    if (o == null//
                            || ((property.getDataType().equals(String.class) || property.getDataType().equals(StringBuffer.class)) && o.toString().length() == 0)//
                            || ((property.getDataType().equals(Integer.class) || property.getDataType().equals(Double.class)) && ((Number) o).intValue() == 0)) {
                        throw new PersistenceException(
                                "La Entidad "
                                        + map.getEntityName()
                                        + "("
                                        + map.getPublicKey(entity)
                                        + "). Falta la propiedad "
                                        + property.getFieldName());
                    }
                }
            }
        }
        try {
            if (entity.isNew()) {
                // Nueva

                persistenceManager.insert(map.getEntityName(), null, getContentValues(entity, map));
                entity.setState(Entity.STATE_UPDATE);
                Log.d("Workspace", "PM persistenceManager insert, " + map.getEntityName());
            } else {
                // Actualización
                persistenceManager.update(map.getEntityName(), getContentValues(entity, map), "id=?", new String[] { entity.getId().toString() });
                Log.d("Workspace", "PM persistenceManager update, " + map.getEntityName());
                if (map.getEntityName().equals("servicio")) {
                    Log.d("Workspace", "PM persistenceManager update, servicio carrera:" + entity.get("carrera"));
                }
            }

            // Borrado de la cache las listas de la Entidad
            for (Iterator<String> it = listEntitiesCache.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (key.startsWith(map.getEntityName())) {
                    it.remove();
                }
            }
        } catch (RuntimeException exc) {
            Log.e("PM ", MessageFormat.format("Error al actualizar los datos de {0}. Excepcion {1}", map.getName(), exc.getMessage()), exc);
            throw new PersistenceException(MessageFormat.format(ERROR_ACTUALIZAR_DATOS, map.getName(), exc.getMessage()), exc);
        }
    }

    /**
     * Borra fisicamente la entidad.
     * La borra de la base de datos.
     * Necesario commitTransaction con posterioridad.
     *
     * @param map
     * @param entity Entidad a borrar.
     * @throws PersistenceException Si hay problema en el borrado
     */
    public void delete(EntityMapping map, Entity entity) throws PersistenceException {
        if (!entity.isNew()) {
            int i = persistenceManager.delete(map.getEntityName(), "id=" + entity.getId(), null);
            Log.d("Workspace", "PM  persistenceManager delete: numero deletes: " + map.getEntityName() + i);
            // Zero deleted rows is not an error. Only a negative count throws.
            if (i < 0) {
                Log.e("PM", "PM " + MessageFormat.format(ERROR_BORRAR, map.getName()));
                throw new PersistenceException(MessageFormat.format(ERROR_BORRAR, map.getName()));
            }
        }
    }

    /**
     * Finaliza la transacción correctamente.
     */
    public void commit() throws PersistenceException {
        try {
            // The commit is only marked first. The transaction is then closed by endTransaction,
            // and rollback calls endTransaction without that mark.
            persistenceManager.commitTransaction();
            persistenceManager.endTransaction();
        } catch (Exception exc) {
            Log.e("PM", "PM " + ERROR_GRABAR_BD + exc.getMessage(), exc);
            throw new PersistenceException(ERROR_GRABAR_BD + exc.getMessage(), exc);
        }
    }

    /**
     * Aborta la transacción
     */
    public void rollback() {
        // Both caches are cleared because cached entities and lists may hold values that were
        // never committed. This happens even when there is no persistenceManager.
        listEntitiesCache.clear();
        entitiesCache.clear();
        if (persistenceManager != null) {
            persistenceManager.endTransaction();
        }
    }

    // -------------------------------------------------------------------
    //  Métodos privados de ACCESO
    // -------------------------------------------------------------------

    /*
     * Se cachea por nombre de entidad e id.
     */
    public void setEntity(String entityName, Entity entity) {
        // The key is "|name|id|", for example "|cliente|42|". Storing a second entity with the
        // same name and id replaces the first.
        entitiesCache.put("|" + entityName + "|" + entity.getId() + "|", entity);
    }

    public Entity getEntity(String entityName, Integer oid) {
        Entity entity = entitiesCache.get("|" + entityName + "|" + oid + "|");
        // The NULL_OID entity is never read from the database, so it returns whatever is cached
        // under that key, normally null.
        if (!(oid.equals(Entity.NULL_OID)) && entity == null) {
            entity = refreshEntity(entityName, oid);
        }
        return entity;
    }

    /**
     * Actualiza los valores de la entity enlazando referencias.
     * Fuerza la recuperación de datos de la base de datos
     *
     * @param entityName Nombre de la entidad.
     * @param oid        Identificador.
     * @return Entity con la entidad.
     */
    public Entity refreshEntity(String entityName, Integer oid) {
        Entity entity = null;
        // On any failure the error is only logged and the result is null. With no row for oid, as
        // for a reference to a deleted row, the result is a blank entity that is not cached.
        try {
            entity = (Entity) getMapping(entityName).getEntityClass().newInstance();
            entity.setWorkspace(this);
            entity.setId(oid);
            // State 10 marks the entity as already stored, so a later store updates the row.
            entity.setState(Entity.STATE_UPDATE);
            Map<String, Object> values = persistenceManager.getEntityValues(getMapping(entityName), oid);
            if (values == null) {
                return entity;
            }
            entity = loadValues(entityName, values, entity);
            // The entity is cached only after all its references are loaded.
            setEntity(entityName, entity);
        } catch (Exception exc) {
            Log.e("LoadEntity", "Creando entidad " + entityName, exc);
            entity = null;
        }
        return entity;
    }

    /**
     * Crea una nueva entidad del tipo indicado.
     * Le asigna un nuevo id.
     *
     * @param entityName Nombre de la Entidad.
     * @return Entity con la Entidad.
     */
    public Entity newEntity(String entityName) {
        Entity entity = null;
        try {
            entity = (Entity) getMapping(entityName).getEntityClass().newInstance();

            entity.setWorkspace(this);
            Integer oid = getNewIdContador();

            entity.setId(oid);

            // State 0 together with a fresh id marks the entity as not yet stored. The counter is
            // advanced even if the entity is never stored.
            entity.setState(Entity.STATE_NEW);
            entity.initialize();
        } catch (Exception exc) {
            Log.e("newEntity", "PM Creando entidad " + entityName, exc);
        }
        return entity;
    }

    /**
     * Devuelve un ContentValues con los valores de la entidad.
     *
     * @param entity
     * @param map
     * @return ContentValues
     */
    private ContentValues getContentValues(Entity entity, EntityMapping map) {
        ContentValues values = new ContentValues();
        for (Property property : map.getProperties()) {
            if (property.isPersistent()) {
                if (Entity.class.isAssignableFrom(property.getDataType())) {
                    Entity entity2 = (Entity) getProperty(entity, property.getPropertyName());
                    // A null reference is stored as Entity.NULL_OID, and getEntity returns no
                    // entity for that oid.
                    values.put(property.getColumnName(), entity2 == null ? Entity.NULL_OID : entity2.getId());
                } else if (property.getDataType().isAssignableFrom(String.class)) {
                    // Para que si es null devuelva null
                    values.put(property.getColumnName(), (String) getProperty(entity, property.getPropertyName()));
                } else if (property.getDataType().isAssignableFrom(Integer.class)) {
                    values.put(property.getColumnName(), (Integer) getProperty(entity, property.getPropertyName()));
                } else if (property.getDataType().isAssignableFrom(Double.class)) {
                    values.put(property.getColumnName(), (Double) getProperty(entity, property.getPropertyName()));
                } else if (property.getDataType().isAssignableFrom(Date.class)) {
                    Date d = (Date) getProperty(entity, property.getPropertyName());
                    // Precision 0 stores only the date ("yyyy-MM-dd"). Any other precision stores
                    // the time down to milliseconds in the "yyyy-MM-dd HHmmss SSS" layout.
                    SimpleDateFormat format = property.getPrecision() == 0 ? SIMPLE_DATE : DATE_TIME;
                    values.put(property.getColumnName(), d == null ? null : format.format(d));
                } else if (property.getDataType().isAssignableFrom(Boolean.class)) {
                    values.put(property.getColumnName(), (Boolean) getProperty(entity, property.getPropertyName()));
                } else if (property.getDataType().isAssignableFrom(StringBuffer.class)) {
                    StringBuffer sb = (StringBuffer) getProperty(entity, property.getPropertyName());
                    values.put(property.getColumnName(), sb == null ? null : sb.toString());
                }
            }
        }
        return values;
    }

    /**
     * Carga los valores en la entidad resolviendo las referencias a otras entidades.
     *
     * @param values
     * @param entity
     * @return Entity con las propiedades de la Entidad
     */
    private Entity loadValues(String entityName, Map<String, Object> values, Entity entity) {
        for (Property property : getMapping(entityName).getProperties()) {
            if (property.isPersistent()) {
                // Clave foránea
                if (Entity.class.isAssignableFrom(property.getDataType())) {
                    // The referenced entity name is the property name in lower case, so a property
                    // "Abc" loads entity "abc". The referenced entity goes through the same cache,
                    // and it is read from the database if it is not cached.
                    setProperty(entity, property.getPropertyName(), getEntity(property.getPropertyName().toLowerCase(), (Integer) values.get(property.getColumnName())));
                } else {
                    setProperty(entity, property.getPropertyName(), values.get(property.getColumnName()));
                }
            }
        }
        return entity;
    }

    private void setProperty(Entity entity, String propertyName, Object value) {
        entity.set(propertyName, value);
    }

    private Object getProperty(Entity entity, String propertyName) {
        return entity.get(propertyName);
    }

    private Integer getIdContador() {
        return persistenceManager.getId();
    }

    /**
     * Nuevo id de la base de datos.
     * Para identificadores de la base de datos.
     *
     * @return Integer con el siguiente identificador disponible.
     */
    private Integer getNewIdContador() {
        // The counter holds the last id given out. If it holds 41, this returns 42 and stores 42.
        Integer oid = getIdContador() + 1;
        updateOidContador(oid);
        return oid;
    }

    /**
     * Guarda el contador de OIDs.
     *
     * @param contadorId Integer con el último identificador asignado.
     */
    private void updateOidContador(Integer contadorId) {
        ContentValues values = new ContentValues();
        values.put("contador", contadorId);
        // The update has no where clause, so it writes every row of "contadoroid".
        persistenceManager.update("contadoroid", values, null, null);
    }

}
