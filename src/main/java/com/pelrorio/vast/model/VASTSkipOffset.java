/*
 * A skip point given either as milliseconds or as a percentage of the ad's duration. parse builds
 * one from text, and eventHappened tells whether a playback position has reached it. The parcel
 * form is a version written as 0, the offset, and isRate as 1 or 0.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class VASTSkipOffset implements Parcelable {

	private static final String TAG = VASTSkipOffset.class.getSimpleName();

	public int offset;
	public boolean isRate;

	protected int version = 0;

	public static final Creator<VASTSkipOffset> CREATOR = new Creator<VASTSkipOffset>() {
		@Override
		public VASTSkipOffset createFromParcel(Parcel in) {
			return new VASTSkipOffset(in);
		}

		@Override
		public VASTSkipOffset[] newArray(int size) {
			return new VASTSkipOffset[size];
		}
	};

	public VASTSkipOffset(int offset, boolean isRate) {
		this.offset = offset;
		this.isRate = isRate;
	}

	public VASTSkipOffset(Parcel in) {
		version = in.readInt();
		offset = in.readInt();
		isRate = in.readInt() > 0;
	}

	public VASTSkipOffset(int offset) {
		this(offset, false);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(0);
		dest.writeInt(offset);
		dest.writeInt(isRate ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Text ending in "%" becomes a rate from 0 to 100, so "25%" gives 25 and "150%" fails. Other
	 * text goes through VASTAd.stringTime2Milliseconds, so "00:00:05" gives 5000. Failures,
	 * including an empty string, log a warning and return null.
	 */
	public static final VASTSkipOffset parse(String skipOffset) {
		int length = skipOffset.length();
		boolean isRate = skipOffset.endsWith("%");

		int modifier = -1;

		if(isRate) {
			modifier = VASTAd.intValueOfDef(skipOffset.substring(0,length - 1) ,modifier);
			if(modifier > -1 && modifier < 101) {
				return new VASTSkipOffset(modifier,true);
			}
		} else {
			modifier = VASTAd.stringTime2Milliseconds(skipOffset);
			if(modifier > -1) {
				return new VASTSkipOffset(modifier);
			}
		}
        Log.w(TAG, "Parse SkipOffset failed: " + skipOffset );
		return null;
	}

	/**
	 * Rate mode compares position*100/duration against the offset, so position 30 with duration 60
	 * gives 50; results over 100 count as not yet reached.
	 */
	public static final boolean eventHappened(VASTSkipOffset skip, int position, int duration) {
		boolean result;
		if(skip.isRate) {
			// A zero duration counts as not reached and avoids dividing by zero.
			if (0 == duration)
				return false;
			int rate = position * 100 / duration;
			if( rate > 100 || rate < skip.offset) {
				result = false;
			} else {
				result = true;
			}
		} else {
			// Time mode is true once position reaches the offset in milliseconds.
			result = !(position < skip.offset);
		}
		return result;
	}
}
