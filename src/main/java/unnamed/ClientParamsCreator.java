/*
 * Reads a ServiceRequest back from a parcel. readHeader gives the end position of the record, and
 * each field header is then dispatched on its low 16 bits to the matching typed reader until that
 * end is reached. Fields that never appear keep their defaults of 0 or null, and ids with no case,
 * 9 included, go to skipField. ensureAtEnd checks the final position before the nine values reach
 * the constructor.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class ClientParamsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int versionCode = 0;
        int clientVersion = 0;
        int connectFlags = 0;
        String packageName = null;
        IBinder binder = null;
        Scope[] scopes = null;
        Bundle extraArgs = null;
        Account account = null;
        ApiFeature[] clientApiFeatures = null;
        int parcelEnd = ParcelFieldReader.readHeader(in);
        while (in.dataPosition() < parcelEnd) {
            int fieldHeader = in.readInt();
            // Masking drops the upper half of the header, so a header of 0x00100004 selects id 4
            // and fills packageName.
            switch (0xffff & fieldHeader) {
                case 1:
                    versionCode = ParcelFieldReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    clientVersion = ParcelFieldReader.readInt(in, fieldHeader);
                    break;
                case 3:
                    connectFlags = ParcelFieldReader.readInt(in, fieldHeader);
                    break;
                case 4:
                    packageName = ParcelFieldReader.readString(in, fieldHeader);
                    break;
                case 5:
                    binder = ParcelFieldReader.readBinder(in, fieldHeader);
                    break;
                case 6:
                    scopes = ParcelFieldReader.readTypedArray(in, fieldHeader, Scope.CREATOR);
                    break;
                case 7:
                    extraArgs = ParcelFieldReader.readBundle(in, fieldHeader);
                    break;
                case 8:
                    account = ParcelFieldReader.readParcelable(in, fieldHeader, Account.CREATOR);
                    break;
                case 10:
                    // Id 10 carries the feature array; the order in which a writer emits ids does
                    // not matter, since the loop dispatches each one as it comes.
                    clientApiFeatures = ParcelFieldReader.readTypedArray(in, fieldHeader, ApiFeature.CREATOR);
                    break;
                default:
                    ParcelFieldReader.skipField(in, fieldHeader);
            }
        }
        ParcelFieldReader.ensureAtEnd(in, parcelEnd);
        return new ServiceRequest(versionCode, clientVersion, connectFlags,
                packageName, binder, scopes, extraArgs, account, clientApiFeatures);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns an array of nulls of the requested length.
        return new ServiceRequest[size];
    }
}
