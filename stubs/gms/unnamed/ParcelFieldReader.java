/*
 * Stand-in for a Google Play services internal (SafeParcelReader) used by the copies of Play
 * services code in src/main/java/unnamed, which nothing in the app reaches: only the members they
 * call, no behaviour.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

final class ParcelFieldReader {
    static int readHeader(Parcel in) {
        return 0;
    }

    static int readInt(Parcel in, int header) {
        return 0;
    }

    static String readString(Parcel in, int header) {
        return null;
    }

    static IBinder readBinder(Parcel in, int header) {
        return null;
    }

    static Bundle readBundle(Parcel in, int header) {
        return null;
    }

    static <T> T[] readTypedArray(Parcel in, int header, Parcelable.Creator<T> creator) {
        return null;
    }

    static <T> T readParcelable(Parcel in, int header, Parcelable.Creator<T> creator) {
        return null;
    }

    static void skipField(Parcel in, int header) {
    }

    static void ensureAtEnd(Parcel in, int end) {
    }
}
