package auto.bajadesigns

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.CarUtil
import util.Util
import util.Util.containsAny
import util.Util.equalsAny
import util.Util.filterNotBlank
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.mapAsync
import util.Util.remove
import util.Util.substringAfter
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import kotlin.math.round
import kotlin.system.exitProcess

/**
 * Scrapes product pages into Product rows, drops unwanted ones, renames their spec keys, assigns a
 * series and writes a spreadsheet.
 */
object BajaDesigns {
	/**
	 * SKUs listed in "exists"; main drops any collected product whose sku is in this list.
	 */
	private val exists = Util.readLines("exists")

	private val links = Util.readLines("baja", emptyList())
	/**
	 * Each link handed to collectProducts is parsed by product below, which can return several
	 * Products, one per variant.
	 */
	private val collector = Collector(BajaDesigns::product)
	/**
	 * Spec keys renamed by renameSpecs are no longer the English names, so skipSpecs only drops
	 * English keys that stay untouched.
	 */
	private val writer = Writer().also {
		it.renameColumn("name", "original name")
			.renameColumn("sku", "Код артикула")
			.renameColumn("price", "Цена")
			.renameColumn("description", "Описание (en_US)")
			.skipColumns("category", "main image", "images", "price special", "parent", "available")
			.skipSpecs("Lighting Quantity", "Lighting Modes", "Lighting Type", "Bezel Material", "Mounting Hardware Material",
				"Lighting Technology", "Patent No.", "DOT Approved", "Secondary Amperage Rating (A)", "Secondary Brightness (Lumens)",
				"Secondary Light Quantity", "Secondary Lighting Technology", "Secondary Lighting Type", "Secondary Wattage (W)",
				"Backlight Amperage Rating (A)", "Backlight Wattage (W)", "Bracket Material", "License Plate Light", "Average Rated Life (hr.)",
				"Battery Cable", "Kit", "Universal or Specific")
	}

	/**
	 * Products are collected from the "baja-uniq" lines, filtered, and then each one is renamed
	 * and given a series before the single write.
	 */
	@JvmStatic fun main(args: Array<String>) {
		val products = mutableListOf<Product>()
		collector
			.collectProducts(Util.readLines("baja-uniq"))
			.filter { it.sku !in exists }
			.filter {
				// A product is kept if its name has none of these words (case-sensitive), or if it
				// mentions both Honda and Talon, or if its link has one of the listed fragments.
				// For example, a name with "Polaris" whose link contains "utv" is still kept.
				!(arrayOf("Mercedes", "BMW", "sPOD", "Polaris", "Textron", "Can-Am", "Subaru",
					"Kawasaki", "Yamaha", "Suzuki", "Husqvarna", "Motorcycle", "BantamX", "KTM").any(it.name::contains) ||
					Util.containsAll(it.name, arrayOf("Honda", "Talon"), true) ||
					it.link.containsAny(arrayOf("spod", "motorcycle", "utv", "adventure-bike", "crf250", "crf450")))
			}
			.let(products::addAll)

		products.forEach {
			// matchSeries reads only the name and the untouched "Description" spec, so running
			// renameSpecs first does not change the match.
			renameSpecs(it)
			matchSeries(it)
		}

		writer.writeXlsx("baja-raw", products)
	}

	/**
	 * Moves each present English spec to its Russian key, keeping the value. The filter guarantees
	 * the key exists, so remove returns a value. The pairs apply in listed order, so when both
	 * "Color" and "Housing Color" exist, the housing colour ends up under "Цвет".
	 */
	private fun renameSpecs(product: Product) {
		mapOf(
			"Color" to "Цвет",
			"IR Wavelength" to "Длина инфракрасной волны",
			"Light Quantity" to "Количество",
			"Lens Color" to "Цвет линз",
			"Lens Material" to "Материал линз",
			"Mounting Hardware Included" to "Крепеж в комплекте",
			"Light Pattern" to "Тип луча",
			"Brightness (Lumens)" to "Световой поток, Лм",
			"Wattage (W)" to "Мощность Вт.",
			"Housing Material" to "Материал корпуса",
			"Housing Color" to "Цвет",
			"Voltage" to "Напряжение питания макс.",
			"Wiring Harness Included" to "Проводка в комплекте",
			"Standards/Compliance (Water Resistance)" to "Стандарт защиты от воды",
			"Standards/Compliance (SAE)" to "Стандарт SAE",
			"Size" to "Размер фары",)
			.filterKeys(product.specs::containsKey)
			.forEach { from, to -> product.specs[to] = product.specs.remove(from)!! }
	}

