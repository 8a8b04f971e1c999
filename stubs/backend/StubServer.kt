// Stands in for the app's remote API (UrlConfig.BASE_URL), which can't be had here: a small HTTP server on
// the JDK's com.sun.net.httpserver that serves every path UrlConfig names, with the methods, parameters and
// headers the presenters send, and answers HTTP 200 with the envelope AnalysisCallback reads:
// {"code":"0","msg":<payload>} on success, {"code":"<other>","msg":"<message>"} on failure.
// State (members, codes, tokens, orders, payout accounts, withdrawals, uploads) lives in memory only;
// the seed data is in seed() at the bottom. Verification codes are printed to stdout.
package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.random.Random

/** A failure answered as {"code":code,"msg":message}. */
class ApiError(val code: String, message: String) : Exception(message)

class StubServer {
    class Nation(val name: String, val number: String, val regexp: String)
    class Shop(val id: Int, val title: String)
    class Brand(val id: Int, val title: String)
    /** A brand's rebate (percent) at a shop for each cashback mode: sg = mode 0, mg = mode 1; "-" = none. */
    class Rate(val shopId: Int, val brandId: Int, val sg: String, val mg: String, val hint: String? = null) {
        fun of(mode: String) = if (mode == "1") mg else sg
    }
    class Currency(val id: Int, val code: String, val symbol: String, val text: String, val toCny: BigDecimal)
    class Member(val id: Int, var nation: String, var mobile: String, var password: String?, var username: String,
                 val inviteCode: String, var inviterId: Int?, var cashbackMode: List<Int>, var balance: BigDecimal,
                 val registeredAt: LocalDateTime) {
        var avatar: String? = null
        var unionId: String? = null
        var loginAt: LocalDateTime? = null
    }
    class Order(val id: Int, val memberId: Int, val mode: Int, var status: Int, val picture: String, val shopId: Int,
                val brandId: Int, val total: BigDecimal, val currency: String, val discount: Int, val at: LocalDateTime) {
        var updatedAt: LocalDateTime = at
    }
    class Pay(val id: Int, val memberId: Int, val type: String, var name: String, var no: String, var bankOpening: String?,
              var isDefault: Boolean)
    class Withdrawal(val id: Int, val memberId: Int, val amount: BigDecimal, val payId: Int, val payType: String,
                     val payMode: String, val type: String, var status: String, val at: LocalDateTime)
    class Bounty(val id: Int, val receiverId: Int, val fromId: Int, val level: Int, val ratio: Int, val orderId: Int,
                 val rawTotal: BigDecimal, val rawCurrency: String, val at: LocalDateTime)
    class Message(val id: Int, val title: String, val subtitle: String, val image: String, val content: List<Pair<String, String>>,
                  val at: LocalDateTime)
    class Image(val type: String, val bytes: ByteArray)

    /** One request: query and form/multipart parameters, files, the token header and the path's groups. */
    inner class Req(val query: Map<String, String>, val form: Map<String, String>, val files: Map<String, Image>,
                    val token: String?, val match: MatchResult) {
        fun p(name: String): String? = form[name] ?: query[name]
        fun need(name: String): String = p(name)?.takeIf { it.isNotEmpty() } ?: throw ApiError("1001", "缺少参数 $name")
        fun int(name: String, def: Int) = p(name)?.toIntOrNull() ?: def
        fun g(i: Int) = match.groupValues[i]
        /** The member the token header names. */
        val me: Member by lazy {
            val id = token?.let { tokens[it] } ?: throw ApiError("1002", "登录已失效，请重新登录")
            members.first { it.id == id }
        }
    }

    class Route(val method: String, path: String, val handle: (StubServer.Req) -> Any?) {
        val regex = Regex(path)
    }

    private var server: HttpServer? = null
    /** "http://127.0.0.1:<port>/", the value for the app's baseUrl property. */
    var url = ""
        private set

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val nations = ArrayList<Nation>()
    private val shops = ArrayList<Shop>()
    private val brands = ArrayList<Brand>()
    private val rates = ArrayList<Rate>()
    private val currencies = ArrayList<Currency>()
    private val members = ArrayList<Member>()
    private val orders = ArrayList<Order>()
    private val pays = ArrayList<Pay>()
    private val withdrawals = ArrayList<Withdrawal>()
    private val bounties = ArrayList<Bounty>()
    private val messages = ArrayList<Message>()
    private val bookings = ArrayList<Map<String, Any?>>()
    private val commissionRatio = linkedMapOf<String, String>()
    private val images = HashMap<String, Image>()
    private val codes = HashMap<String, String>()        // "nation-mobile" -> pending code
    private val verified = HashSet<String>()              // "nation-mobile" whose code was checked
    private val tokens = HashMap<String, Int>()           // token -> member id
    private val pendingWx = HashMap<String, Array<String>>() // "nation-mobile" -> union id, name, avatar
    private var nextId = 100

