/*
 * Holds one real-name login result (age, uid, timestamp, login name, birthday, uuid and password)
 * as a Parcelable so it can be passed between Android components. writeToParcel writes the fields
 * in a fixed order, and the Parcel constructor reads them back in that same order. The two lists
 * must stay aligned, or values land in the wrong fields. MySQLiteHelper builds instances from a
 * database row through the setters.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 实名制登录结果
 */
public class LoginResult implements Parcelable {

    private int age;

    /**
     * Numeric login id; MySQLiteHelper parses it from a text column and leaves it 0 when parsing
     * fails.
     */
    private int uid;

    /**
     * Login timestamp, carried as a long both in the Parcel and in the database column.
     */
    private long time;

    private String loginName;

    private String birthday;

    private String uuid;

    private String loginPassword;

    public LoginResult() {
    }

    /**
     * Reads int, int, long, then four strings, mirroring writeToParcel exactly; adding a field
     * means changing both places at the same position.
     */
    protected LoginResult(Parcel in) {
        age = in.readInt();
        uid = in.readInt();
        time = in.readLong();
        loginName = in.readString();
        birthday = in.readString();
        uuid = in.readString();
        loginPassword = in.readString();
    }

    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel in) {
            return new LoginResult(in);
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };

    public int getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public long getTime() {
        return time;
    }

    public int getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the wire format: age, uid, time, loginName, birthday, uuid, loginPassword.
        dest.writeInt(age);
        dest.writeInt(uid);
        dest.writeLong(time);
        dest.writeString(loginName);
        dest.writeString(birthday);
        dest.writeString(uuid);
        dest.writeString(loginPassword);
    }
}
