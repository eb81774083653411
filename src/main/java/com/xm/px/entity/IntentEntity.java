/*
 * Wraps a response map so it can travel in an Intent as a Parcelable. writeToParcel writes the
 * map, and CREATOR reads it back with readHashMap using this class's loader. Both the constructor
 * and CREATOR pass through the null-to-empty rule, so getMap never returns null.
 */
package com.xm.px.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 在 Intent 里传递接口返回的 map（含嵌套的 map 和 list）
 */
public class IntentEntity implements Parcelable {
	private HashMap<String, Object> map;

	public IntentEntity(HashMap<String, Object> map) {
		// 接口没有 data 时给空 map，页面用 isEmpty() 判断
		this.map = map == null ? new HashMap<String, Object>() : map;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every value in the map must be a type that Parcel.writeMap accepts, such as strings,
		// numbers, booleans, maps and lists.
		dest.writeMap(map);
	}

	public static final Parcelable.Creator<IntentEntity> CREATOR = new Parcelable.Creator<IntentEntity>() {
		@SuppressWarnings("unchecked")
		@Override
		public IntentEntity createFromParcel(Parcel source) {
			return new IntentEntity(source.readHashMap(IntentEntity.class.getClassLoader()));
		}

		@Override
		public IntentEntity[] newArray(int size) {
			return new IntentEntity[size];
		}
	};
}
