/*
 * Identifies a chosen ticket by three long ids and implements Parcelable so it can be passed
 * between Android components. writeToParcel and the Parcel constructor must handle the three
 * values in the same order, or the ids come back swapped.
 */
package pritatia.cv.krioleventclient.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedTicket implements Parcelable {

    /**
     * Android's unmarshalling looks this field up by name, so it must stay public, static and
     * called CREATOR; it hands each Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<SelectedTicket> CREATOR = new Creator<SelectedTicket>() {

        @Override
        public SelectedTicket[] newArray(int size) {

            return new SelectedTicket[size];
        }

        @Override
        public SelectedTicket createFromParcel(Parcel source) {

            return new SelectedTicket(source);
        }
    };
    private long realDateId;
    private long ticketId;
    private long ticketDetailId;

    public SelectedTicket() {
    }

    /**
     * Reads realDateId, ticketId and ticketDetailId in exactly the order writeToParcel writes
     * them. A new field must be added at the same position in both methods.
     */
    public SelectedTicket(Parcel _in) {
        realDateId = _in.readLong();
        ticketId = _in.readLong();
        ticketDetailId = _in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 because only plain longs are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(realDateId);
        dest.writeLong(ticketId);
        dest.writeLong(ticketDetailId);
    }

    public long getRealDateId() {
        return this.realDateId;
    }

    public void setRealDateId(long realDateId) {
        this.realDateId = realDateId;
    }

    public long getTicketId() {
        return this.ticketId;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public long getTicketDetailId() {
        return this.ticketDetailId;
    }

    public void setTicketDetailId(long ticketDetailId) {
        this.ticketDetailId = ticketDetailId;
    }
}
