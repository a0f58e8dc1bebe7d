// Stand-in for the app's PHP backend, which can't be had here: a small working replacement on the
// JDK's HTTP server (127.0.0.1, a free port) for the tests and the start. Its state lives in memory,
// begins from stubs/backend/seed.json, and every answer is computed from that state and the request
// (the contract: ../shared/backend-api.md). Images/ serves the placeholder PNGs beside this file.
// Refusals of buyNFT.php and sellNFT.php come as status 409 with the reason as plain text.
// Mining rate rule (getRateNew.php): 1 coin an hour, plus 0.5 for each other member of the user's team.
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

class Backend private constructor() {
    class User(val id: String, val name: String, val mail: String, var password: String, val device: String,
               var balance: Double, var team: String, var bonus: Double)
    class Nft(val id: String, val name: String, val price: String, val img: String, var owner: String, var forSale: Boolean)
    class News(val heading: String, val content: String, val img: String, val link: String?)
    class Seed(val users: MutableList<User>, val news: List<News>, val nfts: List<Nft>)

    private val dir = File("stubs/backend")
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/api/"
    lateinit var seed: Seed
        private set
    val transfers = mutableMapOf<String, MutableList<Map<String, String>>>()
    val nftChanges = mutableMapOf<String, MutableList<Map<String, String>>>()
    val helpers = mutableListOf<Pair<String, String>>()

    /** An outage, set by a test: 0 drops every call unanswered, another number answers it with that status. */
    var outage: Int? = null

    init {
        reset()
        server.createContext("/") { handle(it) }
        server.start()
    }

    /** Back to the seed: the state every test starts from. */
    @Synchronized fun reset() {
        seed = gson.fromJson(File(dir, "seed.json").readText(), Seed::class.java)
        transfers.clear()
        nftChanges.clear()
        helpers.clear()
        outage = null
    }

