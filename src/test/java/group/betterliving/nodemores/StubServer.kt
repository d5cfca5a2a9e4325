package group.betterliving.nodemores

import android.content.Context

/**
 * The stand-in server (stubs/server.py) for tests: started once per JVM on a free port of
 * 127.0.0.1, stopped when the JVM exits.
 */
object StubServer {

    // Kept in a system property, which every Robolectric sandbox's class loader shares.
    private const val PORT = "stub.server.port"

    /** The stub's base address. */
    val base: String get() = "http://127.0.0.1:${port()}/"

    private fun port(): String = synchronized(System.getProperties()) {
        System.getProperty(PORT) ?: run {
            val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val port = p.inputStream.bufferedReader().readLine() ?: error("stubs/server.py didn't start")
            System.setProperty(PORT, port)
            port
        }
    }

    /** Points the app's server setting at the stub. */
    fun pointAt(c: Context) {
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).edit().putString("server", base).commit()
        // Remote reads the address through the last Context it saw; let that be this one.
        Remote.deviceId(c)
    }
}
