/*
 * Compares strings by length in reverse, so sorting puts the longest strings first.
 */
package auto.bajadesigns

class BajaDesignsMatchSeriesInlinedSortedByDescendingClosure : Comparator<String> {

    override fun compare(a: String, b: String): Int =
        b.length.compareTo(a.length)

}
