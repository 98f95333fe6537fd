/*
 * Runs the companion main through runMain in a work folder whose python-command file holds an
 * interpreter path. The test then checks the printed lines: one PDF link text per URL, in argument
 * order, followed by "closed" once the pipe has been shut.
 */
package util

import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import workFolder
import java.io.File

class PythonPipeTest {
    @Test
    fun returnsEachPageThroughTheBrowser() {
        val dir = workFolder("pipe")
        File(dir, "python-command").writeText("/usr/bin/python3\n")
        val output = runMain(
            "util.PythonPipeTest", dir,
            "https://www.bajadesigns.com/products/s2-sport-led-pod/",
            "https://www.bajadesigns.com/products/squadron-pro-led-pod/"
        )
        // Only lines starting with "page: " or equal to "closed" are compared, so any other output
        // is ignored. The list comparison also fixes their order, so "closed" must come last.
        assertEquals(listOf("page: S2 Sport Spec Sheet", "page: 497803 Install Guide", "closed"),
            output.lines().filter { it.startsWith("page: ") || it == "closed" })
    }

    companion object {
        /** PythonPipe as a user starts it, in the working folder that runMain starts this in: each URL's page, then close. */
        @JvmStatic
        fun main(args: Array<String>) {
            val pipe = PythonPipe(true)
            // selectFirst takes the first anchor whose href ends in .pdf. If there is none, ?.
            // yields null and the line prints as "page: null".
            args.forEach { println("page: " + Jsoup.parse(pipe.passURL(it)).selectFirst("a[href$=.pdf]")?.text()) }
            pipe.close()
            println("closed")
        }
    }
}
