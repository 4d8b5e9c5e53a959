/*
 * Holds one detected context code with a timestamp, and is parcelable so the service can send it
 * over Binder to a FumAppContextListener.
 */
package nus.context.fumapp.api;

import android.os.Parcel;
import android.os.Parcelable;

public class FumAppContextEvent implements Parcelable {
	
	/**
	 * Context codes this class defines; the no-argument constructor defaults to UNKNOWN.
	 */
	public static final int UNKNOWN = 0;
	public static final int IDLE = 1;
	public static final int WALKING = 2;
	public static final int VEHICLE = 3;
	
	private int context;
	private long timestamp;
	
	/**
	 * The empty event is UNKNOWN at timestamp 0.
	 */
	public FumAppContextEvent() {
		context = UNKNOWN;
		timestamp = 0;
	}
	
	public FumAppContextEvent(int context, long timestamp) {
		this.context = context;
		this.timestamp = timestamp;
	}
	
	public int getContext(){
		return context;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	// Parcelable
	public static final Parcelable.Creator<FumAppContextEvent> CREATOR = new Parcelable.Creator<FumAppContextEvent>() {
		public FumAppContextEvent createFromParcel(Parcel in) {
			return new FumAppContextEvent(in);
		}

		public FumAppContextEvent[] newArray(int size) {
			return new FumAppContextEvent[size];
		}
	};

	private FumAppContextEvent(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the int before the long, and readFromParcel must read them in that same order.
		out.writeInt(context);
		out.writeLong(timestamp);
	}

	public void readFromParcel(Parcel in) {
		context = in.readInt();
		timestamp = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
