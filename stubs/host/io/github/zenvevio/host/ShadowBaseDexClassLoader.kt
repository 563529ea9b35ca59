// Host stand-in (a Robolectric shadow) for Android's dex class loading, dalvik.system.BaseDexClassLoader: the JVM
// can't load dex, so a plug-in file (`.cs3`) is read as a JVM jar, its `manifest.json` and `.class` entries, after
// the parent as a class loader does. Only the resource and class lookups that PluginManager's PathClassLoader uses.
package io.github.zenvevio.host

import dalvik.system.BaseDexClassLoader
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BaseDexClassLoader::class)
class ShadowBaseDexClassLoader {
    private lateinit var jar: URLClassLoader
    private lateinit var path: String

    @Implementation
    protected fun __constructor__(dexPath: String, librarySearchPath: String?, parent: ClassLoader?,
                                  sharedLibraryLoaders: Array<ClassLoader>?, sharedLibraryLoadersAfter: Array<ClassLoader>?, isTrusted: Boolean) {
        URLConnection.setDefaultUseCaches("jar", false) // a plug-in file replaced in place is read anew
        path = dexPath
        jar = URLClassLoader(dexPath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray(), parent)
    }

    @Implementation
    protected fun findClass(name: String): Class<*> = try {
        jar.loadClass(name)
    } catch (e: ClassNotFoundException) {
        throw ClassNotFoundException("Didn't find class \"$name\" on path: $path", e) // as Android words it
    }

    @Implementation
    protected fun findResource(name: String): URL? = jar.findResource(name)
}
