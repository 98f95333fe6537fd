/*
 * Reads and writes car-shop fields kept as strings in a Product's specs map, through extension
 * properties and plain twins for callers without extensions. Multi-item values such as the car
 * list and sub models go through toCarString and fromCarString, which trim items and drop blank
 * ones. transformCars and the name helpers parse "year||Make||Model" strings into SubModelCar
 * values, and they set aside or skip entries that fail to parse. prepare is the last step before
 * writing: it normalizes the car strings and fills the storefront link.
 */
package util

import util.parser.Product

// The car-shop fields of a product, kept in its specs.
// A car is "year||Make||Model", merged cars are "from-to||Make||Model", "all" means every car.
// Values with several items are car strings: "{a,b}".
object CarUtil {
    /**
     * Spec key under which the car list is stored in the brace format.
     */
    private const val AUTO = "auto"
    private const val SERIES = "Серия"
    private const val EXACT_SELECTOR = "Exact selector"
    private const val SUB_MODEL = "Sub model"
    private const val SKU_NAME = "Наименование артикула"
    private const val NOTE = "Примечание"
    private const val IMAGES = "Изображения товаров"
    private const val NAME = "Наименование товара"
    private const val DESCRIPTION = "Описание"
    private const val LINK = "Ссылка на витрину"

    /**
     * Trims the items, drops blanks and duplicates, and keeps first-seen order; an empty result
     * gives "" rather than "{}", e.g. [" a ", "", "a", "b"] -> "{a,b}".
     */
    fun toCarString(items: Collection<String>): String =
        items.map { it.trim() }.filter { it.isNotBlank() }.distinct().let { if (it.isEmpty()) "" else it.joinToString(",", "{", "}") }

    fun toCarString(vararg items: String): String = toCarString(items.toList())

    // A value without braces is one item
    fun fromCarString(s: String): List<String> {
        val value = s.trim()
        if (value.isBlank()) return listOf()
        // A value lacking either brace, e.g. "{a", is returned whole as a single item.
        if (!value.startsWith('{') || !value.endsWith('}')) return listOf(value)
        // Splits at every comma and drops blank items, so "{a, ,b}" gives [a, b].
        return value.substring(1, value.length - 1).split(',').map { it.trim() }.filter { it.isNotBlank() }
    }

    var Product.auto: Set<String>
        /**
         * A missing key reads as "", which fromCarString turns into an empty set.
         */
        @JvmName("autoOf") get() = fromCarString(specs[AUTO] ?: "").toSet()
        /**
         * The setter always writes the key, so assigning an empty set stores "".
         */
        @JvmName("autoTo") set(value) { specs[AUTO] = toCarString(value) }

    fun getAuto(p: Product): Set<String> = p.auto

    @JvmName("setAutoOf")
    fun Product.setAuto(cars: Collection<String>) { auto = cars.toSet() }

    fun setAuto(p: Product, cars: Collection<String>) = p.setAuto(cars)

    // Parses a per-year or merged car, null for "all" and anything else
    private fun parse(car: String): SubModelCar? {
        val arr = car.split("||").map { it.trim() }
        // Anything that does not split into exactly three parts, such as "all", yields null.
        if (arr.size != 3) return null
        // A single year becomes a one-year span, "2018" -> "2018-2018", so SubModelCar is always
        // built from a from-to form.
        val year = if ('-' in arr[0]) arr[0] else "${arr[0]}-${arr[0]}"
        // Any failure while building SubModelCar yields null, so such a car counts as unparseable.
        return runCatching { SubModelCar(listOf(year, arr[1], arr[2])) }.getOrNull()
    }

