/*
 * Application subclass that installs MultiDex, enables vector drawables from resources, builds an
 * ExoPlayer user agent and exposes the application context and a device-capability result through
 * its companion. Below API 18 it starts a background thread that either rebuilds the capability
 * result from values cached in the default shared preferences or asks nanoStream for fresh device
 * properties and caches them. The two factory builders give ExoPlayer data sources that share the
 * user agent set in onCreate, so they must not be called before onCreate.
 */
package com.cyvazo.capture.activity

import android.content.Context
import android.preference.PreferenceManager
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AppCompatDelegate

import com.cyvazo.capture.BuildConfig
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util

import net.lanvarel.nanoStream.streamer.DeviceProperties
import net.lanvarel.nanoStream.streamer.nanoStream

class CaptureApplication : MultiDexApplication() {

    /**
     * Built once in onCreate and passed to every HTTP data source factory; it is null until
     * onCreate runs.
     */
    protected var userAgent: String? = null

    override fun onCreate() {
        MultiDex.install(this)
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        userAgent = Util.getUserAgent(this, "ExoPlayerDemo")

        // Reuses the cached device check unless the API level, app version or check version changed
        val chkThread1 = Thread(Runnable {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val curApiVer = android.os.Build.VERSION.SDK_INT
                val curAppVer = packageManager.getPackageInfo(packageName, 0).versionCode
                val curChkVer = 1
                val oldApiVer = prefs.getInt(ANDROID_API, 0)
                val oldAppVer = prefs.getInt(APP_VERSION, 0)
                val oldChkVer = prefs.getInt(CHECK_VERSION, 0)
                val oldChkResult = prefs.getInt(CHECK_RESULT, -1)

                // Re-runs the check if the stored API level or app version is zero (nothing stored
                // yet), if any stored version is older than the current one, or if the last check
                // failed (negative result). Example: after an OS upgrade from 16 to 17, oldApiVer
                // 16 < 17 forces a new check.
                if (oldApiVer * oldAppVer * oldApiVer == 0 || oldApiVer < curApiVer || oldAppVer < curAppVer || oldChkVer < curChkVer || oldChkResult < 0) {
                    val edit = prefs.edit()
                    edit.putInt(ANDROID_API, curApiVer)
                    edit.putInt(APP_VERSION, curAppVer)

                    try {
                        deviceProperties = nanoStream.getDeviceProperties()

                        // Caches the flags and check version so later launches can rebuild
                        // DeviceProperties without calling nanoStream.
                        edit.putInt(CHECK_RESULT, deviceProperties!!.flags)
                        edit.putInt(CHECK_VERSION, deviceProperties!!.version)
                        edit.apply()
                    } catch (e: RuntimeException) {
                        // Storing -1 as the result makes the next launch retry, because a negative
                        // result always triggers the check.
                        edit.putInt(CHECK_RESULT, -1)
                        edit.putInt(CHECK_VERSION, 0)
                        edit.apply()
                    }

                } else {
                    // Cached path: the properties are rebuilt from the stored flags alone.
                    deviceProperties = DeviceProperties(oldChkResult)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        })

        // The check only runs below API 18; on newer devices deviceProperties stays null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            chkThread1.start()
        }

        // appContext is null until this point, so nothing may read it before the application's
        // onCreate.
        appContext =applicationContext
    }

    fun buildDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter): DataSource.Factory {
        // Local and asset URIs are served directly and network URIs through the HTTP factory
        // below, both reporting to the same bandwidth meter.
        return DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter))
    }

    fun buildHttpDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(userAgent, bandwidthMeter)
    }

    fun useExtensionRenderers(): Boolean {
        // True only for builds of the flavor named withExtensions.
        return BuildConfig.FLAVOR == "withExtensions"
    }

    override fun attachBaseContext(base: Context) {
        // Installs the secondary dex files before the base context is attached, so classes in them
        // can be loaded from the first callback on.
        MultiDex.install(this)
        super.attachBaseContext(base)
    }

    /**
     * The setters are private, so only this class writes these; readers get null before onCreate
     * or before the device check sets them.
     */
    companion object {
        var appContext:Context?=null
            private set
        var deviceProperties: DeviceProperties? = null
            private set
    }

    /**
     * Preference keys for the cached device check; renaming them orphans values stored by earlier
     * runs and forces a new check.
     */
    private val ANDROID_API = "Android_API"
    private val APP_VERSION = "App_Version"
    private val CHECK_VERSION = "Check_Version"
    private val CHECK_RESULT = "Check_Result"

}
