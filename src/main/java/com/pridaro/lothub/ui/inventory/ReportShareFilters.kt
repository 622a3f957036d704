/*
 * Holds the filter choices for a shared report and renders them as a query string or a readable
 * summary, leaving out default values.
 */
package com.pridaro.lothub.ui.inventory

data class ReportShareFilters(
    val condition: String = "all",
    val notes: String = "all",
    val minDays: Int? = null,
    val sort: String = "stock",
) {
    /**
     * For example, condition "new" with minDays 0 gives "cond=new", and all defaults give an empty
     * string.
     */
    fun toQuery(): String = buildList {
        if (condition != "all") add("cond=$condition")
        if (notes != "all") add("notes=$notes")
        minDays?.takeIf { it > 0 }?.let { add("days=$it") }
        if (sort != "stock") add("sort=$sort")
    }.joinToString("&")

    /** Human-readable summary of the active filters (empty string when none). */
    fun summary(): String = buildList {
        // Condition or notes values other than those listed add nothing to the summary.
        when (condition) {
            "new" -> add("new cars")
            "used" -> add("used cars")
        }
        when (notes) {
            "with" -> add("with notes")
            "without" -> add("without notes")
        }
        minDays?.takeIf { it > 0 }?.let { add("$it+ days in stock") }
    }.joinToString(", ")
}
