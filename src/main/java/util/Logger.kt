/*
 * Writes timestamped lines to a log file under a folder named from the creation time and echoes
 * each message to standard output. Each instance registers itself in a shared map under the name
 * it was given.
 */
package util

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

class Logger(fileName: String) {
    companion object {
        /**
         * Maps each name to the last Logger built with it. Building a second one with the same
         * name replaces the first entry.
         */
        val loggers = mutableMapOf<String, Logger>()
    }
    val writer: FileWriter
    val dir: String
    val filesDir: String
    init {
        // The folder name only uses day and time, so a time of 14:03:07 on the 5th gives
        // "logs/05-14-3-7/".
        val dir = SimpleDateFormat("dd-H-m-s").format(Date())
        this.dir = "logs/" + dir.replace(" ", "_").replace(",", "").replace(":", "_") + "/"
        filesDir = "${this.dir}/files/"
        loggers[fileName] = this
        File(this.dir).mkdirs()
        File(filesDir).mkdirs()
        // Opened in append mode, so a rerun in the same second adds to the existing log.
        writer = FileWriter("${this.dir}/log.log", true)
    }

    /**
     * The file line gets a timestamp prefix and is flushed at once, while the console line shows
     * only the data.
     */
    fun log(data: Any) {
        val time = SimpleDateFormat("dd-H-m-s").format(Date())
        val s = "[$time] $data"
        writer.write("$s\n")
        writer.flush()
        println(data)
    }
}
