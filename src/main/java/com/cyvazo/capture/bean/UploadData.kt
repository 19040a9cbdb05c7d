/*
 * Holds one pending upload's media path, content type, camera and compression flags, and the
 * user's title and description, and writes part of that state into an Android Parcel so it can
 * pass between components. The Parcel constructor and writeToParcel must list fields in the same
 * order and types.
 */
package com.cyvazo.capture.bean

import android.os.Parcel
import android.os.Parcelable
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver

/**
 * Only seven of the twelve fields survive parceling; mObserver, mUploadStatus, mFileName,
 * mProgressViewStatus and mCloseStatus come back at their defaults.
 */
class UploadData() : Parcelable {
    var mObserver: TransferObserver? = null
    var mContentType: Int = 0
    var mIsCamera: Boolean = false
    var mIsFileCompressed: Boolean = false
    var mCurrentPath: String = ""
    var mUploadStatus: String = ""
    var mUploadType: String = ""
    var mFileName: String = ""
    var mProgressViewStatus: Int = 0
    var mCloseStatus: Boolean = false
    var mTitle: String = ""
    var mDescription: String = ""

    /**
     * Reads back in writeToParcel's order; each !! holds because the non-nullable String fields
     * are never written as null.
     */
    constructor(parcel: Parcel) : this() {
        mDescription = parcel.readString()!!
        mTitle = parcel.readString()!!
        mCurrentPath= parcel.readString()!!
        mUploadType = parcel.readString()!!
        mContentType = parcel.readInt()
        // A flag is one byte, and any nonzero byte reads back as true.
        mIsCamera = parcel.readByte() != 0.toByte()
        mIsFileCompressed = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mDescription)
        parcel.writeString(mTitle)
        parcel.writeString(mCurrentPath)
        parcel.writeString(mUploadType)
        parcel.writeInt(mContentType)
        parcel.writeByte(if (mIsCamera) 1 else 0)
        parcel.writeByte(if (mIsFileCompressed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field Android's Parcelable lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<UploadData> {
        override fun createFromParcel(parcel: Parcel): UploadData {
            return UploadData(parcel)
        }

        override fun newArray(size: Int): Array<UploadData?> {
            return arrayOfNulls(size)
        }
    }
}
