/*
 * Crawls vehicle-fitment product data from a JSON order-controls service and writes it to two
 * spreadsheets. main reads type slugs from a text file and calls auto for each type and model
 * year. auto posts the selections made so far and recurses through each option level the service
 * returns, until the response holds a product. product then parses that product into rawProducts
 * and records the selection under the product's sku in options. Once the crawl ends, main merges
 * those selections into each product's vehicle list and option specs, groups some products into
 * parent-plus-variant rows, localizes colour and material, and writes single and grouped rows to
 * separate files.
 */
package auto.realtruck

import auto.realtruck.response.options.Option
import auto.realtruck.response.options.RealTruckOptionsResponse
import auto.realtruck.response.product.RealTruckProductResponse
import com.google.gson.Gson
import org.apache.poi.ss.usermodel.IndexedColors
import org.jsoup.Connection
import util.CarUtil
import util.CarUtil.auto
import util.CarUtil.carImages
import util.CarUtil.descriptionEN
import util.CarUtil.descriptionPL
import util.CarUtil.descriptionUA
import util.CarUtil.notes
import util.CarUtil.prepare
import util.CarUtil.series
import util.CarUtil.skuName
import util.CarUtil.subModel
import util.SQLiteCacheManager
import util.Util
import util.Util.anyContentType
import util.Util.containsAny
import util.Util.contentType
import util.Util.executeCached
import util.Util.remove
import util.parser.Product
import util.parser.Writer
import java.util.concurrent.TimeUnit

object RealTruckCom {
    /**
     * Filled by product during the crawl. main later replaces it with a list deduplicated by sku,
     * and all later steps work on that list.
     */
    private var rawProducts: MutableCollection<Product> = LinkedHashSet()
    /**
     * Maps each product's original sku to every selection map (year, makeSlug, modelSlug and any
     * further drill options) under which the service returned it. A product reached through
     * several vehicles therefore gathers all of them here.
     */
    private val options = mutableMapOf<String, MutableList<Map<String, Option>>>()

    /**
     * One option per model year from 2000 through 2025, built with the year string for both
     * constructor arguments.
     */
    private val years = (2000..2025).map { Option(it.toString(), it.toString()) }
    /**
     * Sorted longest first so that main's firstOrNull picks the most specific name. In a name
     * containing " PRO MX ", "PRO MX" is tested before "MX", which would also match " MX " there.
     */
    private val series = listOf("MX4","SFX","Revolver X4s","EFX","G2","TruXport","PRO XR","SRX","PRO MX","Recoil","FX","F1","SR1 Pro","FX3","ONE MX","Lo Pro","Revolver X2","Trifecta 2.0","Pro X15","MX","ONE XR","Ultra Flex","Armor Flex","Solid Fold 2.0","Elite LX","Sentry CT","M-Series")
        .sortedWith { a: String, b: String -> b.length.compareTo(a.length) }
    /**
     * Base name shared by the input list real/steps.txt and both output files.
     */
    private const val FILE = "steps"

