package com.cyvazo.capture.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Runtime permission checks of the screens. Each check remembers the permissions it found missing;
 * requestMissingPermissions asks for them with request code 23, which every screen's
 * onRequestPermissionsResult handles.
 */
class CheckAppPermissions(private val activity: Activity) {

    private val missingPermissions = LinkedHashSet<String>()

    fun checkLocationPermissions() = check(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun checkCameraPermissions() = check(Manifest.permission.CAMERA)

    fun checkWriteExternalStoragePermission() = check(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkRecordAudioPermission() = check(Manifest.permission.RECORD_AUDIO)

    fun checkReadPhoneStatePermission() = check(Manifest.permission.READ_PHONE_STATE)

    fun requestMissingPermissions() {
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), REQUEST_CODE)
        }
    }

    /** Checks every permission the capture screen uses and asks for the missing ones. */
    fun performPermissionCheck() {
        checkCameraPermissions()
        checkRecordAudioPermission()
        checkWriteExternalStoragePermission()
        checkLocationPermissions()
        checkReadPhoneStatePermission()
        requestMissingPermissions()
    }

    private fun check(vararg permissions: String): Boolean {
        val denied = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        missingPermissions.addAll(denied)
        return denied.isEmpty()
    }

    companion object {
        const val REQUEST_CODE = 23
    }
}