	/**
	 * Matches series names against the name or Description spec, ignoring case. Sorting by
	 * descending length puts the longest hit first. For a name containing "S2 Pro", both "S2 Pro"
	 * (6 chars) and "S2" (2) match, and firstOrNull picks "S2 Pro".
	 */
	private fun matchSeries(product: Product) {
		// longest series names first
		val match = arrayOf(
			"XL80", "XL80 Pro", "XL80 Sport", "XL80 Racer Edition",
			"XL Pro", "XL Sport", "XL Racer Edition",
			"XL-R", "XL-R 80", "XL-R Pro", "XL-R Sport", "XL-R Racer Edition",
			"XL", "XL Pro", "XL Sport", "XL Racer Edition", "XL Linkable",
			"S1", "S1 SAE", "S1 Pro", "S1 Sport", "S1 Racer Edition",
			"S2", "S2 SAE", "S2 Pro", "S2 Sport", "S2 Racer Edition",
			"LP6", "LP6 Pro", "LP6 Sport", "LP6 Racer Edition",
			"LP4", "LP4 Pro", "LP4 Sport", "LP4 Racer Edition",
			"LP9", "LP9 Pro", "LP9 Sport", "LP9 Racer Edition",
			"S8", "S8 Pro", "S8 Sport", "S8 Racer Edition",
			"Squadron", "Squadron SAE", "Squadron Pro", "Squadron Sport", "Squadron Racer Edition",
			"Squadron-R", "Squadron-R SAE", "Squadron-R Pro", "Squadron-R Sport", "Squadron-R Racer Edition",
			"OnX6", "OnX6+",
			"RTL-S", "RTL-M", "RTL-M Mini", "RTL",
		).sortedByDescending { it.length }
			.filter { product.name.contains(it, true) || (product.specs["Description"] ?: "").contains(it, true) }
			.distinct()
		// Accessories with no series in their text get no series at all.
		if (match.isEmpty() && product.name.containsAny(arrayOf("Rock Light", "Dome Light", "Light Pod", "Wire Hider",
				"Wiring Harness", "Mount - Universal", "Fuse"))) {
			return
		}
		when {
			// For these SKUs, every matched name is passed to toCarString, not just the longest
			// one.
			product.sku in arrayOf("640165", "613609", "640115", "640117", "640167", "613600", "640122", "640119", "613606",
				"640163", "660304", "447550", "447551", "447588", "447006", "630803", "447507", "640088", "447585", "447567",
				"448057") -> CarUtil.setSeries(product, CarUtil.toCarString(match))
			// Plain and "UP"-suffixed SKUs share the same fixed pair of series.
			product.sku.equalsAny(arrayOf("447761UP", "447762UP", "447762", "447761")) ->
				CarUtil.setSeries(product, CarUtil.toCarString("Squadron SAE", "S2 Sport"))
			product.sku == "447564" -> CarUtil.setSeries(product, CarUtil.toCarString("S2 Sport", "Squadron"))
			product.sku == "448055" -> CarUtil.setSeries(product, CarUtil.toCarString("S1", "Squadron SAE"))
			product.sku == "447506" -> CarUtil.setSeries(product, CarUtil.toCarString("Squadron Sport", "S8"))
			product.sku == "448054" -> CarUtil.setSeries(product, CarUtil.toCarString("Squadron Sport", "S1"))
			product.sku == "447763" || product.sku == "447763UP" ->
				CarUtil.setSeries(product, CarUtil.toCarString("Squadron Pro", "S2 Sport"))
			product.sku == "640189" -> CarUtil.setSeries(product, CarUtil.toCarString("LP9 Sport", "LP4"))
			product.sku == "640172" -> CarUtil.setSeries(product, CarUtil.toCarString("LP9", "LP6 Pro"))
			product.sku.equalsAny(arrayOf("448174", "448178", "448174UP", "448178UP")) ->
				CarUtil.setSeries(product, CarUtil.toCarString("S2 Sport", "Squadron Sport"))
			product.sku.equalsAny(arrayOf("448175", "448179", "448175UP", "448179UP")) ->
				CarUtil.setSeries(product, CarUtil.toCarString("S2 Pro", "Squadron Pro"))
			"Squadron SAE/Sport" in product.name -> CarUtil.setSeries(product, CarUtil.toCarString("Squadron SAE", "Squadron Sport"))
			"Squadron SAE/Pro" in product.name -> CarUtil.setSeries(product, CarUtil.toCarString("Squadron SAE", "Squadron Pro"))
			else -> CarUtil.setSeries(product, match.firstOrNull() ?: "")
		}
	}

