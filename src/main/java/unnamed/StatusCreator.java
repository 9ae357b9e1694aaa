/*
 * Rebuilds a Status from a parcel in the same read-and-dispatch loop as the other creators. The
 * header gives the record's end, and each field's low 16 bits pick the reader. Unmatched ids go to
 * skipField, and ensureAtEnd checks the final position.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int versionCode = 0;
        int statusCode = 0;
        String statusMessage = null;
        PendingIntent pendingIntent = null;
        int parcelEnd = ParcelFieldReader.readHeader(in);
        while (in.dataPosition() < parcelEnd) {
            int fieldHeader = in.readInt();
            switch (0xffff & fieldHeader) {
                case 1:
                    statusCode = ParcelFieldReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    statusMessage = ParcelFieldReader.readString(in, fieldHeader);
                    break;
                case 3:
                    pendingIntent = ParcelFieldReader.readParcelable(in, fieldHeader, PendingIntent.CREATOR);
                    break;
                // The version code sits at id 1000, apart from the payload ids 1 to 3, yet it is
                // the constructor's first argument.
                case 1000:
                    versionCode = ParcelFieldReader.readInt(in, fieldHeader);
                    break;
                default:
                    ParcelFieldReader.skipField(in, fieldHeader);
            }
        }
        ParcelFieldReader.ensureAtEnd(in, parcelEnd);
        // Missing fields leave code 0, a null message and a null pending intent.
        return new Status(versionCode, statusCode, statusMessage, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
