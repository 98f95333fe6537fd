/*
 * Defines a String extension that ignores its receiver and argument and returns a fixed literal.
 */
package util

fun String.hello(cssSelector: String): String {
    return "findElement(By.cssSelector(cssSelector)).text"
}
