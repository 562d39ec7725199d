package com.lorvetro

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds LorveTroViewModel for any requested class, passing the application context rather than
 * ctx itself.
 */
internal class ApplicationContextViewModelFactory(
    private val ctx: Context
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Unchecked cast; asking for any other ViewModel class fails at the caller with
        // ClassCastException.
        return LorveTroViewModel(ctx.applicationContext) as T
    }
}
