/*
 * Function object returning a MainAPI's name, usable as a (MainAPI) -> CharSequence.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.MainAPI

internal object MainApiName : (MainAPI) -> CharSequence {
    override fun invoke(api: MainAPI): CharSequence = api.name
}
