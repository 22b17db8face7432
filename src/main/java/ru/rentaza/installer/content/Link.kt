/*
 * One link entry from the content JSON, in which only url is non-nullable.
 */
package ru.rentaza.installer.content

data class Link(
        val description: String?,
        val title: String?,
        val url: String,
        val app_review: String?
)
