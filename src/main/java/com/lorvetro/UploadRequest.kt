/*
 * Wraps a list of upload rows in one serializable request body.
 */
package com.lorvetro

import kotlinx.serialization.Serializable

@Serializable
data class UploadRequest(val rows: List<UploadRow>)
