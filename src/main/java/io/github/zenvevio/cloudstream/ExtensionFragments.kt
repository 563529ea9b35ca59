/*
 * Supplies the FragmentFactory that turns a fragment class name into an instance. It first tries
 * the requested loader, then the loaders of plugins in PluginManager.loaded. If none can build it,
 * the result is a Gone fragment that drops itself from its manager once started.
 */
package io.github.zenvevio.cloudstream

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

/**
 * Builds fragments with the given class loader first and falls back to each loaded plugin's loader.
 *
 * A fragment that no loader can build becomes a placeholder that removes itself instead of a crash.
 */
object ExtensionFragments : FragmentFactory() {
    /**
     * runCatching turns any throwable from the default instantiation into the failure branch
     * below.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment = runCatching {
        super.instantiate(classLoader, className)
    }.fold(
        { fragment ->
            fragment
        },
        { error ->
            // the first loaded plugin whose loader can build the class wins.
            val borrowed = PluginManager.loaded.values.firstNotNullOfOrNull { runCatching { super.instantiate(it.loader, className) }.getOrNull() }
            // Null means every plugin loader failed too; the warning keeps the first loader's
            // error.
            if (borrowed != null) borrowed else {
                Log.w("MainActivity", "Left out $className (its extension isn't loaded)", error)
                Gone()
            }
        },
    )

    /** A fragment that does nothing: the placeholder for a fragment that couldn't be built. */
    class Gone : Fragment() {
        override fun onStart() {
            super.onStart()
            // removes itself on the next main-thread pass; a failed removal is ignored.
            view?.post { runCatching { parentFragmentManager.beginTransaction().remove(this@Gone).commitAllowingStateLoss() } }
                ?: Handler(Looper.getMainLooper()).post {
                    runCatching { parentFragmentManager.beginTransaction().remove(this@Gone).commitAllowingStateLoss() }
                }
        }
    }
}
