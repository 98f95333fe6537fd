/*
 * Adapts the receiver's product lookup into a function from a link string to its products.
 */
package auto.kchilites

import util.parser.Product

internal class KchilitesComAutoProductClosure(private val receiver: KchilitesCom) :
    (String) -> Collection<Product> {

    override fun invoke(link: String): Collection<Product> = receiver.product(link)

}
