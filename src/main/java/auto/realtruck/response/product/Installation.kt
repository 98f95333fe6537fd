/*
 * Groups video and installation-file lists; either list may be null.
 */
package auto.realtruck.response.product

data class Installation(
    val videos: List<Video>?,
    val files: List<InstallationFile>?
)
