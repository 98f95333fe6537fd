/*
 * Pairs a car brand with a model name, printed under a Car label.
 */
package util

data class NameCar(val brand: String, val model: String) {
    override fun toString(): String = "Car(brand=$brand, model=$model)"
}
