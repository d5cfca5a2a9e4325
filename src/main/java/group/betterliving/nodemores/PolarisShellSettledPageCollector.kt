package group.betterliving.nodemores

import group.betterliving.nodemores.Polaris.Model
import kotlinx.coroutines.flow.FlowCollector

/** A flow collector step that feeds the settled page back into the model. */
internal class PolarisShellSettledPageCollector(private val m: Model) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Called once for each distinct settled page, since snapshotFlow drops repeated values.
        m.onPage(value)
    }
}