	/**
	 * Fetches listing pages 1 to 36 concurrently and prints each page's link count. It then
	 * flattens and de-duplicates the hrefs and writes them to "baja". main does not call it.
	 */
	fun collectLinks() {
		Util.writeFile((1..36).mapAsync {
			"https://www.bajadesigns.com/products/?page=$it".gget()
				.select("div.bc-product-ajax-results section > a").href().also { Util.print(it.size) }
		}.flatten().distinct(), "baja")
	}

	/**
	 * Reads the product JSON stored in a data attribute of the page and builds one Product per
	 * variant. Common specs, files and images are shared, and each variant gets its own copies.
	 */
	private fun product(link: String): Collection<Product> {
		val connection = Util.connect(link)
		// The cache name is the link with the products prefix, dashes and slashes removed, so
		// "…/products/a-b/" caches as "ab".
		Util.setCacheFilename(connection, link.remove("https://www.bajadesigns.com/products/").remove("-", "/"))
		val all = connection.getCached()
		val json = all.selectFirst("div[data-bpag-product-data]")!!.attr("data-bpag-product-data")
		// Gson turns untyped JSON numbers into Double, so the price is later written via toString,
		// for example "199.0".
		val data = Gson().fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)
		val commonImages = data["images"].let { it as Collection<Map<*, *>> }
		val products = mutableListOf<Product>()

		val commonSpecs: MutableMap<String, String> = mutableMapOf()

		// Video keys are numbered from 0. The id is the last path segment after trimming slashes,
		// so "/v/abc/" gives "abc".
		all.select("div[data-video-modal]").forEachIndexed { i, element ->
			commonSpecs["Адрес видео на YouTube или Vimeo $i"] = "http://youtu.be/${element.attr("data-video-modal").trim('/').substringAfterLast('/')}"
		}

		// Pairs of link text and absolute URL for links that open in a new tab and point to a
		// site-relative path.
		val files = all.select("div[data-anim] a[target=\"_blank\"][href^='/']")
			.map { it.text() to it.href("https://www.bajadesigns.com/") }
		val variants = data["variants"] as Collection<Map<*, *>>
		val oneVariant = variants.size == 1
		// A product without variants stops the whole run with exit code 2.
		if (variants.isEmpty()) {
			println("Empty $link")
			exitProcess(2)
		}

