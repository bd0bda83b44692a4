package valmefen.storybaby.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Maps objects to and from JSON through their public fields only. Failures are printed and
 * swallowed, so callers get null or a partial result instead of an exception.
 */
public class JsonMapper {

	public static String toJson(Object object) {
		JSONStringer stringer = new JSONStringer();
		writeValue(stringer, object);
		return stringer.toString();
	}
	
	private static void writeValue(JSONStringer stringer, Object value) {
		// A Date has no public fields, so it is written as its epoch milliseconds.
		if (value instanceof Date) {
			value = ((Date) value).getTime();
		}
		if (isNullValue(value)) {
			try {
				stringer.value(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}

		// A bean is anything that is not a boolean, number, string or char, array, or Collection.
		// Because of that, the order of these branches does not change the result.
		Class clazz = value.getClass();
		if (isBean(clazz)) {
			writeObject(stringer, value);
		} else if (isArrayType(clazz)) {
			writeArray(stringer, value);
		} else if (isCollectionType(clazz)) {
			writeCollection(stringer, (Collection) value);
		} else {
			// Booleans, numbers and strings go straight to the stringer.
			try {
				stringer.value(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void writeArray(JSONStringer stringer, Object array) {
		try {
			stringer.array();
			for (int i = 0; i < Array.getLength(array); i++) {
				writeValue(stringer, Array.get(array, i));
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeCollection(JSONStringer stringer, Collection collection) {
		try {
			stringer.array();
			for(Object obj : collection){
				writeValue(stringer, obj);
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void writeObject(JSONStringer stringer, Object object) {
		try {
			stringer.object();
			// getFields returns public fields, including inherited and static ones. Each instance
			// field becomes a key named after the field; static ones, such as an enum's constants,
			// are skipped.
			Field[] fields = object.getClass().getFields();
			for(Field field : fields){
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				Object value = field.get(object);
				stringer.key(field.getName());
				writeValue(stringer, value);
			}
			stringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a new instance of the given class, fill the values of all fields
	 * found in the JSONObject.
	 * 
	 * @param object
	 * @param clazz
	 * @return a object of the given class
	 */
	public static Object toObject(JSONObject object, Class clazz) {
		// clazz needs a public no-arg constructor. Otherwise createInstance yields null, and so
		// does this method.
		if (clazz == null || isNullValue(object)) {
			return null;
		}
		
		Object result = createInstance(clazz);
		if(result != null) {
			// A field whose key is absent, or whose value fails to convert, keeps its constructor
			// value.
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				setField(result, field, object);
			}
			return result;
		}
		
		return null;
	}
	
	public static Object fromJson(String jsonStr, Class clazz){
		if (clazz != null && jsonStr != null && jsonStr.length() != 0) {
			JSONObject jsonObject = null;
			try {
				// Malformed text is printed and ends in a null result.
				jsonObject = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isNullValue(jsonObject)) {
				return null;
			}
			return toObject(jsonObject, clazz);
		}
		return null;
	}
	
	/**
	 * Creates an array of the given class, fill the values using the
	 * JSONArray.
	 * 
	 * @param array
	 * @param clazz
	 *           the class of the object that should be placed in the array
	 * @return an array containing the values found in the JSONArray.
	 * */
	public static Object toArray(JSONArray array, Class clazz) {
		Object result = null;
		if (clazz == null || isNullValue(array)) {
			return null;
		}

		int length = array.length();
		// A bean element is read as a JSON object and mapped to clazz; other elements are taken
		// as they are. An element that does not fit stays null or 0 in the array.
		result = Array.newInstance(clazz, length);

		for (int i = 0; i < length; i++) {
			try {
				Array.set(result, i, isBean(clazz) ? toObject(array.getJSONObject(i), clazz) : array.get(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * Creates a Collection of the given class, fill the values using the
	 * JSONArray.
	 * 
	 * @param array
	 * @param collectionClass
	 *           the class of the Collection that should be create
	 * @param clazz
	 *           the class of the object that should be placed in the array
	 * @return an Collection of the given class.
	 * */
	public static Collection toCollection(JSONArray array, Class collectionClass, Class clazz) {
		Collection collection = null;
		if (collectionClass == null || clazz == null || isNullValue(array)) {
			return null;
		}

		// collectionClass is instantiated directly, so it must be a concrete class with a no-arg
		// constructor.
		collection = (Collection) createInstance(collectionClass);

		for (int i = 0; i < array.length(); i++) {
			try {
				collection.add(isBean(clazz) ? toObject(array.getJSONObject(i), clazz) : array.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return collection;
	}
	
	/**
	 * If the class has a default constructor, create a new instance
	 * 
	 * */

	private static Object createInstance(Class clazz) {
		Object result = null;
		if (clazz != null) {
			try {
				result = clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static void setField(Object object, Field field, JSONObject jsonObject) {
		String name = field.getName();
		Class clazz = field.getType();
		try {
			if (isArrayType(clazz)) {
				Class itemClass = clazz.getComponentType();
				JSONArray jsonArray = jsonObject.optJSONArray(name);
				if (!isNullValue(jsonArray)) {
					field.set(object, JsonMapper.toArray(jsonArray, itemClass));
				}
			} else if (isCollectionType(clazz)) {
				Class itemClass = null;
				// The element class comes from the field's generic parameter; for example,
				// ArrayList<MediaEntity> gives MediaEntity. A raw field leaves it null, so
				// toCollection returns null and the field is set to null.
				Type type = field.getGenericType();
				if (type instanceof ParameterizedType) {
					Type[] ptype = ((ParameterizedType) type).getActualTypeArguments();
					if (ptype != null && ptype.length > 0) {
						itemClass = (Class) ptype[0];
					}
				}
				JSONArray jsonArray = jsonObject.optJSONArray(name);
				if (!isNullValue(jsonArray)) {
					// The field's declared type is the collection class that gets instantiated.
					field.set(object, JsonMapper.toCollection(jsonArray, clazz, itemClass));
				}
			} else if (isSimpleType(clazz)) {
				// The JSON value is set as is, so it must fit the field type. On a mismatch, the
				// exception is printed and the field keeps its value.
				Object value = jsonObject.opt(name);
				if (value != null) {
					field.set(object, value);
				}
			} else if (clazz == Date.class) {
				// A Date is read back from the epoch milliseconds it was written as.
				if (jsonObject.opt(name) instanceof Number) {
					field.set(object, new Date(jsonObject.getLong(name)));
				}
			} else if (isBean(clazz)) {
				JSONObject value = jsonObject.optJSONObject(name);
				if (!isNullValue(value)) {
					field.set(object, JsonMapper.toObject(value, clazz));
				}
			} else {
				throw new Exception("unknow type!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static boolean isNullValue(Object value) {
		if (value instanceof JSONObject) {
			return JSONObject.NULL.equals(value);
		} else {
			// Plain null check for anything that is not a JSONObject.
			return value == null;
		}
	}

	/**
	 * If target is string or primitive.
	 * 
	 * */
	private static boolean isSimpleType(Class clazz) {
		return isBooleanType(clazz) || isNumberType(clazz) || isStringType(clazz);
	}

	/**
	 * Check if the type is a boolean.
	 * 
	 * */
	public static boolean isBooleanType(Class clazz) {
		if (clazz != null && (boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the type is a number.
	 * 
	 * */
	public static boolean isNumberType(Class clazz) {
		if (clazz != null && (byte.class.isAssignableFrom(clazz) || short.class.isAssignableFrom(clazz) ||
				 int.class.isAssignableFrom(clazz) || long.class.isAssignableFrom(clazz) ||
				 float.class.isAssignableFrom(clazz) || double.class.isAssignableFrom(clazz) ||
				 Number.class.isAssignableFrom(clazz))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the type is a string.
	 * 
	 * */
	public static boolean isStringType(Class clazz) {
		if (clazz != null && (String.class.isAssignableFrom(clazz) || char.class.isAssignableFrom(clazz) || Character.class.isAssignableFrom(clazz))) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isBean(Class clazz) {
		if (clazz != null && !isSimpleType(clazz) && !isArrayType(clazz) && !isCollectionType(clazz)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the type is a array .
	 * 
	 * */
	public static boolean isArrayType(Class clazz) {
		if (clazz != null && clazz.isArray()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the type is a Collection.
	 * 
	 * */
	public static boolean isCollectionType(Class clazz) {
		if (clazz != null && Collection.class.isAssignableFrom(clazz)) {
			return true;
		} else {
			return false;
		}
	}
}
