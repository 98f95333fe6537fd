/*
 * Runs a Python script as a child process and exchanges lines with it over its standard input and
 * output. The constructor first writes the script from resources if it is missing. It then starts
 * it with the first interpreter command that launches. After that, passURL and close follow a
 * request/acknowledge pattern, and passURL also reads its result back through a shared "transfer"
 * file.
 */
package util

import org.apache.poi.util.IOUtils
import unnamed.Main
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class PythonPipe(headless: Boolean = false) {
    val p: Process
    val out: BufferedWriter
    val input: BufferedReader
    init {
        // The order of tries is a command read from a "python-command" file if that file exists,
        // then "python", then "python3".
        val python = mutableListOf("python", "python3")
        if (File("python-command").exists()) {
            python.add(0, Util.readString("python-command").trim())
        }
        if (!File("s.py").exists()) {
            val inputStream = Main::class.java.getResourceAsStream("/s.py")!!
            val outputStream = FileOutputStream("s.py")
            IOUtils.copy(inputStream, outputStream)
            outputStream.close()
            inputStream.close()
        }
        val args = if (headless) arrayOf("headless") else arrayOf()
        var p: Process? = null
        // A failed launch is ignored and the next command is tried. If none start, p stays null
        // and the constructor throws.
        for (cmd in python) {
            try {
                p = ProcessBuilder(cmd, "s.py", *args).start()
                println("PythonPipe started with command $cmd")
                break
            } catch (_: Exception) {}
        }
        this.p = p ?: throw Exception("Unable to start PythonPipe")
        out = BufferedWriter(OutputStreamWriter(this.p.outputStream))
        input = BufferedReader(InputStreamReader(this.p.inputStream))
    }

    fun close() {
        out.write("close\n")
        out.flush()
        // Waits for one reply line before killing the process, so the script can react to "close"
        // first.
        input.readLine()
        p.destroy()
    }

    fun passURL(url: String): String {
        println("Passed $url")
        // Deleting the old file first keeps a result from an earlier call from passing the wait
        // below.
        File("transfer").delete()
        out.write(url + "\n")
        out.flush()
        println("Read...")
        // The acknowledgement line itself is discarded, and only the file contents are returned.
        input.readLine()
        // Wait until the script has written enough of the result to the transfer file
        val file = File("transfer")
        while (!file.exists() || file.readText().length < 140) {
            Thread.sleep(200)
        }
        return Util.readString("transfer")
    }
}
