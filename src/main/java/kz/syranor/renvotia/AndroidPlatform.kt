package kz.syranor.renvotia

import android.os.Build

/** The Android [Platform]: its name carries the SDK level. */
class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
