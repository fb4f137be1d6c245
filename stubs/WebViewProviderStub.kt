/*
 * Stand-in for the phone's WebView provider (the system's WebView package), which Robolectric
 * lacks: only its helper that turns a file picker's result into the files a page's file input
 * gets, which MainActivity.onActivityResult calls. Any other call fails, as it does with no
 * provider. The launch class and the tests register it, as the device would have it.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object WebViewProviderStub {
    /** The picked files: each item of the clip data, or the one data Uri; none on cancel. */
    private fun parseFileChooserResult(code: Int, data: Intent?): Array<Uri>? {
        if (code != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        return uris.toTypedArray().takeIf { it.isNotEmpty() }
    }

    private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "toString" -> "stand-in ${type.simpleName}"
                else -> answer(m, args ?: emptyArray())
            }
        })

    fun register() {
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { m, a ->
            if (m.name == "parseFileChooserResult") parseFileChooserResult(a[0] as Int, a[1] as Intent?)
            else throw UnsupportedOperationException(m.name)
        }
        val provider = proxy(WebViewFactoryProvider::class.java) { m, _ ->
            if (m.name == "getStatics") statics else throw UnsupportedOperationException(m.name)
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }
}
