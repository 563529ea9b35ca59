/*
 * Records flow steps into refs shared with its creator, with the newest step in last and the first
 * failure in failed.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.ProviderTest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StepCollector(
    private val last: Ref.ObjectRef<String>,
    private val failed: Ref.ObjectRef<String?>,
) : FlowCollector<ProviderTest.Step> {
    override suspend fun emit(value: ProviderTest.Step) {
        last.element = "${value.name}: ${value.detail}"
        // Steps A ok, B fail, C fail leave failed holding B's text and last holding C's.
        if (!value.ok && failed.element == null) failed.element = last.element
    }
}
