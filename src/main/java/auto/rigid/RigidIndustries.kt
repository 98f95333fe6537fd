/*
 * Scrapes lighting product pages, normalises their specs, series and selector tags, and writes one
 * spreadsheet per category. links pages through category listings to build rigid.json. loadItems
 * reads that file, fetches every product through a ten-thread Collector that calls product, merges
 * extra columns from add-rigid.xlsx and regroups the items by category. main then rewrites each
 * product's fields in a fixed order, where later rules overwrite earlier ones, and hands the lists
 * to Writer. assignAutoToSku walks the vehicle-finder dropdowns and returns a SKU-to-vehicles map
 * with the same shape as auto_sku.json.
 */
package auto.rigid

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

import org.jsoup.Connection

import util.CarUtil
import util.CarUtil.exactSelector
import util.CarUtil.series
import util.CarUtil.setCarImages
import util.CarUtil.setProductType
import util.Util
import util.Util.containsAny
import util.Util.contentFirst
import util.Util.exists
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.joinToString
import util.Util.parseHtml
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object RigidIndustries {

	@JvmStatic
	fun main(args: Array<String>) {
		// The map is mutable so that the "Pod" entry can be replaced near the end of main.
		val items = loadItems().toMutableMap()
		// Maps each SKU to a list of vehicle strings, which feed the Sub model and vehicle fitment
		// further down.
		val autos = Gson().fromJson<Map<String, List<String>>>(Util.readString("auto_sku.json"), object : TypeToken<Map<String, List<String>>>() {}.type)
		// For duplicate SKUs, associate keeps the last row. SKUs that are not in the sheet get an
		// empty "ID товара" further down.
		val toUpdate = Util.readExcelRows("rigid_exists.xlsx").associate { Util.castTo<String>(it["Код артикула"]) to Util.castTo<String>(it["ID товара"]) }
		// Rows are keyed by their "sku" cell, and the !! throws if a row has none. Membership in
		// this map also makes a product count as backlit for the pod tags.
		val backlit = Util.readExcelRows("backlit.xlsx").associateBy { it["sku"]!! }
		for (product in items.values.flatten()) {
			// The mapping runs first, so every later rule reads the renamed spec keys.
			applyMapping(product)
			product.setProductType("LED")
			listOf("Depth", "Height", "Width").forEach { key ->
				val value = product.specs[key]
				// A value such as "2,5" becomes "2.5 дюйм". Blank or missing dimensions are left
				// untouched.
				if (!value.isNullOrBlank()) product.specs[key] = value.replace(',', '.') + " дюйм"
			}
			product.specs["ID товара"] = toUpdate[product.sku] ?: ""
			if (backlit.containsKey(product.sku)) {
				// Only the two backlight colour columns are copied from the backlit row.
				product.specs.putAll(backlit[product.sku]!!.filterKeys { arrayOf("Цвет подсветки", "Backlit Color").contains(it) })
			}
			product.series = product.series.remove("Light cover", true).trim()
			// Every listed name is tested, and the last match wins. A name containing "Adapt XE"
			// also contains "Adapt", so the series ends up as "Adapt".
			if (product.series.isBlank()) listOf("RDS SR-Series", "SR-Series", "360-Series", "Revolve", "Q-Series", "E-Series", "Adapt XE", "Adapt XP", "Adapt", "D-XL Series", "SR-M Series", "D-Series", "D-SS Series", "E/RDS", "SR-Q Series").forEach {
				if (product.name.contains(it, true)) product.series = it
			}
			// Splits on '-', capitalises the first letter of each part and upper-cases parts equal
			// to "rds" or "sr". For example, "360-series" becomes "360-Series", and "sr-series"
			// becomes "SR-Series".
			product.series = product.series.lowercase().split('-').joinToString("-") { if (it == "rds" || it == "sr") it.uppercase() else it.capitalize() }
			// Words are rejoined with '/', so "Spot Flood" becomes "Spot/Flood". Any word
			// containing Rear also marks the product as rear-mounted and loses that text. A
			// missing value yields "".
			product.specs["Тип луча"] = (product.specs["Тип луча"] ?: "").split(' ').joinToString('/') {
				if (it.contains("Rear", true)) product.specs["Сторона установки"] = "Зад"
				it.remove("Rear", true).lowercase().capitalize()
			}
			if (product.sku == "110312EM") product.series = "E-Series"
			if (!product.specs["California Residents:"].isNullOrBlank()) product.specs["California Residents:"] = "Prop65 Warning"
			product.specs["Мощность Вт."]?.let {
				// Keeps the largest integer found before a dash across the slash-separated parts,
				// so "20/40" becomes "40". Values without a slash stay as they are, and a part
				// that does not parse as Int throws NumberFormatException.
				if (it.contains("/")) product.specs["Мощность Вт."] = it.split("/").maxOf { it.substringBefore('-').toInt() }.toString().substringBefore('.')
			}
			product.specs["Световой поток, Лм"]?.let {
				// Same rule with trimming, so "1000 / 2000-2500" gives 1000 and 2000, and the
				// result is "2000".
				if (it.contains("/")) product.specs["Световой поток, Лм"] = it.split("/").maxOf { it.substringBefore('-').trim().toInt() }.toString()
			}
			if (product.name.containsAny(listOf("pair", "set of 2"), true)) product.specs["Количество"] = "2PC Set"
			// Exactly one mounting type is always set, depending only on "flush" in the name.
			if (product.name.contains("flush", true)) product.specs["Тип монтажа"] = "Скрытый монтаж" else product.specs["Тип монтажа"] = "Поверхностное крепление"
			// The longer token is tested first because "RGBW" and "RGB" are substrings of "RGBWW".
			if (product.name.contains("RGBWW", true)) product.specs["Подсветка"] = "RGBWW" else if (product.name.contains("RGBW", true)) product.specs["Подсветка"] = "RGBW" else if (product.name.contains("RGB", true)) product.specs["Подсветка"] = "RGB"
			if (product.name.containsAny(listOf("Chase", "Rear"), true)) product.specs["Сторона установки"] = "Зад"
			// Repairs strings left by the lowercase/capitalize pass. For example, "Rds sr-Series"
			// style text becomes "SR-Series" through the "Lighting kit, rds  sr-Series"
			// replacement.
			product.series = product.series.replace("Lighting kit,  sr-Series", "SR-Series", true).replace("Lighting kit, rds  sr-Series", "SR-Series", true).replace("Lighting kit, sr-Series", "SR-Series", true).replace("Adapt xp", "Adapt XP", true).replace("Lighting kit360-Series", "360-Series", true).replace("ignite", "Ignite", true)
			// RAPTOR is noted as the Sub model and stripped before the vehicle strings go to
			// transformCars.
			autos[product.sku]?.let {
				if (it.any { it.contains("RAPTOR", true) }) product.specs["Sub model"] = "Raptor"
				CarUtil.setAuto(product, CarUtil.transformCars(it.map { it.remove("RAPTOR", true).trim() }).toSet())
			}
			// Tags
			if (product.category == "Bar" || product.category == "Backlit" && product.name.contains(" Bar ", true)) {
				// This branch is reached for category Bar, or for Backlit products whose name has
				// " Bar ", because && binds tighter than ||. The default tag is then refined by
				// the first keyword found, checked in the order Chase, RGB, Roof, Kit, Pair.
				product.exactSelector = "Bar"
				if (product.name.contains("Chase", true)) product.exactSelector = "Bar, Rear"
				else if (product.name.contains("RGB", true)) product.exactSelector = "Bar, RGB"
				else if (product.name.contains("Roof", true)) product.exactSelector = "Bar, Kit, Roof"
				else if (product.name.contains("Kit", true)) product.exactSelector = "Bar, Kit"
				else if (product.name.contains("Pair", true)) product.exactSelector = "Bar, Pair"
			}
			if (product.category == "Rock Light") product.exactSelector = "LED Rock Light"
			if (product.category == "Cover") {
				product.exactSelector = if (product.name.contains("Bar", true)) "Rock Guard, Light Bar" else "Single Rock Guard"
				// Takes the last word before "Inch" as the size, so a name like "20 Inch Light
				// Cover" gives 20".
				if (product.name.contains("Inch", true)) product.specs["Размер фары"] = product.name.substring(0, product.name.indexOf("Inch", ignoreCase = true)).trim().substringAfterLast(' ') + "\""
				// Every colour is checked, so the last one listed that occurs in the name wins.
				listOf("amber", "red", "yellow", "black", "clear").forEach { color ->
					if (product.name.contains(color, true)) product.specs["Цвет"] = color.capitalize()
				}
			}
			// This SKU list is forced to Light Pod, but the pod rule below still overwrites it for
			// Pod and Backlit/Pod products.
			if (listOf("480033", "480103", "480093", "480053", "480333", "480083", "480113", "480023", "480143", "480043", "480213", "480153", "480343").contains(product.sku)) product.exactSelector = "Light Pod"
			if (product.category == "Wiring") {
				product.exactSelector = "Wiring Harness"
				// Wiring products keep no series, which later gives them the default video for an
				// empty series.
				product.series = ""
			}
			// The replacements are chained, so each one sees the output of the one before. This is
			// why the order of the calls changes the final series text.
			product.series = product.series.replace("Dxl", "DXL", true).replace("D-ss", "DSS", true).replace("Dss", "DSS", true).replace("Srq", "SRQ", true).replace("Srm", "SRM", true).replace("Adapt xexp", "Adapt XP", true).replace("Lighting kits,d-Ss", "DSS", true).remove("Lighting kit,", true).remove("Light kits", true).remove("s,", true).trim()
			val isKit = product.name.containsAny(listOf("Pair", "Kit", "2 Light"), true)
			val isFlush = product.name.contains("Flush", true)
			val isBacklit = backlit.containsKey(product.sku)
			val isLaser = product.name.contains("laser", true)
			if (product.category == "Fog") {
				product.exactSelector = "Fog, Kit"
				if (product.sku == "46740") product.exactSelector = "Fog, Replacement Kit"
			}
			// The first matching branch wins. A-Pillar and Roof beat every flag, and backlit
			// combinations come before plain ones. For example, a backlit "Flush Pair" gives
			// "Light Pod, Pair, Flush, RGB".
			if (product.category == "Pod" || product.category == "Backlit/Pod") product.exactSelector = (if (product.name.contains("A-Pillar", true)) "Light Kit, A-Pillar"
			else if (product.name.contains("Roof", true)) "Light Kit, Roof"
			else if (isBacklit && isKit && isFlush) "Light Pod, Pair, Flush, RGB"
			else if (isBacklit && isKit && isLaser) "Light Pod, Laser, Pair, RGB"
			else if (isBacklit && isKit) "Light Pod, Pair, RGB"
			else if (isBacklit && isFlush) "Light Pod, RGB, Flush"
			else if (isBacklit && isLaser) "Light Pod, Laser, RGB"
			else if (isBacklit) "Light Pod, RGB"
			else if (isFlush && isKit) "Light Pod, Pair, Flush"
			else if (isFlush) "Light Pod, Flush"
			else if (isKit) "Light Pod, Pair"
			else if (isLaser) "Light Pod, Laser"
			else "Light Pod")
			// Commas are removed from the beam type joined earlier, and a missing value becomes
			// "".
			product.specs["Тип луча"] = product.specs["Тип луча"]?.remove(',')?.trim() ?: ""
			if (product.sku == "46726" || product.sku == "46724") product.specs["Размер фары"] = "40\""
			// These fixed SKUs override whatever series the rules above derived.
			when (product.sku) {
				"36211" -> product.series = "360-Series"
				"36212" -> product.series = "360-Series"
				"37116" -> product.series = "360-Series"
				"37117" -> product.series = "360-Series"
				"37118" -> product.series = "360-Series"
				"37119" -> product.series = "360-Series"
				"37121" -> product.series = "360-Series"
				"37201" -> product.series = "SR-Series"
				"37202" -> product.series = "SR-Series"
				"46708" -> product.series = "360-Series"
				"46731" -> product.series = "SRM"
				"46734" -> product.series = "D-Series"
				"46737" -> product.series = "DSS"
				"46738" -> product.series = "D-Series"
				"46740" -> product.series = "D-Series"
				"46806" -> product.series = "360-Series"
				"46807" -> product.series = "360-Series"
				"46808" -> product.series = "DSS"
				"202053" -> product.series = "Radiance"
				"322053" -> product.series = "Radiance"
				"490613" -> product.series = "Revolve"
				"491613" -> product.series = "Revolve"
				"682053" -> product.series = "Radiance"
				"682153" -> product.series = "Radiance"
			}
			if (product.category == "Backlit" && arrayOf("202053", "322053", "490613", "682053", "491613", "682153").contains(product.sku)) product.exactSelector = "Light Pod, Pair, RGB"
			// Replaces the spec map with a new mutable map whose values all have "cannot measure"
			// removed.
			product.specs = product.specs.mapValues { it.value.remove("cannot measure") }.toMutableMap()
			// The series is final at this point, so the video chosen in product is overwritten for
			// Revolve and for an empty series.
			if (product.series == "Revolve") product.specs["Адрес видео на YouTube или Vimeo"] = "https://youtu.be/EmLrR2zd4Hc"
			if (product.series == "") product.specs["Адрес видео на YouTube или Vimeo"] = "https://youtu.be/Iyx62wRq7bo"
			if (product.sku == "53123") product.exactSelector = "Spare Tire, w/ Light, Mount"
		}
		val writer = Writer.forCars()
		writer.directory = File("rigid")
		// The rock lights are appended to Pod while the "Rock Light" entry stays, so they are
		// written to both files. The !! throws if either category is absent.
		items["Pod"] = items["Pod"]!! + items["Rock Light"]!!
		// Each category goes to its own "<category>-Rigid" workbook, leaving out names that
		// mention Moto or Enduro.
		items.forEach { (category, items) ->
			writer.writeXlsx("$category-Rigid", items.filter { !it.name.containsAny(listOf("Moto", "Enduro"), true) })
		}
	}

	/**
	 * Fetches the products of each category listed in rigid.json, adds the sheet columns and
	 * regroups the items, removing duplicate product URLs.
	 */
	private fun loadItems(): Map<String, List<Product>> {
		val links = Gson().fromJson<Map<String, List<String>>>(Util.readString("rigid.json"), RigidIndustriesLoadItemsInlinedFromJsonClosure().type)
		// Each work item is a (link, category) pair, and product returns a one-element collection
		// for it.
		val collector = Collector<Pair<String, String>> { product(it.first, it.second) }
		collector.retryAmount(1)
		// Rows are keyed by "Part Number". Duplicate part numbers keep the last row.
		val add = Util.readExcelRows("add-rigid.xlsx").associateBy { it["Part Number"] }
		collector.threads(10)
		var allItems = mutableMapOf<String, MutableList<Product>>()
		for ((category, list) in links) {
			// The categories are processed one after another, and the collector's ten threads work
			// within each category.
			val items = collector.collectProductsAsync(list.map { it to category })
			items.forEach {
				(listOf("Package Height (in.)", "Package Width (in.)", "Package Depth (in.)", "Package Weight (lbs)", "Product Family", "UPC (GTIN) Code", "Product Description - 240 Character ", "Prop 65 Warning Required? ")).forEach { key -> it.specs[key] = add[it.sku]?.get(key) ?: "" }
				it.specs["category"] = category
			}
			allItems[category] = items.toMutableList()
		}
		// Backlit products are spread over the pod and bar categories
		allItems.remove("Backlit")!!.forEach {
			// Names containing " pod" or "360", or the listed SKUs, go to Pod with category
			// "Backlit/Pod", and all the others go to Bar. Backlit, Pod and Bar must all exist, or
			// the !! throws.
			if (it.name.containsAny(listOf(" pod", "360"), true) || arrayOf("682053", "682153", "36210").contains(it.sku)) {
				allItems["Pod"]!!.add(it)
				it.category = "Backlit/Pod"
			} else allItems["Bar"]!!.add(it)
		}
		for (product in allItems["Bar"]!!) {
			if (product.name.contains("Fog", true)) allItems[""]
		}
		// The spec "category" follows the list key, so a Backlit/Pod product is grouped as "Pod"
		// even though its category field says otherwise.
		allItems.forEach { (category, items) -> items.forEach { it.specs["category"] = category } }
		// distinctBy keeps the first product seen for each URL, so a page listed under several
		// categories stays in the earliest one.
		allItems = allItems.values.flatten().distinctBy { it.link }.groupBy { it.specs["category"]!! }.toMutableMap().map { it.key to it.value.toMutableList() }.toMutableMap()
		return allItems
	}

	/**
	 * Moves each value from its old key to its new key. An existing value under the new key is
	 * overwritten, and mapping order matters when keys chain.
	 */
	private fun applyMapping(product: Product) {
		Static.mapping.forEach { (k, v) -> if (product.specs.containsKey(k)) product.specs[v] = product.specs.remove(k)!! }
	}

	private fun product(link: String, category: String): Collection<Product> {
		// Builds one product from a page, with specs taken from the table, file links, the cleaned
		// description, images and a video.
		val all = link.getCached()
		val specs = mutableMapOf<String, String>()
		all.selectFirst("div[id=\"product.info.specifications\"] table")?.let {
			val header = it.selectFirst(":root thead")!!
			// Header cells are paired with their column index so that values can be read by
			// position from the first body row. The !! throws when there is no thead or row.
			val keys = header.select(":root th").mapIndexed { index, element -> element.text() to index }
			val specsValues = it.selectFirst(":root tbody tr")!!
			val rows = it.select(":root tbody tr")
			// Only the first row is used, and pages with zero or several rows are only printed for
			// checking.
			if (rows.isEmpty() || rows.size > 1) println("Check $link")
			keys.forEach { (key, index) -> specs[key] = specsValues.child(index).text() }
		}
		// File links are numbered from zero: "Файл 0", "Файл 1", and so on.
		var i = 0
		all.select("div.am-fileline a").forEach {
			specs["Файл ${i++}"] = it.href()
		}
		var description = all.htmlFirst("div[itemprop=\"description\"]", "")
		val features = all.htmlFirst("div.featured", "")
		if (features.isNotBlank()) description += "<p><b>Features</b></p>$features"
		val comesWith = all.htmlFirst("div.light-come-with", "")
		if (comesWith.isNotBlank()) description += "<p><b>Product Comes With</b></p>$comesWith"
		// Every attribute is removed from every element, and the "LEARN MORE" links are removed
		// before the HTML is serialised back.
		val document = "<body>$description</body>".parseHtml().also { doc ->
			doc.select("*").forEach {
				it.attributes().removeAll { true }
			}
			doc.select("a").toList().filter { it.text() == "LEARN MORE" }.forEach { it.remove() }
		}
		description = document.body().html().remove("&lt;")
		// The title text, price meta content and trimmed SKU heading are passed positionally,
		// together with the category, description, specs and link.
		val product = Product(
			all.textFirst("div.page-title-wrapper"),
			category,
			"",
			description,
			all.contentFirst("meta[property=\"product:price:amount\"]"),
			"",
			all.textFirst("h2[itemprop=\"sku\"]").trim(),
			"",
			false,
			specs,
			link
		)
		val images = mutableListOf<String>()
		var video: String? = null
		// The gallery data is kept in the Magento init script of the gallery placeholder
		val script = all.select("script[type=\"text/x-magento-init\"]").first { it.html().contains("data-gallery-role=gallery-placeholder") }
		val json = Gson().fromJson<Map<*, *>>(script.html(), RigidIndustriesProductInlinedFromJsonClosure().type)
		// The code descends through the first value twice and then reads "data". Entries with a
		// videoUrl are videos, of which only the first is kept, and all other entries add their
		// "full" image.
		Util.castTo<List<Map<String, Any?>>>(Util.castTo<Map<String, Any?>>(Util.castTo<Map<String, Any?>>(json.values.first()).values.first())["data"]).forEach {
			if (it["videoUrl"] == null) images += Util.castTo<String>(it["full"])
			else if (video == null) video = Util.castTo<String>(it["videoUrl"])
		}
		product.setCarImages(images)
		// Without a gallery video, a fixed default video is used.
		if (video != null) product.specs["Адрес видео на YouTube или Vimeo"] = video!!
		else product.specs["Адрес видео на YouTube или Vimeo"] = "https://youtu.be/XVI5BbD3eNU"
		if (product.series == "Revolve") product.specs["Адрес видео на YouTube или Vimeo"] = "https://youtu.be/EmLrR2zd4Hc"
		return listOf(product)
	}

	/**
	 * Requests pages ?p=1 to ?p=100 of each listing and stops at the first page without product
	 * links. It keeps the first category seen for each URL and writes the category-to-links map to
	 * rigid.json, the file loadItems reads.
	 */
	private fun links() {
		Util.writeFile(Util.toJson(listOf(
			"Backlit" to "https://www.rigidindustries.com/lights/product/backlit.html",
			"Fog" to "https://www.rigidindustries.com/lights/product/fog-lights.html",
			"Rock Light" to "https://www.rigidindustries.com/lights/product/rock-lights.html",
			"Bar" to "https://www.rigidindustries.com/lights/product/bars.html",
			"Pod" to "https://www.rigidindustries.com/lights/product/pods.html",
			"Rear" to "https://www.rigidindustries.com/lights/product/rear-facing.html",
			"Wiring" to "https://www.rigidindustries.com/shop-products/product/wiring.html",
			"Hardware Kits" to "https://www.rigidindustries.com/shop-products/product/hardware.html",
			"Cover" to "https://www.rigidindustries.com/shop-products/product/light-covers.html",
			"Kits" to "https://www.rigidindustries.com/catalog/category/view/s/vehicle-kits-and-mounts/id/3262/"
		).flatMap { (category, link) ->
			println(link)
			mutableListOf<String>().also { links ->
				for (i in 1..100) {
					println(i)
					val doc = "$link?p=$i".print().getCached()
					if (!doc.exists("a.product-item-link[href]")) break
					links += doc.select("a.product-item-link[href]").href()
				}
			}.map { it to category }
		}.print().distinctBy { it.first }.groupBy { it.second }.mapValues { (_, links) -> links.map { (link, _) -> link } }), "rigid.json")
	}

	private fun assignAutoToSku(): Map<String, List<String>> {
		val skuToAutos = mutableMapOf<String, MutableList<String>>()
		// take(1) limits the walk to the first entry of years.json.
		for ((yearCode, year) in Gson().fromJson<Map<String, String>>(Util.readString("years.json"), RigidIndustriesAssignAutoToSkuInlinedFromJsonClosure().type).entries.take(1)) {
			// Dropdown 25, with the year code, lists manufacturers. The option fragment is wrapped
			// in a body before parsing.
			val manufacturers = Util.xhr(Util.connect("https://www.rigidindustries.com/amfinder/index/options/").method(Connection.Method.POST)).ignoreContentType(true)
				.data("dropdown_id", "25")
				.data("parent_id", yearCode)
				.data("use_saved_values", "0")
				.data("parent_dropdown_id", "22")
				.execute().body().let { "<body>$it</body>".parseHtml() }.select("option").associate { it.attr("value").trim() to it.text().trim() }
			for ((manufacturerCode, manufacturer) in manufacturers) {
				// The placeholder option is skipped.
				if (manufacturer.contains("Please Select")) continue
				"$year $manufacturer".print()
				// Dropdown 28, with the manufacturer code, lists models, and options valued "0"
				// are dropped.
				val models = Util.xhr(Util.connect("https://www.rigidindustries.com/amfinder/index/options/").method(Connection.Method.POST)).ignoreContentType(true)
					.data("dropdown_id", "28")
					.data("parent_id", manufacturerCode)
					.data("use_saved_values", "0")
					.data("parent_dropdown_id", "25")
					.execute().body().let { "<body>$it</body>".parseHtml() }.select("option").toList().filter { it.attr("value") != "0" }.associate { it.attr("value").trim() to it.text().trim() }
				for ((modelCode, model) in models) {
					if (model.contains("Please Select")) continue
					"$year $manufacturer $model".print()
					// Vehicles are recorded as "year||manufacturer||model".
					val auto = "$year||$manufacturer||$model"
					// The finder slug joins the year, the URL parts and the model code, for
					// example "Land Rover" as "land-rover".
					val elements = "https://www.rigidindustries.com/shop-vehicles.html?find=$year-${manufacturer.toUrlPart()}-${model.toUrlPart()}-$modelCode".gget().select("a.product-item-link[href]")
					val links = elements.href()
					val documents = links.map { it.getCached() }
					documents.forEach { document ->
						val sku = document.textFirst("h2[itemprop=\"sku\"]")
						// A SKU found for several vehicles collects every one of them in order.
						skuToAutos.computeIfAbsent(sku) { mutableListOf() }.add(auto)
					}
				}
			}
		}
		return skuToAutos
	}

	/**
	 * Trims, lower-cases and turns spaces into dashes.
	 */
	private fun String.toUrlPart() = trim().lowercase().replace(' ', '-')

	object Static {

		// Loaded once, when Static is first touched, which is the first applyMapping call.
		val mapping = Gson().fromJson<Map<String, String>>(Util.readString("mapping.json"), object : TypeToken<Map<String, String>>() {}.type)

	}

}
