/*
 * Property reference to Product's sku that casts the receiver to Product and the value to String,
 * so any other type throws ClassCastException.
 */
package auto.kchilites

import kotlin.jvm.internal.MutablePropertyReference1Impl

import util.parser.Product

internal object KchilitesComAutoSkuClosure : MutablePropertyReference1Impl(Product::class.java, "sku", "getSku()Ljava/lang/String;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as Product).sku
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Product).sku = value as String
    }

}
