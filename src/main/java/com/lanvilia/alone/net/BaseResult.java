/*
 * Holds a server response's success flag, error detail, message, numeric code and typed payload,
 * and can pass between Android components as a Parcelable. Only the flag, the error detail, the
 * message and the code are written to the parcel and read back from it. getErrorMsg prefers the
 * error detail's message over the plain message.
 */
package com.lanvilia.alone.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnelia.opalyer.antiaddictionkit.bean.ErrorResult;

public class BaseResult<T> implements Parcelable {

    /**
     * Must read the fields in exactly the order writeToParcel writes them: flag byte, ErrorResult,
     * message, code.
     */
    protected BaseResult(Parcel in) {
        success = in.readByte() != 0;
        errorResult = in.readParcelable(ErrorResult.class.getClassLoader());
        message = in.readString();
        code = in.readInt();
    }

    public static final Creator<BaseResult> CREATOR = new Creator<BaseResult>() {
        @Override
        public BaseResult createFromParcel(Parcel in) {
            return new BaseResult(in);
        }

        @Override
        public BaseResult[] newArray(int size) {
            return new BaseResult[size];
        }
    };

    private boolean success;
    private ErrorResult errorResult;

    public BaseResult() {
    }

    private String message;

    private int code;

    private T data;

    public boolean isOk() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return message;
    }

    /**
     * Example: an errorResult whose message is "timeout" plus a message of "ok" gives "timeout". A
     * null errorResult, or a null inner message, falls back to message, which may itself be null.
     */
    public String getErrorMsg() {
        return errorResult != null && errorResult.getErrorMsg() != null ? errorResult.getErrorMsg() : message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as a single byte, 1 or 0, and the constructor reads any nonzero
        // byte back as true.
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeParcelable(errorResult, flags);
        dest.writeString(message);
        dest.writeInt(code);
    }
}
