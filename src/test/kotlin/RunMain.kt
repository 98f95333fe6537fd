import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The repository's root, where the tests are started by Maven. */
val repo: File = File("").absoluteFile

/** A fresh working folder, with the repository's data files (auto/) copied in, as a user would set it up. */
fun workFolder(name: String): File {
    // A new temporary folder per call, so tests never see each other's input or output files.
    val dir = Files.createTempDirectory(name).toFile()
    File(repo, "auto").copyRecursively(File(dir, "auto"))
    return dir
}

/**
 * Starts `main` of [mainClass] in its own JVM in [dir], as the README does, against the stand-in web
 * (stubs/web/start must have run); [input] is typed on stdin. Returns what it printed; fails on a non-zero exit.
 */
fun runMain(mainClass: String, dir: File, vararg args: String, input: String = "", timeoutMinutes: Long = 10, expectExit: Int = 0): String {
    val run = File(repo, "stubs/web/.run")
    val command = listOf(
        File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("java.class.path"),
        "-Djavax.net.ssl.trustStore=${File(run, "truststore.jks").path}",
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-Dwebdriver.chrome.driver=${File(repo, "stubs/web/chromedriver").path}",
        mainClass
    ) + args
    val log = File(dir, "main.log")
    // Output and errors go together into main.log, not a pipe. A process that prints a lot never
    // blocks on a full buffer, and the log stays readable after a failure.
    val process = ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start()
    // Closing stdin after the typed input gives end of input. A main that asks for more lines then
    // sees EOF instead of waiting until the timeout.
    process.outputStream.use { it.write(input.toByteArray()) }
    if (!process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
        // Kills the child JVM so it does not outlive the test.
        process.destroyForcibly()
        // Only the last 4000 characters of the log, where the failure shows, to keep the message
        // short.
        throw AssertionError("$mainClass did not end in $timeoutMinutes min:\n${log.readText().takeLast(4000)}")
    }
    val output = log.readText()
    if (process.exitValue() != expectExit) throw AssertionError("$mainClass exited ${process.exitValue()}:\n${output.takeLast(4000)}")
    return output
}
