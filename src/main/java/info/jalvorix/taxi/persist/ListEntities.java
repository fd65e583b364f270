/*
 * Presents entities stored in a Workspace as a List. It caches only their ids, loaded lazily from
 * either a raw SQL string or a selection-and-order pair, and asks the workspace for each entity on
 * every get. add, set and remove write straight to the workspace and then drop the cached ids, so
 * the next get or size reloads them. Persistence failures are logged and reported as false or null
 * instead of being thrown.
 */
package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.util.error.Log;

import java.util.AbstractList;
import java.util.List;

/**
 * Un colección de entidades
 *
 */
@SuppressWarnings("unchecked")
public class ListEntities extends AbstractList<Entity> {

	private Workspace ws;
	private EntityMapping map;
	private List<Integer> oids = null;
	private String sql;
	private String order;
	private String selection;

	public ListEntities(final Workspace ws, final EntityMapping map, String sql) {
		
		this.ws = ws;
		this.map = map;
		this.sql = sql;
	}

	public ListEntities(final Workspace ws, final EntityMapping map, String selection, String order) {
		this.ws = ws;
		this.map = map;
		this.selection = selection;
		this.order = order;
	}

	@Override
	public Entity get(int index) {

		// index is a position in the cached id list, and the entity is fetched from the workspace
		// on each call.
		return ws.getEntity(map.getEntityName(), (Integer) getOids().get(index));
	}

	@Override
	public boolean add(final Entity entity) {

		boolean result = false;

		try {
			ws.store(map, entity);
			oids = null;
			result = true;
		} catch ( PersistenceException exc ) {
			Log.e(getClass().getName(), "Error al insertar", exc);
		}

		return result;
	}

	/**
	 * location is not used; the entity is stored through the mapping, and it is returned only if
	 * storing succeeded.
	 */
	@Override
	public Entity set(int location, final Entity entity) {

		Entity result = null;

		try {
			ws.store(map, entity);
			oids = null;
			result = entity;
		} catch ( PersistenceException exc ) {
			Log.e(getClass().getName(), "Error al actualizar", exc);
		}

		return result;
	}

	/**
	 * Loads the entity at location and deletes it, returning it only if the delete succeeded and
	 * null otherwise.
	 */
	@Override
	public Entity remove(int location) {

		Entity result = null;

		final Entity entity = get(location);

		if ( remove(entity) )
			result = entity;

		return result;
	}

	@Override
	public boolean remove(final Object entity) {

		boolean result = false;

		try {
			ws.delete(map, (Entity) entity);
			oids = null;
			result = true;
		} catch ( PersistenceException exc ) {
			Log.e(getClass().getName(), "Error al borrar", exc);
		}

		return result;
	}

	@Override
	public int size() {

		return getOids().size();
	}

	/**
	 * Drops the cached ids and reloads them at once instead of on the next access.
	 */
	public void reinitialite() {

		oids = null;
		getOids();
	}

	private List<Integer> getOids() {

		if ( oids == null ) {

			// sql takes precedence. The first constructor sets it, and the second leaves it null,
			// so selection and order are used.
			if ( sql == null ) {
				oids = ws.getOidsEntities(map, selection, order);
			} else {
				oids = ws.getOidsEntities(sql);
			}
		}

		return oids;
	}
}
