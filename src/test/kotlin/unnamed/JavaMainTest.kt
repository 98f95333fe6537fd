/*
 * Runs the pace program in an empty working folder and expects exactly two non-blank output lines,
 * the easy pace bounds 4:16 and 4:43.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import workFolder

class JavaMainTest {
    @Test
    fun `prints the easy pace range of VDOT 62,5`() {
        val output = runMain("unnamed.JavaMain", workFolder("pace"))
        assertEquals(listOf("4:16", "4:43"), output.lines().filter { it.isNotBlank() })
    }
}
