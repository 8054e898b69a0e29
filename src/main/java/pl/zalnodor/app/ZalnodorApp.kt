package pl.zalnodor.app

import android.app.Application
import androidx.work.Configuration

/** WorkManager starts on demand from this configuration (no startup provider in the manifest). */
class ZalnodorApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
