/*
 * Carries a server error code and message and can be written to and rebuilt from a Parcel. Only
 * the message has a getter.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** Error details inside a failed BaseResult. */
public class ErrorResult implements Parcelable {

    private int errorCode;

    private String errorMsg;

    public ErrorResult() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, int first and then string. A
     * new field must be added to both methods at the same position.
     */
    protected ErrorResult(Parcel in) {
        errorCode = in.readInt();
        errorMsg = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single objects and to size arrays of them.
     */
    public static final Creator<ErrorResult> CREATOR = new Creator<ErrorResult>() {
        @Override
        public ErrorResult createFromParcel(Parcel in) {
            return new ErrorResult(in);
        }

        @Override
        public ErrorResult[] newArray(int size) {
            return new ErrorResult[size];
        }
    };

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
    }
}
