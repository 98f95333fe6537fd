/*
 * Compares formats by selector size in reverse, so sorting puts the largest selectors first.
 */
package auto

internal class NamerMatchFormatInlinedSortedByDescendingClosure : Comparator<Namer.Format> {

    override fun compare(a: Namer.Format, b: Namer.Format): Int =
        b.selector.size.compareTo(a.selector.size)

}
