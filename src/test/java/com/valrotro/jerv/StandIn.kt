/*
 * Starts stubs/JervServer.java, the stand-in JERV server, once per test JVM, with one account, and
 * points NativeApi at it through the jerv.baseUrl system property.
 */
package com.valrotro.jerv

import java.io.File

object StandIn {
    const val EMAIL = "ada@jerv.test"
    const val PASSWORD = "secret"

    private val baseUrl: String by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/JervServer.java", "0", "$EMAIL:$PASSWORD")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine()
    }

    fun use() {
        System.setProperty("jerv.baseUrl", baseUrl)
    }
}
