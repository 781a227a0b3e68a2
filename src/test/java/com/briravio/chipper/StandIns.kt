package com.briravio.chipper

import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.net.Api
import com.briravio.chipper.net.Prefs
import java.io.File
import java.nio.file.Files

/**
 * The stand-in laptop and ntfy (stubs/) started on free loopback ports for one test; the laptop
 * announces itself on [topic] when one is given.
 */
class StandIns(val password: String = "secret", topic: String = "",
               val data: File = Files.createTempDirectory("chipper-data").toFile()) : AutoCloseable {
    private val procs = mutableListOf<Process>()
    val ntfy = start("stubs/ntfy.py", "--port", "0")
    val laptop = start("stubs/laptop.py", "--port", "0", "--password", password, "--data", data.path,
        *(if (topic.isEmpty()) emptyArray() else arrayOf("--ntfy", ntfy, "--topic", topic)))

    private fun start(vararg args: String): String {
        val p = ProcessBuilder("python3", *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        procs += p
        // The first line is "... on <link>".
        return p.inputStream.bufferedReader().readLine().substringAfterLast(' ')
    }

    /** An app model whose prefs point at the laptop as its manual link, signed in when [signIn]. */
    fun model(signIn: Boolean = false): AppModel {
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        prefs.manualBase = laptop; prefs.base = laptop; prefs.ntfyServer = ntfy
        val model = AppModel(Api(prefs))
        if (signIn) kotlinx.coroutines.runBlocking { check(model.api.login(password) == null); model.signedIn = true }
        return model
    }

    override fun close() {
        procs.forEach { it.destroy() }
        data.deleteRecursively()
    }
}
