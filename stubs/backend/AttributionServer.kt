// Stand-in for the attribution backend on 127.0.0.1: binds are kept, reports answered from the channel table.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class AttributionServer(tableJson: String = File("stubs/channels.json").readText(), port: Int = 0) {
    private val table = JsonParser.parseString(tableJson).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val binds = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.bufferedReader().readText()
            val entry = if (path.startsWith("/api/bind")) JsonObject().also { binds += body } else {
                JsonParser.parseString(body).asJsonObject.entrySet().firstNotNullOfOrNull { (_, value) ->
                    if (value.isJsonPrimitive && value.asJsonPrimitive.isString) table.getAsJsonObject(value.asString) else null
                }
            }
            val answer = if (entry == null) """{"code":404,"msg":"no channel matches","data":{}}""" else """{"code":0,"msg":"ok","data":$entry}"""
            println("$path $body -> $answer")
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val table = File(args.getOrElse(1) { "stubs/channels.json" }).readText()
    println("attribution backend stand-in on " + AttributionServer(table, args.getOrNull(0)?.toInt() ?: 8080).url)
}
