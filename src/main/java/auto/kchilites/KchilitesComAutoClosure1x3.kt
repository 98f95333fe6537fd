package auto.kchilites

import kotlin.jvm.internal.FunctionReferenceImpl

import util.parser.Product

internal class KchilitesComAutoClosure1x3(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, KchilitesCom::class.java, "product", "product(Ljava/lang/String;)Ljava/util/Collection;", 0),
    (String) -> Collection<Product> {

    override fun invoke(p0: String): Collection<Product> = (receiver as KchilitesCom).product(p0)

}