    private fun processBushwacker(products: List<Product>) {
        for (product in products) {
            val atr1 = product.specs["attributedata1"] ?: ""
            val atr2 = (product.specs["attributedata2"] ?: "").replace("&quot;", "\"").replace("&amp;", "&")

            var f = ""
            var r = ""
            var f2 = ""
            var r2 = ""
            if (!atr1.containsAny("Front", "Rear", "Set", ignoreCase = true)) return

            if (atr1.contains("Front", true)) {
                if (atr2.contains("Flare Height - ", true)) f = atr2.substringAfter("Flare Height - ").substringBefore(' ')
            } else if (atr1.contains("Rear", true)){
                if (atr2.contains("Flare Height - ", true)) r = atr2.substringAfter("Flare Height - ").substringBefore(' ')
            } else if (atr1.contains("Set", true)) {
                var h = atr2.substringBefore("|").trim()
                if (h.contains("Flare", true)) {
                    if (h.contains("Front")) {
                        f = h.substringAfter("Front -").trim().substringBefore(' ')
                        r = h.substringAfter("Rear -").trim().substringBefore(' ')
                    } else {
                        f = h.substringAfter("-").trim()
                        r = f
                    }
                }
                h = atr2.substringAfter("|").trim()
                if (h.contains("Coverage", true)) {
                    if (h.contains("Front")) {
                        f2 = h.substringAfter("Front -").trim().substringBefore(' ')
                        r2 = h.substringAfter("Rear -").trim().substringBefore(' ')
                    } else {
                        f2 = h.substringAfter("-").trim()
                        r2 = f2
                    }
                }
            }

            if (atr1.containsAny("Front", "Rear", ignoreCase = true) && atr2.contains("Tire Coverage", true)) {
                if (atr1.containsAny("Front")) {
                    f2 = atr2.substringAfter("Tire Coverage - ").substringBefore(' ')
                } else {
                    r2 = atr2.substringAfter("Tire Coverage - ").substringBefore(' ')
                }
            }

            if (f.startsWith('.')) f = "0$f"
            if (r.startsWith('.')) r = "0$r"
            if (f2.startsWith('.')) f2 = "0$f2"
            if (r2.startsWith('.')) r2 = "0$r2"

            product.specs["Flare Height Front"] = f
            product.specs["Flare Height Rear"] = r
            product.specs["Tire Coverage Front"] = f2
            product.specs["Tire Coverage Rear"] = r2
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Each line is a type slug that auto appends to the service URL.
        val links = Util.readLines("real/${FILE}.txt")
        for (i in links.indices) {
            val link = links[i]
            println("Type "+link)
            for (y in years.indices) {
                println("Year: "+years[y].value())
                // A failure anywhere in one year's drill-down is caught here. It skips only the
                // rest of that year for this type, and products parsed before it stay in
                // rawProducts.
                try {
                    auto(link, mapOf("year" to years[y]))
                } catch (e: Exception) {
                    println("Error year ${years[y].value()}")
                }
            }
        }

        // The same product is parsed once per matching vehicle. Keeping the first per sku leaves
        // one Product each, and its vehicles are rebuilt from options below.
        rawProducts = rawProducts.distinctBy { it.sku }.toMutableList()

        for (pr in rawProducts) {
            // Both non-null assertions rely on product storing the selection before it adds the
            // product, so every product has a list.
            val map = options[pr.specs["original sku"]!!]!!
            for (selection in map) {
                // Each selection becomes one vehicle string; texts 2019, Ford and F150 give
                // "2019||Ford||F150".
                val auto =
                    "${selection["year"]!!.text}||${selection["makeSlug"]!!.text}||${selection["modelSlug"]!!.text}"
                val otherOptions = selection.filter { it.key !in arrayOf("year", "makeSlug", "modelSlug") }
                    .mapValues { it.value.text }
                pr.auto += auto

                // Every further option value is merged into the deduplicated set kept in the spec
                // of the same key, with commas turned into spaces.
                for (key in otherOptions.keys) {
                    val set = CarUtil.fromCarString(pr.specs.getOrDefault(key, "")).toMutableSet()

                    // For notes, the value also goes into the divided submodel spec. A per-note
                    // spec MOD-<note> collects every vehicle string that carried that note.
                    if (key == "notes") {
                        pr.addDividedValue("Some submodel DIVIDED", otherOptions[key]!!)

                        pr.specs["MOD-${otherOptions[key]!!}"] =
                            CarUtil.toCarString(CarUtil.fromCarString(pr.specs["MOD-${otherOptions[key]!!}"] ?: "") + auto)
                    }

                    set.add(Util.removeDoubleSpaces(otherOptions[key]!!.replace(',', ' ')).trim())
                    pr.specs[key] = CarUtil.toCarString(set)
                }
            }

            // Filter auto values
            val filtered = pr.auto.filter { autoValue ->
                autoValue.contains("C/K").not() && autoValue.contains("Dakota").not() && autoValue.contains("S10")
                    .not() && autoValue.contains("Lincoln").not()
            }

            // Remap auto values
            pr.auto = filtered.map { autoValue ->
                var modifiedValue = autoValue
                // Steps run 150, 250, …, 750, so "2019||Ford||F250" becomes "2019||Ford||F-250".
                for (step in 150..750 step 100) {
                    modifiedValue = modifiedValue.replace("F$step", "F-$step")
                }
                modifiedValue = modifiedValue.remove("Truck ").trim()
                // A Raptor model is folded into its base model and recorded on the product's
                // submodel instead.
                if (modifiedValue.contains("Raptor")) {
                    modifiedValue = modifiedValue.remove("Raptor").trim()
                    pr.subModel += "Raptor"
                }
                // This expression is the mapped value. toSortedSet then orders the strings and
                // drops duplicates the renaming created, such as F150 and F-150 from separate
                // selections.
                modifiedValue.replace("Chevy", "Chevrolet")
            }.toSortedSet()
        }

        val prSingle = mutableListOf<Product>()
        val prMulti = mutableListOf<Product>()
        // Products whose names contain " LUX " or " Elite LX" are keyed by link plus their auto
        // and bedSlug specs, so they can share a parent row. Every other product keys on its sku,
        // which is unique after the dedup above, so it stays alone.
        val grouped = rawProducts.groupBy { prNew ->
            if (prNew.name.containsAny(" LUX ", " Elite LX", ignoreCase = true)) {
                "${prNew.link}|${prNew.specs["auto"]}|${prNew.specs["bedSlug"]}"
            } else prNew.sku
        }

        for (products in grouped.values) {
            for (pr in products) {
                // Only a series surrounded by spaces in the name counts; with no match the series
                // is empty.
                pr.series = series.firstOrNull { pr.name.contains(" $it ") } ?: ""
                // The Features text taken from the product JSON is appended to the description.
                pr.description = pr.description + (pr.specs["Features"] ?: "")
            }
            // single
            if (products.size == 1) {
                // A lone product becomes a plain product row with no parent.
                products.first().specs["Тип строки"] = "product"
                prSingle.addAll(products)
                continue
            }
            // group
            val main = products.first().copy(specs = products.first().specs.toMutableMap())
            main.specs["Тип строки"] = "product"
            main.sku = ""
            main.descriptionEN = ""
            main.descriptionPL = ""
            main.descriptionUA = ""

            val sku = main.specs["Наименование артикула"]
            for (pr in products) {
                pr.specs["Тип строки"] = "variant"
            }
            // The parent is added right before its variants, so each group's rows are written in
            // that order.
            prMulti.add(main)
            prMulti.addAll(products)
        }

        println("distributed")

        for (product in prSingle + prMulti) {
            product.specs["Наименование товара (en_US)"] = product.name
            product.specs["Наименование товара"] = product.name
            // The notes spec built above is written out under the submodel column.
            Util.rename(product.specs, "notes", "Some submodel")
            Util.rename(
                product.specs,
                "warranty_full",
                "Полный текст гарантии"
            )
            // Colour starts from the Finish spec, or empty when absent, and is translated phrase
            // by phrase below.
            product.specs["Цвет"] = product.specs["Finish"] ?: ""
            Util.rename(product.specs, "Material", "Материал")
            // localization
            product.specs["Цвет"] =
                product.specs["Цвет"]!!.replace("Matte Black", "Матовый черный")
                    .replace("Vinyl Grain", "Виниловое зерно")
                    .replace("Semi-Gloss", "Полуглянцевый")
                    .replace("Gloss Black", "Глянцевый черный")
                    .replace("Painted", "Крашеный")
            // Replacement order matters: combined phrases go before their parts. Otherwise
            // "Aluminum w/ Vinyl" would become "Алюминий w/ Винил".
            product.specs["Материал"] =
                (product.specs["Материал"] ?: "").replace("Aluminum w/ Vinyl", "Алюминий и винил")
                    .replace("Aluminum w/ Canvas", "Алюминий и брезент")
                    .replace("Aluminum", "Алюминий")
                    .replace("Vinyl", "Винил")
                    .replace("Composite", "Композит")
                    .replace(
                        "Fiberglass Reinforced Polymer",
                        "Полимер, армированный стекловолокном"
                    )
                    .replace("Polycarbonate", "Поликарбонат")
                    .replace("Canvas", "Брезент")

            // Rows with no vehicle left after the filter get the red colour index.
            if (product.auto.isEmpty()) product.highlightColor = IndexedColors.RED.index

            // Non-blank attributedata specs are joined into the sku name, so "Black" and "5 ft"
            // give "Black, 5 ft".
            val attrs = product.specs.filterKeys { k -> k.startsWith("attributedata") }
            product.skuName = Util.filterNotBlank(attrs.values).joinToString(", ")

            product.prepare()

            // Runs after prepare, on the filtered and sorted vehicle strings.
            product.auto = CarUtil.transformCars(product.auto).toSet()
        }

        println("writing...")
        // Single products and grouped rows go to separate files, real/steps-single and
        // real/steps-multiple.
        Writer.forCars()
            .writeXlsx("real/$FILE-single", prSingle)
        Writer.forCars()
            .writeXlsx("real/$FILE-multiple", prMulti)
    }

    private fun product(rawData: String, map: Map<String, Option>) {
        val json: RealTruckProductResponse = Gson().fromJson(rawData, RealTruckComProductInlinedFromJsonClosure().type)
        var data = json.product
        // Stores the selection with each text's commas turned into spaces, repeated spaces
        // collapsed and ends trimmed. main builds vehicle strings and option specs from these
        // texts.
        options.getOrPut(data.sku) { mutableListOf() }
            .add(map.map { (key, value) ->
                key to value.copy(text = Util.removeDoubleSpaces(value.text.replace(',', ' ')).trim())
            }.toMap())

        // Options beyond year, make and model, such as bedSlug or notes, become specs of their
        // own.
        val otherOptions = map.filter { it.key !in arrayOf("year", "makeSlug", "modelSlug") }
                .mapValues { Util.removeDoubleSpaces(it.value.text.replace(',', ' ')).trim() }
        val item = mutableMapOf<String, String>()

        item.putAll(otherOptions)
        item["mpn"] = data.mpn
        // main uses this key to find the product's selections in options.
        item["original sku"] = data.sku
        item["google_product_id"] = data.googleProductId
        // Install video and file links are numbered from 1.
        data.installation.videos?.forEachIndexed { index, video -> item["install_video ${index + 1}"] = "https://youtu.be/${video.id}" }
        data.installation.files?.forEachIndexed { index, file -> item["install_file ${index + 1}"] = "https://realtruck.com/${file.filename}" }
        item["warranty_full"] = data.warranty?.content ?: ""
        item.putAll(data.specSheet.map { it.key to it.value })
        item["Features"] = data.features.content

        // The link is built from the product line slug, so products of one line share it; main's
        // LUX grouping relies on this.
        val prod = Product(data.name,  "", "", data.description?.main ?: "", "", "", data.mpn, "", false, item, "https://realtruck.com/p/${data.productLineSlug}")
        prod.carImages = data.gallery.map { "https://realtruck.com/production/${it.key}/r/1024x768/${it.filename}" }
        prod.specs["Категория"] = data.crumbs.joinToString("/") { it.title }
        prod.notes = data.orderBullets ?: listOf()
        // Added once per visit; main collapses the repeats by sku.
        rawProducts.add(prod)
    }

    private fun auto(type: String, map: Map<String, Option>) {
        val con = Util.connect("https://uwp.thiecommerce.com/uwp-v3/channels/YOUR_CHANNEL_ID/ordercontrols/$type")
                .method(Connection.Method.POST)

        // The body maps each selection key to its option's value(), for example {"year": "2019"}
        // on main's first call.
        val body = map.entries.associate { it.key to it.value.value() }

        con.requestBody(Util.toJson(body))
        Util.accept(con.anyContentType(), "application/json")
            .contentType("application/json")
        // Joins the type with each selection's slug, or its text when the slug is null, so every
        // distinct path through the tree has its own cache entry.
        val key = "${type}_${map.values.joinToString { it.slug ?: it.text }}"
        val filename = SQLiteCacheManager.generateUniqueFilename(key)
        Util.setCacheFilename(con, filename)

        // Six minutes in milliseconds, 360000.
        con.timeout(TimeUnit.MINUTES.toMillis(6).toInt())

        val pair = con.executeCached(true)
        val rawData = pair.second

        // A response mentioning "product" ends this branch; anything else is read as the next
        // option level.
        if (rawData.contains("\"product\"")) {
            product(rawData, map.mapValues { it.value.copy(text = it.value.text) })
        } else {
            val json: RealTruckOptionsResponse = Gson().fromJson(rawData, RealTruckComAutoInlinedFromJsonClosure().type)
            for (op in json.drill.options) {
                // Each option is added under the level's type key before recursing, so the body
                // grows by one key per level. The recursion ends only where the service answers
                // with a product.
                val withOption = map + Pair(json.drill.type, op)
                auto(type, withOption)
            }
        }
    }
}