    // Per-year (or merged) cars merged into runs of years per make and model: "2015-2020||Ford||F-150"
    fun transformCars(cars: Collection<String>): List<String> {
        val other = mutableListOf<String>()
        val years = LinkedHashMap<Pair<String, String>, MutableSet<Int>>()
        for (car in cars) {
            val arr = car.split("||").map { it.trim() }
            val parsed = parse(car)
            // Cars that fail to parse go to other unchanged; each parsed car adds every year of
            // its span to a sorted set keyed by make and model, so overlapping spans merge.
            if (parsed == null) other += car else years.getOrPut(arr[1] to arr[2]) { sortedSetOf() } += parsed.year
        }
        val result = mutableListOf<String>()
        for ((car, set) in years) {
            val runs = mutableListOf<IntRange>()
            // The sorted years are walked in order; a year right after the last run's end extends
            // that run, otherwise it starts a new one: {2015, 2016, 2018} -> 2015..2016 and
            // 2018..2018.
            for (year in set) runs += if (runs.lastOrNull()?.last == year - 1) runs.removeLast().first..year else year..year
            // A single-year run is still written as a span, e.g. "2018-2018||Ford||F-150".
            result += runs.map { "${it.first}-${it.last}||${car.first}||${car.second}" }
        }
        // The deduplicated unparsed entries come first, then the runs, grouped by make and model
        // in first-seen order.
        return other.distinct() + result
    }

    fun transformCars(p: Product): Product {
        // Runs only when the key exists, so a product without cars gets no empty auto spec.
        if (AUTO in p.specs) p.auto = transformCars(p.auto).toSet()
        return p
    }

    // "Ford F-150/F-250/Ram 1500"
    @JvmName("nameCarOf")
    fun Collection<String>.getNameCar(): String = mapNotNull { parse(it) }.map { NameCar(it.make, it.model) }.distinct()
        .groupBy { it.brand }.map { (brand, cars) -> "$brand ${cars.joinToString("/") { it.model }}" }.joinToString("/")

    /**
     * Drops cars that fail to parse and groups models under their make in first-seen order, e.g.
     * F-150 and F-250 for Ford plus 1500 for Ram -> "Ford F-150/F-250/Ram 1500".
     */
    fun getNameCar(cars: Collection<String>): String = cars.getNameCar()

    // "2015-2020", one year alone, "" without cars
    @JvmName("nameYearOf")
    fun Collection<String>.getNameYear(): String {
        val years = mapNotNull { parse(it)?.year }
        if (years.isEmpty()) return ""
        // Spans from the lowest start to the highest end even across gaps: 2010-2012 and 2018 give
        // "2010-2018".
        val from = years.minOf { it.first }
        val to = years.maxOf { it.last }
        return if (from == to) "$from" else "$from-$to"
    }

    fun getNameYear(cars: Collection<String>): String = cars.getNameYear()

    var Product.series: String
        /**
         * A missing series reads as an empty string.
         */
        @JvmName("seriesOf") get() = specs[SERIES] ?: ""
        @JvmName("seriesTo") set(value) { specs[SERIES] = value }

    fun getSeries(p: Product): String = p.series

    @JvmName("setSeriesOf")
    fun Product.setSeries(s: String) { series = s }

    fun setSeries(p: Product, s: String) = p.setSeries(s)

    var Product.exactSelector: String
        @JvmName("exactSelectorOf") get() = specs[EXACT_SELECTOR] ?: ""
        @JvmName("exactSelectorTo") set(value) { specs[EXACT_SELECTOR] = value }

    fun getExactSelector(p: Product): String = p.exactSelector

    fun setExactSelector(p: Product, selector: String) { p.exactSelector = selector }

    /**
     * Stored in the same brace format as the car list, with the same trimming and blank removal.
     */
    var Product.subModel: Set<String>
        get() = fromCarString(specs[SUB_MODEL] ?: "").toSet()
        set(value) { specs[SUB_MODEL] = toCarString(value) }

    var Product.skuName: String
        get() = specs[SKU_NAME] ?: ""
        set(value) { specs[SKU_NAME] = value }

    // Notes are "Примечание", "Примечание1", "Примечание2", ...
    private fun noteKey(i: Int) = if (i == 0) NOTE else "$NOTE$i"

    /**
     * Counts consecutive note keys from the unsuffixed one up to the first gap, so "Примечание2"
     * without "Примечание1" is not seen.
     */
    private fun noteKeys(p: Product) = generateSequence(0) { it + 1 }.map(::noteKey).takeWhile { it in p.specs }.toList()

