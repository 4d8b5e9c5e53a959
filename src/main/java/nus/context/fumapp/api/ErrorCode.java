/*
 * Carries an integer status and an optional message between processes through an Android Parcel.
 * FumAppProxy passes a fresh instance into each remote call and afterwards treats any nonzero code
 * as a failure, turning code and message into a FumAppException.
 */
package nus.context.fumapp.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorCode implements Parcelable {

	private int myErrorCode;
	private String myErrorString;

	/**
	 * Code 0 with no message is the state the proxy reads as success.
	 */
	public ErrorCode() {
		myErrorCode = 0;
		myErrorString = null;
	}

	public ErrorCode(String errorString) {
		myErrorCode = 0;
		myErrorString = errorString;
	}

	public ErrorCode(int errorCode) {
		myErrorCode = errorCode;
		myErrorString = null;
	}

	public ErrorCode(int errorCode, String errorString) {
		myErrorCode = errorCode;
		myErrorString = errorString;
	}

	public int errorCode() {
		return myErrorCode;
	}

	public void setErrorCode(int errorCode) {
		myErrorCode = errorCode;
	}

	public String errorString() {
		return myErrorString;
	}

	public void setErrorString(String errorString) {
		myErrorString = errorString;
	}

	// Parcelable
	public static final Parcelable.Creator<ErrorCode> CREATOR = new Parcelable.Creator<ErrorCode>() {
		public ErrorCode createFromParcel(Parcel in) {
			return new ErrorCode(in);
		}

		public ErrorCode[] newArray(int size) {
			return new ErrorCode[size];
		}
	};

	private ErrorCode(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the int before the string, so readFromParcel must read them in that same order or
		// the fields come back misaligned.
		out.writeInt(myErrorCode);
		out.writeString(myErrorString);
	}

	/**
	 * Public so an existing instance can be refilled in place from a parcel, as well as being used
	 * by the private Parcel constructor.
	 */
	public void readFromParcel(Parcel in) {
		myErrorCode = in.readInt();
		myErrorString = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
