/*
 * Holds one app entry parsed from the content JSON, plus mutable selection and progress state.
 */
package ru.rentaza.installer.content

data class App(
        val description: String?,
        val title: String?,
        val url: String,
        val mirror: String?,
        val category: String,
        val app_review: String?,
        var select: Boolean,
        var progress: Int
)
