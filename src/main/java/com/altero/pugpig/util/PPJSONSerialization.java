/*
 * Parsing walks org.json arrays and objects recursively, turning each JSONArray into an ArrayList
 * and each JSONObject into a Dictionary, and keeps every other value as org.json returned it.
 * Serialising walks back the other way. The public entry points log any failure and return null
 * instead of throwing.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON text and nested ArrayList / Dictionary structures.
 */
public class PPJSONSerialization
{

	private static ArrayList arrayListFromJsonArray(JSONArray array) throws JSONException
	{
		ArrayList newArray = new ArrayList();
		for (int index = 0; index < array.length(); index++)
		{
			// A JSON null arrives as JSONObject.NULL and is kept as is.
			Object arrayItem = array.get(index);

			if (arrayItem instanceof JSONArray)
			{
				arrayItem = arrayListFromJsonArray((JSONArray)arrayItem);
			}
			else if (arrayItem instanceof JSONObject)
			{
				arrayItem = dictionaryFromJsonObject((JSONObject)arrayItem);
			}

			newArray.add(arrayItem);
		}
		return newArray;
	}

	public static ArrayList deserializeArrayList(String json)
	{
		if (json != null)
		{
			try
			{
				// Any failure is logged and yields null, including text whose top level is an
				// object rather than an array.
				return arrayListFromJsonArray(new JSONArray(json));
			}
			catch (Exception e)
			{
				PPLog.Log("JSON deserialise arraylist error: %s", e.getMessage());
			}
		}

		// Null input also returns null.
		return null;
	}

	public static Dictionary deserializeDictionary(String json)
	{
		if (json != null)
		{
			try
			{
				return dictionaryFromJsonObject(new JSONObject(json));
			}
			catch (Exception e)
			{
				PPLog.Log("JSON deserialise dictionary error: %s", e.getMessage());
			}
		}

		return null;
	}

	private static Dictionary dictionaryFromJsonObject(JSONObject object) throws JSONException
	{
		Dictionary newDict = new Dictionary();

		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = object.get(key);

			if (value instanceof JSONArray)
			{
				value = arrayListFromJsonArray((JSONArray)value);
			}
			else if (value instanceof JSONObject)
			{
				value = dictionaryFromJsonObject((JSONObject)value);
			}

			// The value comes before the key in setObject.
			newDict.setObject(value, key);
		}

		return newDict;
	}

	private static JSONArray jsonArrayFromArrayList(ArrayList array)
	{
		JSONArray newArray = new JSONArray();

		for (Object arrayItem : array)
		{
			if (arrayItem instanceof ArrayList)
			{
				arrayItem = jsonArrayFromArrayList((ArrayList)arrayItem);
			}
			else if (arrayItem instanceof Dictionary)
			{
				arrayItem = jsonObjectFromDictionary((Dictionary)arrayItem);
			}

			// Items that are neither ArrayList nor Dictionary are passed through unchanged.
			newArray.put(arrayItem);
		}

		return newArray;
	}

	private static JSONObject jsonObjectFromDictionary(Dictionary dictionary)
	{
		JSONObject newDict = new JSONObject();

		for (String key : dictionary.allKeys())
		{
			Object object = dictionary.objectForKey(key);
			try
			{
				if (object instanceof ArrayList)
				{
					object = jsonArrayFromArrayList((ArrayList)object);
				}
				else if (object instanceof Dictionary)
				{
					object = jsonObjectFromDictionary((Dictionary)object);
				}

				// If put throws, for example on a non-finite number, only this key is logged and
				// skipped; the other keys are still written.
				newDict.put(key, object);
			}
			catch (JSONException je)
			{
				PPLog.Log("JSON object mapping error: %s", je.getMessage());
			}
		}

		return newDict;
	}

	public static String serialize(Object object)
	{
		if (object instanceof Dictionary)
		{
			return jsonObjectFromDictionary((Dictionary)object).toString();
		}
		else if (object instanceof ArrayList)
		{
			return jsonArrayFromArrayList((ArrayList)object).toString();
		}
		else
		{
			// Any other type returns null, including null itself and List types that are not
			// ArrayList.
			PPLog.Log("JSON serialize does not support this object type: %s", (object == null) ? "NULL" : object.getClass());
			return null;
		}
	}
}
