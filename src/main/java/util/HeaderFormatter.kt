/*
 * Joins headers into name:value pairs split by commas, so {a=1, b=2} gives a:1,b:2.
 */
package util

object HeaderFormatter {
    fun format(headers: Map<String, String>): String {
        return headers.entries.joinToString(",") { "${it.key}:${it.value}" }
    }
}
