package util

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

class Logger(fileName: String) {
    companion object {
        val loggers = mutableMapOf<String, Logger>()
    }
    val writer: FileWriter
    val dir: String
    val filesDir: String
    init {
        val dir = SimpleDateFormat("dd-H-m-s").format(Date())
        val dirString = String.format(dir, "dd-H-m-s")
        this.dir = "logs/" + dirString.replace(" ", "_").replace(",", "").replace(":", "_") + "/"
        filesDir = "${this.dir}/files/"
        loggers[fileName] = this
        File(this.dir).mkdirs()
        File(filesDir).mkdirs()
        writer = FileWriter("${this.dir}/log.log", true)
    }

    fun log(data: Any) {
        val dir = SimpleDateFormat("dd-H-m-s").format(Date())
        val dirString = String.format(dir, "dd-H-m-s")
        val s = "[$dirString] $data"
        writer.write("$s\n")
        writer.flush()
        println(data)
    }
}
