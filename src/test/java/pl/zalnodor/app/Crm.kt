package pl.zalnodor.app

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The CRM stand-in (stubs/crm.py) on a free port of this machine, for one test or one start:
 * points the app at it (`pl.zalnodor.crm`) and collects the request lines it prints.
 */
class Crm : AutoCloseable {
    private val proc = ProcessBuilder(
        "python3", "stubs/crm.py", "--port", "0", "--cert", "target/tls.pem", "--data", "stubs/data.json",
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val url: String
    val requests = CopyOnWriteArrayList<String>()
    val pid get() = proc.pid()

    init {
        val out = proc.inputStream.bufferedReader(Charsets.UTF_8)
        url = out.readLine()?.removePrefix("listening ") ?: error("the CRM stand-in did not start")
        thread(isDaemon = true) { out.forEachLine { requests += it } }
        System.setProperty("pl.zalnodor.crm", url)
    }

    /** Request lines that start with [prefix] (e.g. "POST /api/widget/action 200"). */
    fun seen(prefix: String) = requests.filter { it.startsWith(prefix) }

    override fun close() {
        proc.destroy()
        proc.waitFor()
    }
}
