package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes an object between activities by reference. Only a key string is written to the parcel,
 * and the object stays in the static hashMap, so it lasts only as long as this process.
 */
public class ParcelableIntentExtra implements Parcelable {

	private static long hashSeed = 0;
	static final ArrayList<String> intentStack = new ArrayList<String>(8);
	static final HashMap<String,Object> hashMap = new HashMap<String,Object>(8);

	public static final Creator<ParcelableIntentExtra> CREATOR = new Creator<ParcelableIntentExtra>() {

		public ParcelableIntentExtra createFromParcel(Parcel source) {
			return new ParcelableIntentExtra(source);
		}

		public ParcelableIntentExtra[] newArray(int size) {
			return new ParcelableIntentExtra[size];
		}

	};

	private Object object;

	private ParcelableIntentExtra(Parcel in) {
		readFromParcel(in);
	}

	public ParcelableIntentExtra(Object source) {
		object = source;
	}

	private static void clearUnusedParcels() {
		String keys[] = hashMap.keySet().toArray(new String[hashMap.size()]);
		for (String key : keys) {
			// For key "3:17" the depth is 3. After a pop to stack size 2, "3:17" is dropped and
			// "2:5" is kept.
			String depthStr = key.substring(0,key.indexOf(':'));
			if (Integer.parseInt(depthStr) > intentStack.size()) {
				hashMap.remove(key);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Object object() {
		return object;
	}

	private synchronized void restoreObject(Parcel source) {
		String restoreAs = source.readString();
		// An unknown key or a cleared map gives a null object.
		object = hashMap.get(restoreAs);
	}

	// A simple push/pop system for passing objects between activities.
	// Each parcelled object is kept in "hashMap" under a key prefixed with the
	// "intentStack" depth at the time it was written (made unique by "hashSeed").
	// When a "pop" occurs, any entries with a depth larger than the new
	// "intentStack" size are thrown out.
	static void popIntent(String intentName) {
		if (intentStack.size() > 0
				&& intentStack.get(intentStack.size()-1).equals(intentName)) {
			intentStack.remove(intentStack.size()-1);
			clearUnusedParcels();
		}
	}

	static void pushIntent(String intentName) {
		intentStack.add(intentName);
	}

	private synchronized void saveObject(Parcel dest) {
		// hashSeed keeps keys unique when several objects are written at the same depth.
		String key = intentStack.size()+":"+hashSeed++;
		dest.writeString(key);
		hashMap.put(key, object);
	}

	private void readFromParcel(Parcel source) {
		restoreObject(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		saveObject(dest);
	}

}
