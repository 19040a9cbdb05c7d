/*
 * Carries one notification's fields together with the fields of the incident it refers to, and
 * writes all seventeen into an Android Parcel so they can pass between components. The Parcel
 * constructor reads them back in exactly the order writeToParcel writes them: string, long, two
 * flag bytes and three ints, then the incident's long, string, three ints, two longs, double,
 * string and double. Reordering, adding or retyping a field on only one side shifts every later
 * read.
 */
package com.cyvazo.capture.bean

import android.os.Parcel
import android.os.Parcelable

class VideoBeanN() : Parcelable {
    var incidentId_notification: String = ""
    var notifiedAt_notification: Long = 0L
    var accepted_notification: Boolean = false
    var readNotification_notification: Boolean = false
    var accountId_notification: Int = 0
    var id_notification: Int = 0
    var userId_notification: Int = 0

    var updatedAt_incident: Long = 0L
    var location_incident: String = ""
    var adminId_incident: Int = 0
    var accountId_incident: Int = 0
    var id_incident: Int = 0
    var incidentTime_incident: Long = 0L
    var createdAt_incident: Long = 0L
    /**
     * Inferred as Double from the literal. Longitude is written before the title and latitude
     * after it, so the two doubles are not adjacent in the Parcel.
     */
    var lon_incident = 0.0
    /**
     * This is the only String field with a non-empty default, and unparceling overwrites it.
     */
    var title_incident: String = "ExampleApp"
    var lat_incident = 0.0

    /**
     * Each !! holds because the String fields are non-nullable, so writeToParcel never writes a
     * null string.
     */
    constructor(parcel: Parcel) : this() {
        incidentId_notification = parcel.readString()!!
        notifiedAt_notification = parcel.readLong()
        // A flag is one byte, 1 for true and 0 for false. On reading, any nonzero byte counts as
        // true.
        accepted_notification = parcel.readByte() != 0.toByte()
        readNotification_notification = parcel.readByte() != 0.toByte()
        accountId_notification = parcel.readInt()
        id_notification = parcel.readInt()
        userId_notification = parcel.readInt()
        updatedAt_incident = parcel.readLong()
        location_incident = parcel.readString()!!
        adminId_incident = parcel.readInt()
        accountId_incident = parcel.readInt()
        id_incident = parcel.readInt()
        incidentTime_incident = parcel.readLong()
        createdAt_incident = parcel.readLong()
        lon_incident = parcel.readDouble()
        title_incident = parcel.readString()!!
        lat_incident = parcel.readDouble()
    }

    /**
     * flags is ignored. The write order here is the contract that the Parcel constructor follows.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(incidentId_notification)
        parcel.writeLong(notifiedAt_notification)
        parcel.writeByte(if (accepted_notification) 1 else 0)
        parcel.writeByte(if (readNotification_notification) 1 else 0)
        parcel.writeInt(accountId_notification)
        parcel.writeInt(id_notification)
        parcel.writeInt(userId_notification)
        parcel.writeLong(updatedAt_incident)
        parcel.writeString(location_incident)
        parcel.writeInt(adminId_incident)
        parcel.writeInt(accountId_incident)
        parcel.writeInt(id_incident)
        parcel.writeLong(incidentTime_incident)
        parcel.writeLong(createdAt_incident)
        parcel.writeDouble(lon_incident)
        parcel.writeString(title_incident)
        parcel.writeDouble(lat_incident)
    }

    /**
     * Zero means none of the parceled values is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lists every field in declaration order, with string values in single quotes. Being a plain
     * class, it would otherwise print only the class name and hash.
     */
    override fun toString(): String {
        return "VideoBeanN(incidentId_notification='$incidentId_notification', notifiedAt_notification=$notifiedAt_notification, accepted_notification=$accepted_notification, readNotification_notification=$readNotification_notification, accountId_notification=$accountId_notification, id_notification=$id_notification, userId_notification=$userId_notification, updatedAt_incident=$updatedAt_incident, location_incident='$location_incident', adminId_incident=$adminId_incident, accountId_incident=$accountId_incident, id_incident=$id_incident, incidentTime_incident=$incidentTime_incident, createdAt_incident=$createdAt_incident, lon_incident=$lon_incident, title_incident='$title_incident', lat_incident=$lat_incident)"
    }

    /**
     * Naming the companion CREATOR supplies the static field that Android uses to rebuild
     * instances. newArray returns an array of nulls for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<VideoBeanN> {
        override fun createFromParcel(parcel: Parcel): VideoBeanN {
            return VideoBeanN(parcel)
        }

        override fun newArray(size: Int): Array<VideoBeanN?> {
            return arrayOfNulls(size)
        }
    }
}