		for (variant in variants) {
			val variantImage = variant["image_url"] as String
			// Works on a copy so the shared list stays unchanged. The variant's own image is moved
			// to the front, or added as a map with only "url_zoom" if it isn't among the common
			// ones.
			val imagesRaw = commonImages.toMutableList()
			val i = imagesRaw.indexOfFirst { it["url_standard"] as String == variantImage }
			when (i) {
				-1 -> imagesRaw.add(0, mapOf("url_zoom" to variantImage))
				else -> imagesRaw.add(0, imagesRaw.removeAt(i))
			}
			val images = imagesRaw.map { it["url_zoom"] as String }
			val specs = commonSpecs.toMutableMap()
			val sku = variant["sku"] as String
			val name = data["name"] as String

			// With several variants and several files, only files whose text contains the SKU
			// without "UP" are attached. For example, "447761UP" matches "447761", and numbering
			// restarts at "File 0".
			if (oneVariant || files.size == 1) {
				files.forEachIndexed { i, (_, href) -> specs["File $i"] = href }
			} else {
				files.filter { sku.remove("UP") in it.first }
					.forEachIndexed { i, (_, href) -> specs["File $i"] = href }
			}

			(variant["option_values"] as Collection<Map<*, *>>).forEach { specs[it["option_display_name"] as String] = it["label"] as String }
			// Each table row for this SKU adds its first cell as the key and its second cell as
			// the value. These rows overwrite option values that have the same name.
			all.select("div[data-show-on-sku=\"$sku\"] tbody tr").forEach { specs[it.child(0).text()] = it.child(1).text() }
			// Text after the last '=' of each upsell link, joined with commas. It is the same for
			// every variant.
			specs["Recommended"] = all.select("div[data-js=\"upsell-card\"] > div > div > a").joinToString(",") { it.href().substringAfterLast('=') }

			val description = Util.parseHtml("<body>" + data["description"] + "</body>")
			// Links become spans without href or target, and every element loses its class.
			description.select("body *").forEach { if (it.tagName() == "a") it.removeAttr("href").removeAttr("target").tagName("span"); it.removeAttr("class") }

			// Notes are gathered in this order: Application, the text after "note" in the name,
			// description elements mentioning NOTE, then the listed specs as "key: value".
			val notes = mutableListOf<String>()
			if ("Application" in specs) {
				notes += "Application: ${specs.remove("Application")!!}"
			}
			if (name.contains("note", true)) {
				notes += name.substringAfter("note", true).trim(' ', ':')
			}
			description.select("body *").map { it.text() }.filter { it.contains("NOTE", true) }.forEach {
				notes += it.remove("note:", "note", ignoreCase = true).trim()
			}
			listOf(
				"Mount",
				"Harness",
				"License Plate Mount",
				"License Plate Type",
				"Mounting Hardware Description",
				"Overvoltage Protection",
				"Switch Included",
				"Switch Type",
				"Terminal Connector",
				"Terminal Type",
				"Wiring Type",
				"Street Legal",
			).asSequence().filter { it in specs }.map { it to specs.remove(it)!! }.forEach { (key, value) ->
				notes += "$key: $value"
			}
			// Blank notes are dropped, and the rest are stored under "Примечание", "Примечание1",
			// "Примечание2" and so on.
			notes.filterNotBlank().forEachIndexed { i, value ->
				specs["Примечание${if (i == 0) "" else "$i"}"] = value
			}
			if (Util.exists(all, "div.prop65-warning")) {
				specs["California Residents:"] = "Prop65 warning"
			}
			if (name.contains("Flush Mount", true)) {
				specs["Тип монтажа"] = "Скрытый монтаж"
			}

			if ("Size" in specs) {
				// For example, "20 Inch" becomes `20"`.
				specs["Size"] = specs["Size"]!!.replace(" Inch", "\"")
			}
			if ("Standards/Compliance (SAE)" in specs) {
				specs["Standards/Compliance (SAE)"] = specs["Standards/Compliance (SAE)"]!!.remove("SAE Standard ")
			}
			// "Standards/Compliance (Durability)" with value X becomes "Durability: X". The
			// entries are joined with ", ".
			val other = arrayOf(
				"Standards/Compliance (Durability)",
				"Standards/Compliance (Impact Resistance)",
			).filter { it in specs }.map { "${it.substringAfter('(').substringBefore(')')}: ${specs.remove(it)!!}" }
				.filterNotBlank()
			if (other.isNotEmpty()) {
				specs["Стандарты защиты"] = other.joinToString(", ")
			}
			// The check is case-sensitive, so "rear" does not match.
			if ("Rear" in name) {
				specs["Сторона установки"] = "Зад"
			}

			// toFloat throws on non-numeric text. With length 20.5, height 3.2 and depth 2.0, the
			// size is `20.5" L x 3.2" H x 2.0" D`. A blank Size becomes `21.0 x 3.0"`, because
			// round on a Float keeps the decimal.
			if ("Length (in.)" in specs && "Height (in.)" in specs) {
				val height = specs["Height (in.)"]!!.toFloat()
				val length = specs["Length (in.)"]!!.toFloat()
				if ("Depth (in.)" in specs) {
					val depth = specs["Depth (in.)"]!!.toFloat()
					specs["Точный размер"] = "$length\" L x $height\" H x $depth\" D"
					val size = specs["Size"] ?: ""
					if (size.isBlank()) specs["Size"] = "${round(length)} x ${round(height)}\""
				} else specs["Точный размер"] = "$length\" L x $height\" H"
			}

			// The link gets "?sku=" appended, so each variant has its own link.
			val item = Product(name, "", "", description.body().html(), variant["price"].toString(), "", sku, "", false, specs, "$link?sku=$sku")
			CarUtil.setCarImages(item, images)
			products.add(item)
		}
		return products
	}
}
