package com.lorvetro

import kotlinx.serialization.Serializable

/**
 * The website API's answer: {"success": true} or {"success": false, "error": "..."}.
 */
@Serializable
data class ApiResponse(val success: Boolean, val error: String? = null)
