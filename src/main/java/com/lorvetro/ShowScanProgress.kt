package com.lorvetro

/**
 * locationsIdentified is extracted.size, so it can be lower than idx when photos yield no rows.
 */
internal fun LorveTroViewModel.showScanProgress(pct: Float, idx: Int, total: Int, extracted: List<ScanRow>) {
                    _ui.value = _ui.value.copy(
                        progressPct = pct,
                        status = "Scanning…  Photos Scanned $idx/$total",
                        photosScanned = idx,
                        locationsIdentified = extracted.size
                    )
                }
