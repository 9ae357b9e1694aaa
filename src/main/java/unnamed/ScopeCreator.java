/*
 * Rebuilds a Scope from a parcel. The header gives the record's end, and each field's low 16 bits
 * pick the reader: id 1 gives the version and id 2 gives the URI string. Other ids go to
 * skipField, and ensureAtEnd checks the final position.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class ScopeCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int versionCode = 0;
        String scopeUri = null;
        int parcelEnd = ParcelFieldReader.readHeader(in);
        while (in.dataPosition() < parcelEnd) {
            int fieldHeader = in.readInt();
            switch (0xffff & fieldHeader) {
                case 1:
                    versionCode = ParcelFieldReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    scopeUri = ParcelFieldReader.readString(in, fieldHeader);
                    break;
                default:
                    ParcelFieldReader.skipField(in, fieldHeader);
            }
        }
        ParcelFieldReader.ensureAtEnd(in, parcelEnd);
        // A parcel without id 1 or id 2 yields version 0 or a null URI.
        return new Scope(versionCode, scopeUri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Scope[size];
    }
}
