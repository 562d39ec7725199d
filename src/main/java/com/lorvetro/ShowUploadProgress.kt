/*
 * Reports upload progress as a rows-sent count over the total, with a bar that never moves
 * backward.
 */
package com.lorvetro

import kotlin.math.max

/**
 * cursor is the number of rows sent so far.
 */
internal fun LorveTroViewModel.showUploadProgress(
                        cursor: Int,
                        uploadRows: List<UploadRow>,
                        pct: Float
                    ) {
                        // max keeps the bar from regressing: if it shows 0.6 and pct is 0.4, it
                        // stays at 0.6.
                        _ui.value = _ui.value.copy(
                            status = "Uploading… ($cursor/${uploadRows.size})",
                            progressPct = max(_ui.value.progressPct, pct)
                        )
                    }
