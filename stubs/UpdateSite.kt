// Stand-in for the update site https://updates.example/: an HTTPS server on 127.0.0.1:443 that serves the files of
// a folder and answers 404 for the rest. Its key store, stubs/updates.p12 (password changeit), is the tests' trust store.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateSite {
    fun start(root: File): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/updates.p12").inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
            createSSLEngine() // sets the curves up while Robolectric's Conscrypt is installed
        }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val body = File(root, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
                // A length of -1 tells HttpsServer that no body follows, so a missing path or a
                // folder gets an empty 404.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let(exchange.responseBody::write)
                exchange.close()
            }
            start()
        }
    }
}
