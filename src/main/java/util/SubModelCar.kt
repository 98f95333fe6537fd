/*
 * Builds a car record from a string row whose first three cells hold years, make and model.
 */
package util

data class SubModelCar(
    val arr: List<String>,
    val year: IntRange = arr[0].split('-').let { IntRange(it[0].toInt(), it[1].toInt()) },
    val make: String = arr[1].replace("Dodge", "Ram"),
    val model: String = with(Util) { arr[2].remove("Ram ") }
) {
    override fun toString(): String = "Car(arr=$arr, year=$year, make=$make, model=$model)"
}