    var Product.notes: List<String>
        get() = noteKeys(this).map { specs[it]!! }
        set(value) {
            // Removes every existing note key first, so a shorter list leaves no stale notes
            // behind.
            noteKeys(this).forEach { specs.remove(it) }
            value.forEachIndexed { i, note -> specs[noteKey(i)] = note }
        }

    /**
     * Writes at the next free index: with two notes present, the new one goes to "Примечание2".
     */
    fun addNote(p: Product, text: String) { p.specs[noteKey(noteKeys(p).size)] = text }

    /**
     * Images are ';'-separated; blank pieces are dropped on read, and the setter writes the key
     * even for an empty list.
     */
    var Product.carImages: List<String>
        get() = (specs[IMAGES] ?: "").split(';').filter { it.isNotBlank() }
        set(value) { specs[IMAGES] = value.joinToString(";") }

    @JvmName("setCarImagesOf")
    fun Product.setCarImages(images: Collection<String>) { carImages = images.toList() }

    fun setCarImages(p: Product, images: Collection<String>) = p.setCarImages(images)

    /**
     * Localized fields use the base key plus a locale suffix such as " (en_US)".
     */
    var Product.descriptionEN: String
        get() = specs["$DESCRIPTION (en_US)"] ?: ""
        set(value) { specs["$DESCRIPTION (en_US)"] = value }

    var Product.descriptionPL: String
        get() = specs["$DESCRIPTION (pl_PL)"] ?: ""
        set(value) { specs["$DESCRIPTION (pl_PL)"] = value }

    var Product.descriptionUA: String
        get() = specs["$DESCRIPTION (uk_UA)"] ?: ""
        set(value) { specs["$DESCRIPTION (uk_UA)"] = value }

    fun setNameRU(p: Product, name: String) { p.specs[NAME] = name }

    fun setNameEN(p: Product, name: String) { p.specs["$NAME (en_US)"] = name }

    fun setNameUA(p: Product, name: String) { p.specs["$NAME (uk_UA)"] = name }

    fun setNamePL(p: Product, name: String) { p.specs["$NAME (pl_PL)"] = name }

    @JvmName("setProductTypeOf")
    fun Product.setProductType(type: String) { specs["Тип товаров"] = type }

    fun setProductType(p: Product, type: String) = p.setProductType(type)

    fun setBrand(p: Product, brand: String) { p.specs["Бренд"] = brand }

    // A category row of the shop import: "!", "!!", "!!!" before the name give its level
    fun getCategoryProduct(name: String): Product =
        Product(name, "", "", "", "", "", "", "", false, mutableMapOf(NAME to name, "Тип строки" to "category"))

    // Storefront link slug: "AlphaRex 880 Headlights" -> "alpharex-880-headlights"
    fun String.toUrl(): String = lowercase().replace(Regex("[^\\p{L}\\p{Nd}]+"), "-").trim('-')

    // The last step before writing: car strings of the cars and sub models, the storefront link from the English name
    @JvmName("prepareOf")
    fun Product.prepare(): Product {
        // Rewrites the stored car and sub-model strings in their normalized brace form.
        if (AUTO in specs) specs[AUTO] = toCarString(auto)
        if (SUB_MODEL in specs) specs[SUB_MODEL] = toCarString(subModel)
        val title = specs["$NAME (en_US)"].takeUnless { it.isNullOrBlank() }
        // Recomputes the link whenever a non-blank English name exists; otherwise an existing
        // non-blank link is kept, and a missing one is built from name.
        if (title != null || specs[LINK].isNullOrBlank())
            // Appends the sku unless it is blank or already in the title: "AlphaRex 880" with sku
            // "X1" -> "alpharex-880-x1".
            specs[LINK] = (title ?: name).let { if (sku.isBlank() || it.contains(sku)) it else "$it $sku" }.toUrl()
        return this
    }

    fun prepare(p: Product): Product = p.prepare()

    /**
     * Changes each product in place and returns the same collection.
     */
    fun prepare(products: Collection<Product>): Collection<Product> = products.onEach { it.prepare() }
}