    /** Binds 127.0.0.1 (a free port when 0) and starts serving; returns this. */
    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}/"
        seed()
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The code last sent to a number and not yet used (tests read it instead of stdout). */
    fun codeFor(nation: String, mobile: String): String? = codes["$nation-$mobile"]

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/")
            val body = ex.requestBody.readBytes()
            if (ex.requestMethod == "GET" && path.startsWith("img/")) {
                val img = images[path.removePrefix("img/")]
                if (img == null) return reply(ex, 404, "text/plain", "no such image".toByteArray())
                return reply(ex, 200, img.type, img.bytes)
            }
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.regex.matches(path) }
                ?: return reply(ex, 404, "application/json; charset=utf-8",
                    gson.toJson(mapOf("code" to "404", "msg" to "no such endpoint: ${ex.requestMethod} $path")).toByteArray())
            val form = HashMap<String, String>()
            val files = HashMap<String, Image>()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            if (type.startsWith("multipart/")) parseMultipart(body, type.substringAfter("boundary=").trim('"'), form, files)
            else form.putAll(parseQuery(String(body, Charsets.UTF_8)))
            val req = Req(parseQuery(ex.requestURI.rawQuery ?: ""), form, files, ex.requestHeaders.getFirst("token"),
                route.regex.matchEntire(path)!!)
            val envelope = try {
                mapOf("code" to "0", "msg" to route.handle(req))
            } catch (e: ApiError) {
                mapOf("code" to e.code, "msg" to e.message)
            } catch (e: Exception) {
                e.printStackTrace()
                mapOf("code" to "500", "msg" to "服务器错误：${e.message}")
            }
            reply(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            ex.close()
        }
    }

    private fun reply(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun parseMultipart(body: ByteArray, boundary: String, form: MutableMap<String, String>, files: MutableMap<String, Image>) {
        val text = String(body, Charsets.ISO_8859_1)  // one char per byte, so parts can be cut by index
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (head.contains("filename=")) {
                val ctype = Regex("(?i)content-type: *([^\r\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
                files[name] = Image(ctype, content)
            } else form[name] = String(content, Charsets.UTF_8)
        }
    }

    // ---- helpers ----
    private fun now() = LocalDateTime.now()
    private fun LocalDateTime.text(p: String = "yyyy-MM-dd HH:mm") = format(DateTimeFormatter.ofPattern(p))
    private fun LocalDateTime.epoch() = atZone(ZoneId.systemDefault()).toEpochSecond().toInt()
    private fun BigDecimal.s() = setScale(2, RoundingMode.HALF_UP).toPlainString()
    private fun money(s: String?) = s?.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 } ?: throw ApiError("1001", "请输入正确的金额")
    private fun <T> List<T>.page(r: Req, size: Int = 10): List<T> {
        val n = r.int("pageSize", size).coerceAtLeast(1)
        return drop((r.int("page", 1).coerceAtLeast(1) - 1) * n).take(n)
    }
    private fun img(key: String) = url + "img/" + key
    private fun store(image: Image): String {
        val key = "up-${nextId++}." + (image.type.substringAfter('/').takeIf { it.length in 1..4 } ?: "bin")
        images[key] = image
        return img(key)
    }
    private fun star(mobile: String) = if (mobile.length > 7) mobile.take(3) + "****" + mobile.takeLast(4) else mobile
    private fun key(nation: String, mobile: String) = "$nation-$mobile"
    private fun member(nation: String, mobile: String) = members.firstOrNull { it.nation == nation && it.mobile == mobile }
    private fun shop(id: Int) = shops.firstOrNull { it.id == id }
    private fun brand(id: Int) = brands.firstOrNull { it.id == id }
    private fun currency(code: String) = currencies.first { it.code == code }
    /** Best rate of a mode among rates, "-" when none. */
    private fun best(list: List<Rate>, mode: String) =
        list.map { it.of(mode) }.filter { it != "-" }.maxByOrNull { it.toBigDecimal() } ?: "-"
    /** A yyyy-MM-dd parameter; def when empty (or an error when def is null). */
    private fun date(s: String?, def: LocalDate?): LocalDate =
        if (s.isNullOrEmpty()) def ?: throw ApiError("1001", "请选择日期")
        else runCatching { LocalDate.parse(s) }.getOrElse { throw ApiError("1001", "日期格式不正确：$s") }
    private fun isAll(id: String?) = id.isNullOrEmpty() || id == "0" || id == "-1"

    private fun checkMobile(nation: String, mobile: String) {
        val n = nations.firstOrNull { it.number == nation } ?: throw ApiError("1001", "不支持的国家区号")
        if (!Regex(n.regexp).matches(mobile)) throw ApiError("1001", "手机号格式不正确")
    }

    /** Uses up a mobile checked by a code; fails when there is none. */
    private fun useVerified(nation: String, mobile: String) {
        if (!verified.remove(key(nation, mobile))) throw ApiError("1008", "请先验证手机号")
    }

    private fun checkCode(nation: String, mobile: String, code: String) {
        if (codes[key(nation, mobile)] != code) throw ApiError("1005", "验证码错误")
        codes.remove(key(nation, mobile))
    }

    private fun login(m: Member): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = m.id
        m.loginAt = now()
        return user(m, token)
    }

    private fun newPassword(r: Req): String {
        val pwd = r.need("password")
        if (pwd != r.p("password_ensure")) throw ApiError("1007", "两次输入的密码不一致")
        return pwd
    }

    // ---- replies in the shapes the app's beans read ----
    private fun user(m: Member, token: String?): Map<String, Any?> {
        val mine = orders.filter { it.memberId == m.id }
        return linkedMapOf(
            "id" to m.id, "level" to 1, "gender" to 0, "final_check_at" to 0, "type" to 1, "from" to 1, "status" to 1,
            "has_password" to if (m.password != null) 1 else 0, "invite_code" to m.inviteCode, "username" to m.username,
            "mobile" to m.mobile, "nation_flag" to m.nation, "nation_text" to nations.firstOrNull { it.number == m.nation }?.name,
            "from_text" to "App", "gender_text" to "保密", "level_text" to "普通会员", "type_text" to "个人会员",
            "total_fee" to mine.fold(BigDecimal.ZERO) { a, o -> a + o.total * currency(o.currency).toCny }.s(),
            "registered_at" to m.registeredAt.text("yyyy-MM-dd HH:mm:ss"), "login_at" to m.loginAt?.text("yyyy-MM-dd HH:mm:ss"),
            "promote_link" to url + "share?invite_code=" + m.inviteCode,
            "money_to_send" to m.balance.s(), "money_has_sent" to sent(m).s(),
            "total_rebate" to mine.filter { it.status == 6 }.fold(BigDecimal.ZERO) { a, o -> a + rebate(o) }.s(),
            "cashback_mode" to m.cashbackMode, "token" to token, "avatar" to m.avatar)
    }

    private fun sent(m: Member) = withdrawals.filter { it.memberId == m.id && it.status == "1" }.fold(BigDecimal.ZERO) { a, w -> a + w.amount }

    private fun rateOf(o: Order) = rates.firstOrNull { it.shopId == o.shopId && it.brandId == o.brandId }?.of(o.mode.toString())
        ?.takeIf { it != "-" }

    /** Rebate in CNY: total × rate, less the discount in cash-rebate mode (1). */
    private fun rebate(o: Order): BigDecimal {
        val rate = rateOf(o)?.toBigDecimal() ?: return BigDecimal.ZERO
        val r = (o.total * rate / BigDecimal(100) - if (o.mode == 1) o.discount.toBigDecimal() else BigDecimal.ZERO).max(BigDecimal.ZERO)
        return r * currency(o.currency).toCny
    }

    private fun order(o: Order): Map<String, Any?> {
        val c = currency(o.currency)
        val rate = rateOf(o)
        val no = "DF" + o.at.text("yyyyMMdd") + o.id
        return linkedMapOf(
            "id" to o.id, "ordercode" to no, "sub_order_no" to 0, "picture" to o.picture, "order_no" to no, "order_no_text" to no,
            "order_at" to o.at.epoch(), "order_at_text" to o.at.text(), "status" to o.status, "status_text" to STATUS_TEXT[o.status],
            "discount_amount" to o.discount, "cashback_mode" to o.mode, "rebate_value" to (rate ?: "-"),
            "rebate_value_text" to (rate?.plus("%") ?: "-"), "cost_value" to o.total.s(), "rebate_rate" to (rate ?: "-"),
            "total" to o.total.s(), "total_rebate" to rebate(o).s(), "created_at" to o.at.epoch(),
            "created_at_text" to o.at.text("yyyy-MM-dd HH:mm:ss"), "updated_at" to o.updatedAt.epoch(),
            "dutyfree_name" to (shop(o.shopId)?.title ?: ""), "brand_name" to (brand(o.brandId)?.title ?: ""),
            "currency_id" to c.id, "currency_code" to c.code, "brand_id" to o.brandId, "dutyfree_id" to o.shopId,
            "group_code" to "", "group_code_text" to "", "operations" to if (o.status == 0) listOf("cancel") else listOf<String>(),
            "currency_text" to c.text, "member_id" to o.memberId, "member_payment_id" to 0, "currency_symbol" to c.symbol,
            "original_order" to 0)
    }

    private fun pay(p: Pay) = linkedMapOf(
        "id" to p.id, "member_id" to p.memberId, "name" to p.name, "is_default" to if (p.isDefault) 1 else 0,
        "alipay_no" to p.no.takeIf { p.type == "alipay" }, "wechat_no" to p.no.takeIf { p.type == "wechat" },
        "bank_card_number" to p.no.takeIf { p.type == "bank" }, "bank_opening" to p.bankOpening, "status" to 1,
        "bank_card_number_star" to if (p.type == "bank") "**** **** **** " + p.no.takeLast(4) else star(p.no),
        "payment_type" to p.type)

    private fun withdrawal(w: Withdrawal) = linkedMapOf(
        "amount" to w.amount.s(), "arrive_time" to w.at.plusDays(3).text("yyyy-MM-dd"), "created_at" to w.at.epoch().toString(),
        "created_time" to w.at.text(), "id" to w.id.toString(), "member_id" to w.memberId.toString(),
        "member_payment_id" to w.payId.toString(), "payment_mode" to w.payMode, "payment_type" to w.payType, "status" to w.status,
        "type" to w.type, "type_label" to "赏金提现", "updated_at" to w.at.epoch().toString(), "user_id" to w.memberId.toString())

    private fun bounty(b: Bounty): Map<String, Any?> {
        val total = b.rawTotal * currency(b.rawCurrency).toCny * b.ratio.toBigDecimal() / BigDecimal(100)
        return linkedMapOf(
            "id" to b.id.toString(), "user_id" to b.receiverId, "receive_member_id" to b.receiverId, "level" to b.level.toString(),
            "ratio" to b.ratio, "total" to total.s(), "currency_code" to "CNY", "raw_order_id" to b.orderId, "raw_member_id" to b.fromId,
            "raw_currency_code" to b.rawCurrency, "raw_total" to b.rawTotal.s(), "status" to 1, "created_at" to b.at.epoch(),
            "updated_at" to b.at.epoch(), "mobile" to star(members.first { it.id == b.fromId }.mobile),
            "level_title" to LEVEL_TEXT[b.level], "created_time" to b.at.text())
    }

    private fun message(m: Message) = linkedMapOf(
        "id" to m.id.toString(), "title" to m.title, "subtitle" to m.subtitle, "description" to m.subtitle,
        "content" to m.content.joinToString("\n") { it.second }, "image" to m.image,
        "content_array" to m.content.map { mapOf("image" to it.first, "text" to it.second) },
        "type" to "1", "channel_id" to "1", "status" to "1", "start_time" to m.at.epoch().toString(), "push_app_id" to "1",
        "device" to "all", "created_time" to m.at.text(), "created_at" to m.at.epoch().toString(), "updated_at" to m.at.epoch().toString())

    private fun myOrders(r: Req): List<Order> {
        val status = r.int("status", -1)
        val shopId = r.int("dutyfreeId", -1)
        val today = LocalDate.now()
        val (from, to) = when (r.int("dateType", 0)) {
            1 -> today.minusDays(29) to today
            2 -> today.minusDays(6) to today
            3 -> date(r.p("startTime"), LocalDate.MIN) to date(r.p("endTime"), LocalDate.MAX)
            else -> LocalDate.MIN to LocalDate.MAX
        }
        return orders.filter {
            it.memberId == r.me.id && (status == -1 || it.status == status) && (shopId == -1 || it.shopId == shopId) &&
                !it.at.toLocalDate().isBefore(from) && !it.at.toLocalDate().isAfter(to)
        }.sortedWith(compareByDescending<Order> { it.at.epoch() }.thenByDescending { it.id })
    }

    private fun myOrder(r: Req, id: String) =
        orders.firstOrNull { it.id.toString() == id && it.memberId == r.me.id } ?: throw ApiError("1013", "订单不存在")

    private fun myPay(r: Req, id: String?) =
        pays.firstOrNull { it.id.toString() == id && it.memberId == r.me.id } ?: throw ApiError("1016", "收款账户不存在")

    /** Fills a payout account from name, is_default and the one account field sent. */
    private fun savePay(r: Req, old: Pay?): Pay {
        val name = r.need("name")
        val (type, no) = listOf("bank" to "bank_card_number", "alipay" to "alipay_no", "wechat" to "wechat_no")
            .firstOrNull { !r.p(it.second).isNullOrEmpty() }?.let { it.first to r.p(it.second)!! }
            ?: throw ApiError("1001", "请填写收款账号")
        if (type == "bank" && r.p("bank_opening").isNullOrEmpty()) throw ApiError("1001", "请填写开户行")
        val isDefault = r.p("is_default") == "1"
        if (isDefault) pays.filter { it.memberId == r.me.id }.forEach { it.isDefault = false }
        if (old != null) {
            if (old.type != type) throw ApiError("1001", "不能修改收款方式类型")
            old.name = name; old.no = no; old.bankOpening = r.p("bank_opening"); old.isDefault = isDefault
            return old
        }
        return Pay(nextId++, r.me.id, type, name, no, r.p("bank_opening"), isDefault).also { pays += it }
    }

    private fun receipt(r: Req, mode: Int): Map<String, Any?> {
        if (mode !in r.me.cashbackMode) throw ApiError("1017", "暂无权限，请联系客服开启")
        val pic = r.files["picture"] ?: throw ApiError("1001", "请上传小票图片")
        val o = Order(nextId++, r.me.id, mode, 0, store(pic), 0, 0, BigDecimal.ZERO, "USD", 0, now())
        orders += o
        return order(o)
    }

    private val routes: List<Route> = listOf(
        Route("GET", "v1/nation-flags") { nations.map { mapOf("nation_name" to it.name, "number" to it.number, "mobile_regexp" to it.regexp) } },
        // shops, brands and rebates
        Route("GET", "v1/dutyfree/plan") {
            shops.map { s -> rates.filter { it.shopId == s.id }.let {
                mapOf("dutyfree_id" to s.id, "dutyfree_title" to s.title, "sg_rebate" to best(it, "0"), "mg_rebate" to best(it, "1")) } }
        },
        Route("GET", "v1/dutyfree") { shops.map { mapOf("id" to it.id, "title" to it.title) } },
        Route("GET", "v1/dutyfree/wechat") {
            mapOf("account" to "dutyfree_service", "image_small" to img("qr-small.png"), "image_big" to img("qr-big.png"))
        },
        Route("GET", "v1/dutyfree/new-view") { r ->
            val s = shop(r.int("id", 0)) ?: throw ApiError("1018", "免税店不存在")
            val word = r.p("brandTitle") ?: ""
            val list = rates.filter { it.shopId == s.id && brand(it.brandId)!!.title.contains(word, true) }
            fun row(rate: Rate) = mapOf("brand_id" to rate.brandId, "brand_title" to brand(rate.brandId)!!.title, "hint" to rate.hint,
                "rebate" to rate.sg, "sg_rebate" to rate.sg, "mg_rebate" to rate.mg)
            mapOf("dutyfree_title" to s.title, "data" to mapOf("sg" to list.filter { it.sg != "-" }.map(::row),
                "mg" to list.filter { it.mg != "-" }.map(::row)))
        },
        Route("GET", "v1/dutyfree/brand-belong-dutyfree-list") { r ->
            val b = brand(r.int("id", 0)) ?: throw ApiError("1019", "品牌不存在")
            mapOf("data" to rates.filter { it.brandId == b.id }.map {
                mapOf("dutyfree_id" to it.shopId, "dutyfree_title" to shop(it.shopId)!!.title, "rebate" to it.sg, "hint" to it.hint,
                    "sg_rebate" to it.sg, "mg_rebate" to it.mg) })
        },
        Route("GET", "v1/dutyfree/(\\d+)") { r ->
            val s = shop(r.g(1).toInt()) ?: throw ApiError("1018", "免税店不存在")
            mapOf("id" to s.id, "title" to s.title, "brands" to rates.filter { it.shopId == s.id }.map { brand(it.brandId)!!.title })
        },
        // type 1: brands (id = a shop, or all); type 2: shops (id = a brand, or all); rates of that pair or the best one
        Route("POST", "v1/dutyfree/get-list") { r ->
            val word = r.p("keyword") ?: ""
            val id = r.p("id")
            if (r.p("type") == "2") shops.filter { s -> s.title.contains(word, true) &&
                    rates.any { it.shopId == s.id && (isAll(id) || it.brandId.toString() == id) } }.map { s ->
                val list = rates.filter { it.shopId == s.id && (isAll(id) || it.brandId.toString() == id) }
                mapOf("id" to s.id.toString(), "title" to s.title, "sg_rebate" to best(list, "0"), "mg_rebate" to best(list, "1"))
            } else brands.filter { b -> b.title.contains(word, true) &&
                    rates.any { it.brandId == b.id && (isAll(id) || it.shopId.toString() == id) } }.map { b ->
                val list = rates.filter { it.brandId == b.id && (isAll(id) || it.shopId.toString() == id) }
                mapOf("id" to b.id.toString(), "title" to b.title, "sg_rebate" to best(list, "0"), "mg_rebate" to best(list, "1"))
            }
        },
        // mode 0: cash back = price × rate; mode 1: original price × rate − discount. One row per shop with a rate.
        Route("POST", "v1/dutyfree/calculator") { r ->
            val mode = r.need("cashback_mode")
            val b = brand(r.need("brand_id").toIntOrNull() ?: 0) ?: throw ApiError("1019", "品牌不存在")
            val price = money(r.p("original_cost"))
            val discount = if (mode == "1" && !r.p("discount_amount").isNullOrEmpty()) money(r.p("discount_amount")) else BigDecimal.ZERO
            if (discount > price) throw ApiError("1001", "折扣金额不能大于商品原价")
            val shopId = r.p("dutyfree_id")
            rates.filter { it.brandId == b.id && (isAll(shopId) || it.shopId.toString() == shopId) && it.of(mode) != "-" }.map {
                val cash = (price * it.of(mode).toBigDecimal() / BigDecimal(100) - discount).max(BigDecimal.ZERO)
                mapOf("dutyfree_id" to it.shopId.toString(), "dutyfree_title" to shop(it.shopId)!!.title, "rebate" to it.of(mode),
                    "amount_discovery" to cash.s(), "available_price" to (price - discount - cash).max(BigDecimal.ZERO).s())
            }
        },
        Route("POST", "v1/application") { r ->
            checkMobile(r.need("nation_flag"), r.need("telephone"))
            val arrive = date(r.need("arrive_at"), null)
            val leave = date(r.need("leave_at"), null)
            if (leave.isBefore(arrive)) throw ApiError("1001", "请选择正确的出行日期")
            linkedMapOf<String, Any?>("id" to nextId++, "arrive_at" to arrive.toString(), "leave_at" to leave.toString(),
                "nation_flag" to r.p("nation_flag"), "telephone" to r.p("telephone"), "wechat" to r.p("wechat"),
                "dutyfree_id" to r.p("dutyfree_id"), "created_at" to now().text("yyyy-MM-dd HH:mm:ss")).also { bookings += it }
        },
        // members
        Route("POST", "v1/send-code") { r ->
            val nation = r.need("nation_flag")
            val mobile = r.need("mobile")
            checkMobile(nation, mobile)
            if (r.p("is_unique") == "1" && member(nation, mobile) != null) throw ApiError("1024", "该手机号已注册")
            if (r.p("is_exists") == "1" && member(nation, mobile) == null) throw ApiError("1023", "该手机号未注册")
            val code = Random.nextInt(1000000).toString().padStart(6, '0')
            codes[key(nation, mobile)] = code
            println("[backend] verification code for +$nation $mobile: $code")
            mapOf("nation_flag" to nation, "mobile" to mobile)
        },
        Route("POST", "v1/verify-code") { r ->
            val nation = r.need("nation_flag")
            val mobile = r.need("mobile")
            checkCode(nation, mobile, r.need("code"))
            verified += key(nation, mobile)
            mapOf("nation_flag" to nation, "mobile" to mobile)
        },
        Route("POST", "v1/login") { r ->
            val nation = r.need("nation_flag")
            val mobile = r.need("mobile")
            val m = member(nation, mobile)
            val code = r.p("code")
            if (!code.isNullOrEmpty()) {
                checkCode(nation, mobile, code)
                if (m == null) verified += key(nation, mobile)  // may register next without another code
            } else if (m != null && (m.password == null || m.password != r.need("password"))) throw ApiError("1004", "密码错误")
            login(m ?: throw ApiError("1023", "该手机号未注册"))
        },
        Route("POST", "v1/register") { r ->
            val nation = r.need("nation_flag")
            val mobile = r.need("mobile")
            if (member(nation, mobile) != null) throw ApiError("1024", "该手机号已注册")
            val pwd = newPassword(r)
            useVerified(nation, mobile)
            var code: String
            do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
            while (members.any { it.inviteCode == code })
            val m = Member(nextId++, nation, mobile, pwd, "用户" + mobile.takeLast(4), code, null, listOf(0), BigDecimal.ZERO, now())
            pendingWx.remove(key(nation, mobile))?.let { m.unionId = it[0]; m.username = it[1].ifEmpty { m.username }; m.avatar = it[2].ifEmpty { null } }
            members += m
            login(m)
        },
        Route("POST", "v1/reset-password") { r ->
            val nation = r.need("nation_flag")
            val mobile = r.need("mobile")
            val m = member(nation, mobile) ?: throw ApiError("1023", "该手机号未注册")
            val pwd = newPassword(r)
            val old = r.p("password_old")
            if (old != null) { if (old != m.password) throw ApiError("1004", "原密码错误") } else useVerified(nation, mobile)
            m.password = pwd
            if (old != null) "密码修改成功" else "密码重置成功"
        },
        Route("POST", "v1/bind-invite-code") { r ->
            val inviter = members.firstOrNull { it.inviteCode.equals(r.need("invite_code"), true) } ?: throw ApiError("1009", "邀请码不存在")
            if (r.token == null) return@Route "邀请码有效"
            if (inviter.id == r.me.id) throw ApiError("1010", "不能绑定自己的邀请码")
            if (r.me.inviterId != null) throw ApiError("1011", "已绑定过邀请码")
            r.me.inviterId = inviter.id
            "绑定成功"
        },
        Route("POST", "v1/oauth") { r ->
            login(members.firstOrNull { it.unionId == r.need("union_id") } ?: throw ApiError("1014", "该微信未绑定手机号"))
        },
        Route("POST", "v1/bind-mobile") { r ->
            val nation = r.need("nation_flag")
            val mobile = r.need("mobile")
            val union = r.need("union_id")
            if (key(nation, mobile) !in verified) throw ApiError("1008", "请先验证手机号")
            val m = member(nation, mobile)
            if (m == null) {  // registers next (SettingPwdActivity); the WeChat account is bound then
                pendingWx[key(nation, mobile)] = arrayOf(union, r.p("username") ?: "", r.p("avatar") ?: "")
                throw ApiError("1023", "该手机号未注册")
            }
            if (m.unionId != null && m.unionId != union) throw ApiError("1012", "该手机号已绑定其他微信")
            verified -= key(nation, mobile)
            m.unionId = union
            if (m.avatar == null) m.avatar = r.p("avatar")?.ifEmpty { null }
            login(m)
        },
        Route("GET", "v1/member/(\\w+)") { r ->
            if (r.me.id.toString() != r.g(1)) throw ApiError("1006", "无权查看该会员")
            user(r.me, r.token)
        },
        Route("PUT", "v1/member/(\\w+)") { r ->
            val m = r.me
            if (m.id.toString() != r.g(1)) throw ApiError("1006", "无权修改该会员")
            r.p("username")?.let { if (it.isBlank()) throw ApiError("1001", "昵称不能为空"); m.username = it.trim() }
            val mobile = r.p("mobile")
            if (mobile != null) {
                val nation = r.p("nation_flag") ?: m.nation
                if (member(nation, mobile).let { it != null && it !== m }) throw ApiError("1024", "该手机号已注册")
                useVerified(nation, mobile)
                m.nation = nation; m.mobile = mobile
            }
            user(m, r.token)
        },
        Route("POST", "v1/avatar") { r ->
            val m = r.me
            val file = r.files["avatar"] ?: throw ApiError("1001", "请上传头像")
            store(file).also { m.avatar = it }
        },
        Route("GET", "v1/commission-ratio") { r -> r.me; commissionRatio },
        // receipts and orders
        Route("POST", "v1/order") { r -> receipt(r, 0) },
        Route("POST", "v1/order/mg-create") { r -> receipt(r, 1) },
        Route("GET", "v1/order") { r -> myOrders(r).page(r, 5).map(::order) },
        Route("GET", "v1/order/aggregation") { r ->
            val list = myOrders(r)
            fun sum(l: List<Order>, f: (Order) -> BigDecimal) = l.fold(BigDecimal.ZERO) { a, o -> a + f(o) }.toInt()
            mapOf("money_krw" to sum(list.filter { it.currency == "KRW" }) { it.total },
                "money_usd" to sum(list.filter { it.currency == "USD" }) { it.total },
                "money_to_send" to sum(list.filter { it.status == 4 || it.status == 7 }, ::rebate),
                "money_has_sent" to sum(list.filter { it.status == 6 }, ::rebate),
                "first_order_time" to (orders.filter { it.memberId == r.me.id }.minByOrNull { it.at.epoch() }?.at?.text("yyyy-MM-dd HH:mm:ss") ?: ""))
        },
        Route("POST", "v1/order/cancel") { r ->
            val list = r.need("ids").split(',').map { myOrder(r, it.trim()) }
            if (list.any { it.status != 0 }) throw ApiError("1020", "只有待审核的订单可以取消")
            list.forEach { it.status = 8; it.updatedAt = now() }
            mapOf("msg" to "取消成功", "code" to "0", "orders" to list.map(::order))
        },
        Route("GET", "v1/order/(\\d+)") { r -> order(myOrder(r, r.g(1))) },
        // payout accounts
        Route("GET", "v1/payment") { r ->
            val mine = pays.filter { it.memberId == r.me.id }
            mapOf("has_default" to if (mine.any { it.isDefault }) 1 else 0,
                "is_default_wechat" to if (mine.any { it.isDefault && it.type == "wechat" }) 1 else 0,
                "bank" to mine.filter { it.type == "bank" }.map(::pay), "alipay" to mine.filter { it.type == "alipay" }.map(::pay),
                "wechat" to mine.filter { it.type == "wechat" }.map(::pay))
        },
        Route("POST", "v1/payment") { r -> savePay(r, null); "添加成功" },
        Route("GET", "v1/payment/default") { r ->
            pay(pays.firstOrNull { it.memberId == r.me.id && it.isDefault } ?: throw ApiError("1021", "请先设置默认收款方式"))
        },
        Route("POST", "v1/payment/delete") { r -> pays -= myPay(r, r.p("id")); "删除成功" },
        Route("PUT", "v1/payment/(\\d+)") { r -> pay(savePay(r, myPay(r, r.g(1)))) },
        // distribution, commission, withdrawals
        Route("GET", "v1/distribution/commission") { r -> mapOf("money_to_send" to r.me.balance.s(), "money_has_sent" to sent(r.me).s()) },
        Route("GET", "v1/distribution") { r -> bounties.filter { it.receiverId == r.me.id }.sortedByDescending { it.at.epoch() }.page(r).map(::bounty) },
        Route("POST", "v1/distribution/subordinate-member") { r ->
            val first = members.filter { it.inviterId == r.me.id }
            val second = members.filter { m -> first.any { it.id == m.inviterId } }
            (first.map { 1 to it } + second.map { 2 to it }).sortedByDescending { it.second.registeredAt.epoch() }.page(r).map { (level, m) ->
                mapOf("id" to m.id.toString(), "mobile" to star(m.mobile), "level" to LEVEL_TEXT[level] + "好友", "level_title" to LEVEL_TEXT[level],
                    "created_time" to m.registeredAt.text(), "created_at" to m.registeredAt.epoch())
            }
        },
        Route("POST", "v1/withdrawal") { r ->
            val m = r.me
            val amount = money(r.p("amount"))
            if (amount.signum() == 0) throw ApiError("1001", "请输入正确的金额")
            if (amount > m.balance) throw ApiError("1015", "可提现金额不足")
            val p = myPay(r, r.p("paymentAccount"))
            m.balance -= amount
            val w = Withdrawal(nextId++, m.id, amount, p.id, p.type, PAY_TEXT[p.type] + "(" + (if (p.type == "bank") "尾号" + p.no.takeLast(4) else star(p.no)) + ")", r.p("type") ?: "0", "0", now())
            withdrawals += w
            withdrawal(w)
        },
        Route("GET", "v1/withdrawal") { r -> withdrawals.filter { it.memberId == r.me.id }.sortedWith(compareByDescending<Withdrawal> { it.at.epoch() }.thenByDescending { it.id }).page(r).map(::withdrawal) },
        // messages (no token)
        Route("GET", "v1/push") { r -> messages.sortedByDescending { it.at.epoch() }.page(r).map(::message) },
        Route("GET", "v1/push/(\\d+)") { r -> message(messages.firstOrNull { it.id.toString() == r.g(1) } ?: throw ApiError("1022", "消息不存在")) },
    )

    /** A tiny solid PNG (RGB), for the placeholder images. */
    private fun png(rgb: Int, size: Int = 16): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ---- seed data ----
    private fun seed() {
        val t = now()
        nations += listOf(Nation("中国", "86", "^1\\d{10}$"), Nation("韩国", "82", "^01\\d{8,9}$"), Nation("日本", "81", "^0?[789]0\\d{8}$"))
        shops += listOf(Shop(1, "仁川机场免税店"), Shop(2, "济州岛免税店"), Shop(3, "首尔市内免税店"))
        brands += listOf(Brand(1, "Aurora 美妆"), Brand(2, "Boreal 香水"), Brand(3, "Cobalt 腕表"), Brand(4, "Dune 箱包"))
        rates += listOf(Rate(1, 1, "8", "12"), Rate(1, 2, "6", "-"), Rate(1, 3, "3", "5", "限正价商品"), Rate(2, 1, "7", "10"),
            Rate(2, 4, "9", "-"), Rate(3, 2, "5", "8"), Rate(3, 3, "4", "-"), Rate(3, 4, "10", "15", "满1000美元可用"))
        currencies += listOf(Currency(1, "USD", "$", "美元", BigDecimal("7.10")), Currency(2, "KRW", "₩", "韩元", BigDecimal("0.0053")))
        commissionRatio += listOf("1" to "5", "2" to "3")
        listOf("qr-small.png" to 0x2E7D32, "qr-big.png" to 0x1B5E20, "message-2.png" to 0x1565C0, "receipt-1.png" to 0xF9A825)
            .forEach { (k, c) -> images[k] = Image("image/png", png(c)) }
        // the demo member: +86 13800138000 / password demo123, invite code DEMO01, both cashback modes
        val demo = Member(1, "86", "13800138000", "demo123", "演示用户", "DEMO01", null, listOf(0, 1), BigDecimal("128.50"), t.minusDays(90))
        val friend = Member(2, "86", "13900139001", "friend123", "好友甲", "FRND02", 1, listOf(0), BigDecimal.ZERO, t.minusDays(60))
        val friend2 = Member(3, "82", "01012345678", "friend123", "好友乙", "FRND03", 2, listOf(0), BigDecimal.ZERO, t.minusDays(20))
        members += listOf(demo, friend, friend2)
        val pic = img("receipt-1.png")
        orders += listOf(Order(1, 1, 0, 6, pic, 1, 1, BigDecimal("320.00"), "USD", 0, t.minusDays(40)),
            Order(2, 1, 1, 4, pic, 2, 1, BigDecimal("150.00"), "USD", 10, t.minusDays(10)),
            Order(3, 1, 0, 0, pic, 3, 4, BigDecimal("250000"), "KRW", 0, t.minusDays(2)),
            Order(4, 2, 0, 6, pic, 1, 2, BigDecimal("200.00"), "USD", 0, t.minusDays(30)),
            Order(5, 3, 0, 6, pic, 3, 4, BigDecimal("180000"), "KRW", 0, t.minusDays(5)))
        bounties += listOf(Bounty(1, 1, 2, 1, 5, 4, BigDecimal("200.00"), "USD", t.minusDays(29)),
            Bounty(2, 1, 3, 2, 3, 5, BigDecimal("180000"), "KRW", t.minusDays(4)),
            Bounty(3, 2, 3, 1, 5, 5, BigDecimal("180000"), "KRW", t.minusDays(4)))
        pays += Pay(1, 1, "alipay", "演示用户", "13800138000", null, true)
        withdrawals += Withdrawal(1, 1, BigDecimal("50.00"), 1, "alipay", "支付宝(138****8000)", "0", "1", t.minusDays(25))
        messages += listOf(
            Message(1, "欢迎使用", "上传购物小票即可领取返点", "", listOf("" to "欢迎使用！在免税店购物后上传小票，审核通过后返点将发放到您的账户。"), t.minusDays(30)),
            Message(2, "济州岛免税店返点上调", "Dune 箱包最高 9%", img("message-2.png"),
                listOf("" to "即日起济州岛免税店 Dune 箱包普通返点上调至 9%。", img("message-2.png") to ""), t.minusDays(7)),
            Message(3, "提现到账提醒", "赏金提现一般 3 个工作日内到账", "", listOf("" to "提现申请提交后一般 3 个工作日内到账，请留意您的收款账户。"), t.minusDays(1)))
    }

    companion object {
        val STATUS_TEXT = listOf("待审核", "已初审", "重复订单", "预审失败", "已终审", "终审失败", "已汇款", "延时汇款", "已关闭")
        val LEVEL_TEXT = listOf("", "一级", "二级")
        val PAY_TEXT = mapOf("bank" to "银行卡", "alipay" to "支付宝", "wechat" to "微信")

        /** Manual run: `java -cp <classes + gson> backend.StubServer [port]` prints the base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("backend stand-in at ${s.url} (start the app with -DbaseUrl=${s.url})")
        }
    }
}
