/*
 * HashMap of config values with lenient typed getters: each returns null when the key is absent or
 * the value cannot be read as the requested type, instead of throwing. The factory of copies the
 * given map and strips sentinel values, while the plain constructors keep them. toString renders
 * the map as JSON text through JsonUtils.
 */
package unnamed;

import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for hashmap of config data.  Provides expanded constructor,
 * copy from hashmap constructor, and type safe accessors.
 *
 */
public class ConfigMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 0L;

	/**
	 * Entries whose value is the Integer -999 or the String "-999" are removed from the copy; the
	 * argument map is not changed.
	 */
	public static ConfigMap of(HashMap<String, Object> values) {
		
		ConfigMap map = new ConfigMap(values);
		map.removeSentinels();
		
		return map;
	}

	public ConfigMap() {
		super();
	}
	
	public ConfigMap (Map<String, Object> values) {
		super(values);
	}
	
	public String getString(String key) {
		
		Object value = super.get(key);
		return (value != null) && (value instanceof String) ? (String) value : null;
	}

	/**
	 * Numbers are truncated toward zero, e.g. 3.9 gives 3; strings must parse exactly, so "3.9" or
	 * " 3" give null.
	 */
	public Integer getInteger(String key) {
		
		Object value = super.get(key);		
		if (value != null) {
			if (value instanceof Number) {
				return ((Number) value).intValue();				
			} else if (value instanceof String) {
				try {
					return Integer.valueOf((String) value);					
				} catch (NumberFormatException ignored) {
				}
			}
		}
		
		return null;
	}

	public Long getLong(String key) {
		
		Object value = super.get(key);		
		if (value != null) {
			if (value instanceof Number) {
				return ((Number) value).longValue();				
			} else if (value instanceof String) {
				try {
					return Long.valueOf((String) value);					
				} catch (NumberFormatException ignored) {
				}
			}
		}
		
		return null;
	}

	public Double getDouble(String key) {
		
		Object value = super.get(key);		
		if (value != null) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();				
			} else if (value instanceof String) {
				try {
					return Double.valueOf((String) value);					
				} catch (NumberFormatException ignored) {
				}
			}
		}
		
		return null;		
	}
	
	/**
	 * Among numbers only an Integer 1 counts as true, so a Long 1 returns null; strings match
	 * "true", "yes" or "1" in any case, and any other string gives false, not null.
	 */
	public Boolean getBoolean(String key) {
		Object value = super.get(key);
		if (value != null) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			} else if (value instanceof Integer) {
				return ((Integer) value) == 1;
			} else if (value instanceof String) {
				String v = ((String) value).toLowerCase(Locale.US);
				return v.equals("true") || v.equals("yes") || v.equals("1");
			}
		}
		
		return null;
	}
	
	public boolean getBooleanOr(String key, boolean dflt) {
		Boolean val = getBoolean(key);
		return (val != null) ? val.booleanValue() : dflt;
	}
	
	/**
	 * Wraps a nested map in a new ConfigMap copy; sentinels inside it are not stripped.
	 */
	public ConfigMap getMap(String key) {
		
		Object value = super.get(key);
		return (value != null) && (value instanceof Map)  ? new ConfigMap((Map<String, Object>) value) : null;
	}
	
	public List<?> getList(String key) {
		
		Object value = super.get(key);
		return (value != null) && (value instanceof List)  ? (List<?>) value : null;		
	}

	@Override
	public String toString() {
		
		JsonObject jsonObject = JsonUtils.toJsonObject(this);
		return (jsonObject != null) ? jsonObject.toString() : null;
	}
	
	/**
	 * values() is a live view, so each successful remove deletes one matching entry from the map;
	 * each loop repeats until no match is left.
	 */
	private void removeSentinels() {
		
		Integer sentinel = Integer.valueOf(-999);
		Collection<Object> values = values();
		while (values.remove(sentinel)) {			
		}
		
		sentinel = Integer.valueOf(-999);
		while (values.remove(String.valueOf(sentinel))) {			
		}		
	}
	
	/**
	 * Returns a copy, so later changes to the map do not appear in the returned set.
	 */
	public Set<String> keySet2() {

		Set<String> set = keySet();
		return new HashSet<String>(set);
	}
}
