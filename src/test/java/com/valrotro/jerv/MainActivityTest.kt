package com.valrotro.jerv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Each job as a user runs it: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SecureSessionStore(context)

    @Before
    fun useStandIn() = StandIn.use()

    private fun signIn() = runBlocking { NativeApi.signIn(StandIn.EMAIL, StandIn.PASSWORD) }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        click("Send")
    }

    /** Answers the activity that the app started for a result, as the system picker would. */
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent) = scenario.onActivity {
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun lastSpoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun signsInStaysSignedInAndSignsOut() {
        launch().use {
            compose.onNodeWithText("Email").performTextInput(StandIn.EMAIL)
            compose.onNodeWithText("Password").performTextInput("wrong")
            click("Sign in")
            waitFor("The email or password is wrong.")
            compose.onNodeWithText("Password").performTextClearance()
            compose.onNodeWithText("Password").performTextInput(StandIn.PASSWORD)
            click("Sign in")
            waitFor("Message")
        }
        launch().use {
            waitFor("Message")
            click("Sign out")
            waitFor("Sign in")
            assertNull(store.load())
        }
        launch().use { waitFor("Sign in") }
    }

    @Test
    fun chatRepliesReplaceTheirPlaceholders() {
        store.save(signIn())
        launch().use {
            send("Hello there")
            waitFor("You said: \"Hello there\". I received 1 messages.")
            send("And again")
            waitFor("You said: \"And again\". I received 3 messages.")
            compose.onNodeWithText("JERV: …").assertDoesNotExist()
        }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndSaved() {
        val valid = signIn()
        store.save(valid.copy(accessToken = "expired"))
        launch().use {
            send("Still there?")
            waitFor("You said: \"Still there?\"")
        }
        val saved = store.load()!!
        assertNotEquals("expired", saved.accessToken)
        assertNotEquals(valid.refreshToken, saved.refreshToken)
    }

    @Test
    fun voiceFillsTheDraftAndSpeaksTheReply() {
        store.save(signIn())
        launch().use { scenario ->
            click("Settings")
            compose.onNode(isToggleable()).performClick()
            click("Voice")
            click("Speak")
            answer(scenario, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("What time is it")))
            waitFor("What time is it")
            click("Send")
            waitFor("You said")
            assertEquals("You said: \"What time is it\". I received 1 messages.", lastSpoken())
        }
    }

    @Test
    fun aPickedFileIsShownAndSentFromChat() {
        store.save(signIn())
        val uri = TestDocuments.add()
        launch().use { scenario ->
            click("Files")
            click("Choose file")
            answer(scenario, Intent().setData(uri))
            waitFor("text/plain")
            compose.onNodeWithText("notes.txt").assertExists()
            click("Use in chat")
            send("Read this")
            waitFor("You sent the file notes.txt (text/plain, 10 bytes).")

            click("Files")
            click("Choose file")
            answer(scenario, Intent().setData(Uri.parse("file:///nowhere/missing.txt")))
            waitFor("missing.txt")
        }
    }

    @Test
    fun settingsShowTheEmailAndTestTheVoice() {
        store.save(signIn())
        launch().use {
            click("Settings")
            waitFor("Signed in as ${StandIn.EMAIL}")
            click("Test voice")
            assertEquals("JERV online. Voice output is ready.", lastSpoken())
        }
    }
}
