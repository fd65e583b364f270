/*
 * Base for entities that track a new/updated state, an integer id and a workspace, and that can
 * read and write their own properties by name through reflection. Equality and hashing both rest
 * on the id alone. Map-based and name-based writes run through the same set(String, Object) path:
 * null values go straight into the field, others go through a setter found on the class or one of
 * its superclasses. Reflection failures never propagate; they are logged and the read yields null
 * or the write is skipped.
 */
package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Clase base para las entidades que se usen en la aplicacion.
 * */
public abstract class AbstractEntity implements Entity {

	/**
	 * Estado de la entidad: 0 nueva, 10 actualizada
	 * */
	private int state;

	/**
	 * Only needed by isDebug; it stays null until setWorkspace is called.
	 */
	private Workspace workspace;

	/**
	 * Starts at the NULL_OID value declared on the Entity interface, so an entity that has never
	 * been saved still has an id.
	 */
	private Integer id = NULL_OID;

	/**
	 * 
	 * Metodos Propios ###################################################
	 */

	public AbstractEntity() {
	}
	
	@Override
	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}


	/**
	 * The value is stored before it is checked, so an unknown state is kept and only produces a
	 * warning; isNew and isUpdate then both return false.
	 */
	@Override
	public void setState(int state) {
		this.state = state;
		if (state != STATE_NEW && state != STATE_UPDATE)
			Log.w("Entity", "Asignando un estado incorrecto" + state);
	}


	@Override
	public boolean isNew() {
		return state == STATE_NEW;
	}

	public boolean isUpdate() {
		return state == STATE_UPDATE;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(final Integer id) {
		this.id = id;
	}


	/**
	 * Builds a delete condition from the id, e.g. an entity with id 42 yields "id=42".
	 */
	public String getWhereDeleteClausule() {
		return "id=" + getId();
	}

	/**
	 * 
	 * Metodos Propios dinamicos###################################################
	 */

	@Override
	public boolean equals(final Object obj) {
		// Two distinct instances are equal when their ids are equal, so this entity's id must be
		// non-null before it is compared with any other instance.
		boolean equals = false;
		if (obj != null && obj instanceof Entity) {
			equals = this == obj
					|| getId().equals(((Entity) obj).getId());
		}
		return equals;
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals; entities that share an id land in the same bucket.
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public void set(Map<String, Object> map) {
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			Class<String> c = String.class;
			String key = iterator.next();
			// Every map value must be non-null, because getClass on a null value throws here.
			// Strings are HTML-unescaped first, so "&amp;" is stored as "&".
			if (c.isAssignableFrom(map.get(key).getClass())) {
				Log.i("Set",key + " : " + map.get(key) + " -> "
						+ StringEscapeUtils.unescapeHtml(map.get(key).toString()));
				set(key,
						StringEscapeUtils.unescapeHtml(map.get(key).toString()));
			} else {
				set(key, map.get(key));
			}
		}
	}

	/**
	 * Reads the field directly, bypassing getters, and searches superclasses; an unknown name
	 * makes findField return null, the resulting exception is logged, and null comes back.
	 */
	@Override
	public Object get(String name) {
		Object result = null;
		try {
			result = findField(getClass(), name).get(this);
		} catch (Exception exc) {
			Log.e(getClass().getName(),
					"Obteniendo valor a la propiedad " + name, exc);
		}
		return result;
	}

	@Override
	public void set(String name, Object value) {
		try {
			if (value == null) {
				// Null is written to the field, not passed to a setter, because a null value has
				// no runtime class to choose a setter by; a primitive field therefore rejects it,
				// and that failure is logged.
				findField(getClass(), name).set(this, value);
			} else {
				// Looks up the setter with the value's exact runtime class first, then any
				// one-argument setter whose parameter accepts the value (supertype or primitive).
				// A missing setter is only logged.
				Method setter = findMethod(getClass(),
						"set" + StringFormater.capitalize(name),
						new Class[] { value.getClass() });
				if (setter == null)
					setter = findSetter(getClass(),
							"set" + StringFormater.capitalize(name), value.getClass());
				setter.invoke(this, value);
			}
		} catch (Exception exc) {
			Log.e(getClass().getName(),
					"Asignando valor a la propiedad " + name, exc);
		}
	}


	/**
	 * Walks up the hierarchy one superclass at a time and returns null once it passes Object; the
	 * field found is made accessible so private fields can be read and written.
	 */
	private Field findField(Class<?> cls, String name) {
		Field fld = null;
		if (cls != null) {
			try {
				fld = cls.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				fld = findField(cls.getSuperclass(), name);
			}
		}
		if (fld != null && !fld.isAccessible())
			fld.setAccessible(true);
		return fld;
	}

	/**
	 * Needs setWorkspace to have been called first; the flag is read from the workspace object.
	 */
	protected boolean isDebug() {
		return getWorkspace().DEBUG;
	}

	/**
	 * Matches the parameter types exactly, so a setter taking a supertype or a primitive is not
	 * found here and findSetter is used as the fallback.
	 */
	private Method findMethod(Class<?> cls, String name, Class[] parameterTypes) {
		Method method = null;
		if (cls != null) {
			try {
				method = cls.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				method = findMethod(cls.getSuperclass(), name, parameterTypes);
			}
		}
		if (method != null && !method.isAccessible())
			method.setAccessible(true);
		return method;
	}

	protected Workspace getWorkspace() {
		return workspace;
	}

	/**
	 * Returns the first one-argument method with the given name whose parameter accepts the type,
	 * with autoboxing allowed, so an Integer value matches setX(int). Subclasses are searched
	 * before superclasses, but getDeclaredMethods returns methods in no particular order, so
	 * within one class overloads that all match may be picked either way.
	 */
	private Method findSetter(Class<?> cls, String name, Class<?> type) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (m.getName().equals(name) && p.length == 1
						&& ClassUtils.isAssignable(type, p[0], true)) {
					if (!m.isAccessible())
						m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

}
