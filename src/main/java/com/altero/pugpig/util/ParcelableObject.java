/*
 * Carries any object through a Parcel inside one process. Writing stores the object in a static
 * map and puts only a numeric key into the parcel. Reading takes that key and removes the entry
 * from the map. Each written parcel can therefore be read back once; a second read finds no entry
 * and gets null.
 */
package com.altero.pugpig.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelableObject implements Parcelable {
	private static final HashMap<Long, Object> hashMap = new HashMap<Long, Object>(3);
	private static long hashKey;
	public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>() {
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject(in);
        }

        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

	private Object object;

	private ParcelableObject(Parcel in) {
        readFromParcel(in);
    }

	public ParcelableObject(Object obj) {
		object = obj;
	}

	private synchronized void get(Parcel dest) {
		long key = dest.readLong();
		object = hashMap.remove(Long.valueOf(key));
	}

	private synchronized void put(Parcel dest) {
		// Keys count up from 0 for the life of the process.
		dest.writeLong(hashKey);
		hashMap.put(Long.valueOf(hashKey), object);
		hashKey++;
	}

    private void readFromParcel(Parcel in) {
        get(in);
	}

    @Override
    public int describeContents() {
        return 0;
    }

    public Object object() {
        return object;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        put(dest);
    }
}
