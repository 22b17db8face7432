/*
 * Top-level JSON document: app entries and link entries, each list nullable.
 */
package ru.rentaza.installer.content

data class Content(
        var apps: List<App>?,
        var links: List<Link>?
)