    fun user(name: String?) = seed.users.find { it.name == name }

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (outage == 0) return ex.close()
        val (status, answer) = if (outage != null) outage!! to "Outage" else if (path.startsWith("/Images/")) {
            val file = File(dir, "Images/" + File(path).name)
            if (file.isFile) 200 to file.readBytes() else 404 to "No such image"
        } else {
            route(path.removePrefix("/api/"), parse(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
        }
        val bytes = when (answer) {
            is ByteArray -> answer
            is String -> answer.toByteArray()
            else -> gson.toJson(answer).toByteArray()
        }
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A JSON object or form fields, as strings. */
    private fun parse(body: String): Map<String, String> =
        if (body.trimStart().startsWith("{")) {
            gson.fromJson(body, Map::class.java).entries.associate { (k, v) -> k.toString() to v.toString() }
        } else {
            body.split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        }

    private fun route(endpoint: String, req: Map<String, String>): Pair<Int, Any> {
        val me = user(req["name"])
        val byId = seed.users.find { it.id == req["id"] }
        return when (endpoint) {
            "addUser.php" -> 200 to mapOf("exist" to addUser(req))
            "loginhash.php" -> {
                val u = seed.users.find { it.mail == req["email"] }
                200 to when {
                    u == null -> login("-1", null)
                    u.device == req["hash"] -> login(u.balance.toString(), u)
                    u.password != "" -> login("-2", null)
                    else -> login("0", null)
                }
            }
            "login.php" -> {
                val u = seed.users.find { it.mail == req["email"] && it.name == req["name"] }
                200 to login(u?.balance?.toString() ?: "-1", u)
            }
            "loginPassword.php" -> {
                val u = seed.users.find { it.mail == req["email"] && it.password != "" && it.password == req["password"] }
                200 to login(u?.balance?.toString() ?: "-1", u)
            }
            "getBonusNew.php" -> {
                val bonus = me?.bonus ?: 0.0
                me?.bonus = 0.0
                200 to mapOf("bonus" to if (bonus == 0.0) "0" else bonus.toString())
            }
            "getRateNew.php" -> 200 to mapOf("coefficient" to (1 + 0.5 * (me?.let(::team)?.size ?: 0)).toString())
            "hashPassword.php" -> 200 to mapOf("exist" to if (me?.password == "") "0" else "1")
            "setPassword.php" -> {
                val ok = me != null && req["key"] == sha512(me.name + "YOUR_PASSWORD_SALT") && !req["password"].isNullOrEmpty()
                if (ok) me!!.password = req.getValue("password")
                200 to mapOf("password" to if (ok) "Success" else "Failed")
            }
            "updateCoins.php" -> {
                val coins = req["coins"]?.toDoubleOrNull()
                if (me == null || coins == null) 404 to "Unknown user" else { me.balance = coins; 200 to "OK" }
            }
            "addHelper.php" -> when {
                me == null -> 404 to "Unknown user"
                req["mail"].isNullOrEmpty() -> 400 to "No mail"
                else -> { helpers += me.name to req.getValue("mail"); 200 to "OK" }
            }
            "getNews.php" -> 200 to seed.news.map { News(it.heading, it.content, imageUrl(it.img), it.link) }
            "getNFTforsale.php" -> 200 to seed.nfts.filter { it.forSale }.map {
                nft(it) + ("seller" to seed.users.first { u -> u.id == it.owner }.name)
            }
            "getMyNFT.php" -> 200 to seed.nfts.filter { it.owner == req["id"] && !it.forSale }.map(::nft)
            "getNFTTransaction.php" -> 200 to (nftChanges.remove(req["id"]) ?: emptyList<Any>())
            "getTeam.php" -> 200 to (me?.let(::team) ?: emptyList()).map { mapOf("name" to it.name) }
            "getTransaction.php" -> 200 to (transfers.remove(req["name"]) ?: emptyList<Any>())
            "transaction.php" -> 200 to mapOf("transaction" to transfer(req))
            "getUser.php" -> 200 to mapOf("exist" to if (me != null) "1" else "0")
            "buyNFT.php" -> {
                val nft = seed.nfts.find { it.id == req["nft"] && it.forSale }
                val price = nft?.price?.toDouble() ?: 0.0
                when {
                    byId == null || nft == null -> 409 to "This NFT is not for sale"
                    nft.owner == byId.id -> 409 to "You can't buy your own NFT"
                    byId.balance < price -> 409 to "Not enough coins"
                    else -> {
                        val seller = seed.users.first { it.id == nft.owner }
                        byId.balance -= price
                        seller.balance += price
                        nftChanges.getOrPut(byId.id) { mutableListOf() } += mapOf("change" to (-price).toString())
                        nftChanges.getOrPut(seller.id) { mutableListOf() } += mapOf("change" to price.toString())
                        nft.owner = byId.id
                        nft.forSale = false
                        200 to "OK"
                    }
                }
            }
            "sellNFT.php" -> {
                val nft = seed.nfts.find { it.id == req["nft"] && it.owner == req["id"] && !it.forSale }
                if (byId == null || nft == null) 409 to "You can't sell this NFT" else { nft.forSale = true; 200 to "OK" }
            }
            else -> 404 to "No such endpoint"
        }
    }

    private fun login(exist: String, u: User?) = mapOf("exist" to exist, "name" to (u?.name ?: ""), "id" to (u?.id ?: ""))

    private fun nft(it: Nft) = mapOf("name" to it.name, "price" to it.price, "img" to imageUrl(it.img), "id" to it.id)

    private fun imageUrl(file: String) = baseUrl.removeSuffix("api/") + "Images/" + file

    private fun team(u: User) = if (u.team == "") emptyList() else seed.users.filter { it.team == u.team && it !== u }

    private fun addUser(req: Map<String, String>): String {
        val name = req["name"].orEmpty()
        if (req["key"] != sha512(name + "YOUR_KEY_SALT")) return "0"
        if (user(name) != null) return "-1"
        val id = (seed.users.maxOf { it.id.toInt() } + 1).toString()
        val newcomer = User(id, name, req["mail"].orEmpty(), req["password"].orEmpty(), req["hash"].orEmpty(), 1.0, "", 0.0)
        user(req["referal"])?.let { referrer ->
            if (referrer.team == "") referrer.team = referrer.name
            newcomer.team = referrer.team
            newcomer.bonus = 1.0
        }
        seed.users += newcomer
        return id
    }

    private fun transfer(req: Map<String, String>): String {
        val sender = user(req["sender"])
        val receiver = user(req["reciever"])
        val amount = req["amount"]?.toDoubleOrNull() ?: 0.0
        if (sender == null || receiver == null || req["key"] != sha512(sender.name + "KEY_SALT_PLACEHOLDER")
            || amount <= 0 || sender.balance < amount) return "Failed"
        sender.balance -= amount
        transfers.getOrPut(receiver.name) { mutableListOf() } += mapOf("sender" to sender.name, "amount" to amount.toString())
        return "Success"
    }

    private fun sha512(text: String) =
        MessageDigest.getInstance("SHA-512").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private var running: Backend? = null

        /** The one server of this class loader, started at the first call; the app is pointed at it. */
        fun start(): Backend = running ?: Backend().also {
            running = it
            System.setProperty("melvelin.baseUrl", it.baseUrl)
        }
    }
}
