/*
 * Builds the process-wide objects once at startup: loads the content library, creates the store
 * tied to the process lifecycle scope, creates the update checker and hands it to the store. The
 * companion keeps the instance so `current` reaches it, failing before onCreate runs.
 */
package com.jalvavik.xt

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.ContentLibrary
import com.jalvavik.xt.data.UpdateChecker

class JalvaVikApplication : Application() {
    lateinit var store: AppStore
        private set
    lateinit var updateChecker: UpdateChecker
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so `current` already works while the store and checker are being built.
        instance = this
        val library = ContentLibrary.load(applicationContext)
        store = AppStore(applicationContext, library, ProcessLifecycleOwner.get().lifecycleScope)
        updateChecker = UpdateChecker(applicationContext, 33)
        store.bindUpdateChecker(updateChecker)
    }

    companion object {
        @Volatile private var instance: JalvaVikApplication? = null
        val current: JalvaVikApplication
            get() = instance ?: error("JalvaVikApplication not yet created")
    }
}
