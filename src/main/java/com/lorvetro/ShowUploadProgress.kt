package com.lorvetro

import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * cursor.element is read when called, so the text shows the current upload position.
 */
internal fun LorveTroViewModel.showUploadProgress(
                        cursor: Ref.IntRef,
                        uploadRows: List<UploadRow>,
                        pct: Float
                    ) {
                        // max keeps the progress bar from moving backwards, e.g. 0.8 stays when
                        // pct is 0.6.
                        _ui.value = _ui.value.copy(
                            status = "Uploading… (${cursor.element}/${uploadRows.size})",
                            progressPct = max(_ui.value.progressPct, pct)
                        )
                    }
