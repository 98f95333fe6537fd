/*
 * Holds one filename; as a data class, equality and copy use it.
 */
package auto.realtruck.response.product

data class InstallationFile(
    val filename: String
)
