/*
 * An immutable pair of a photo's content Uri and its taken time; it is written to a Parcel field
 * by field and rebuilt by CREATOR, which reads the fields back in the same order.
 */
package jp.co.weltalin.android.yphoto.blt.presentation.entry;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of the media store: its content Uri and when it was taken (epoch milliseconds).
 * Parcelable so a list of them travels in the dialog's arguments.
 */
public class PhotoEntry implements Parcelable {

    private final Uri uri;
    private final long modifiedTime;

    public PhotoEntry(Uri uri, long modifiedTime) {
        this.uri = uri;
        this.modifiedTime = modifiedTime;
    }

    public Uri getUri() {
        return uri;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Uri goes first and the long second, and createFromParcel must read them in exactly
        // this order or the values shift.
        dest.writeParcelable(uri, flags);
        dest.writeLong(modifiedTime);
    }

    public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
        @Override
        public PhotoEntry createFromParcel(Parcel source) {
            // Uri's class loader is passed so that the Uri subclass written by writeParcelable can
            // be recreated.
            Uri uri = source.readParcelable(Uri.class.getClassLoader());
            return new PhotoEntry(uri, source.readLong());
        }

        @Override
        public PhotoEntry[] newArray(int size) {
            return new PhotoEntry[size];
        }
    };
}
