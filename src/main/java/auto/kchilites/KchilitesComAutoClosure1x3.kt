package auto.kchilites

import util.parser.Product

internal class KchilitesComAutoClosure1x3(private val receiver: Any?) :
    (String) -> Collection<Product> {

    override fun invoke(p0: String): Collection<Product> = (receiver as KchilitesCom).product(p0)

}
