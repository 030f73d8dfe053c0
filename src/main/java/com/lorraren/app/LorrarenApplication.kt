package com.lorraren.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.config.Prefs
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.services.PushService
import com.lorraren.app.features.auth.AuthRepository
import org.osmdroid.config.Configuration

class LorrarenApplication : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Prefs must be ready before resetIfServerChanged reads it.
        Prefs.init(this)
        PushService.createChannel(this)
        resetIfServerChanged()

        // osmdroid: identify the app and keep caches in app cache storage.
        Configuration.getInstance().apply {
            // With version 1.0.0 this gives "Lorraren/1.0.0 (Android)".
            userAgentValue = "Lorraren/${AppConfig.appVersion} (Android)"
            osmdroidBasePath = cacheDir.resolve("osmdroid")
            osmdroidTileCache = cacheDir.resolve("osmdroid/tiles")
        }
    }

    /** Pointing the app at a different backend invalidates any stored session. */
    private fun resetIfServerChanged() {
        val current = AppConfig.apiBaseUrl
        // On first launch the stored value is null, so any session is cleared once and the URL
        // recorded.
        if (Prefs.prefs.getString("lorraren_api_base_url", null) != current) {
            AuthRepository.clearLocalSession()
            Prefs.prefs.edit().putString("lorraren_api_base_url", current).apply()
        }
    }

    // Image loader sharing the API client's OkHttp instance; server cache headers are ignored.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(ApiClient.http)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
            .diskCache {
                // 200L keeps the product in Long: 200 * 1024 * 1024 = 209,715,200 bytes.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("images"))
                    .maxSizeBytes(200L * 1024 * 1024)
                    .build()
            }
            .crossfade(250)
            .respectCacheHeaders(false)
            .build()
}
