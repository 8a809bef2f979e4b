/*
 * Robolectric tests drive MainActivity from outside. They type into inputWatcher, tap views, fire
 * menu items and advance the main looper's clock, then compare the screen with snippets read
 * straight from Realm. The snippet text comes from the asset, so the checks use prefixes, lengths
 * and membership rather than fixed strings. Each test starts its own activity through start().
 */
package com.caldetia.hacker

import android.app.Activity
import android.os.Looper
import android.view.View
import java.time.Duration

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import app.terminal.core.model.CodeSnippet
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() carries the activity through create, start and resume, so it is on screen and its
     * first toast has been shown.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Advances the paused main looper's clock and runs every task that falls due within millis,
     * such as the cursor blink.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Each appended character counts as one keystroke to the activity's watcher.
     */
    private fun type(activity: MainActivity, keys: Int) = repeat(keys) { activity.inputWatcher.append("x") }

    // The code on screen without the blinking cursor (the snippets hold no "|")
    private fun code(activity: MainActivity) = activity.codeEdit.text.toString().removeSuffix("|")

    /**
     * Rebuilds the snippets in id order by querying each id from 0 to count - 1, so ids must run
     * from 0 with no gaps.
     */
    private fun snippets(): List<String> {
        val realm = Realm.getDefaultInstance()
        return (0 until realm.where(CodeSnippet::class.java).count().toInt())
            .map { realm.where(CodeSnippet::class.java).equalTo("id", it).findFirst()!!.text }
    }

    /**
     * Sets the private keyboardShown flag by reflection, so a test can choose the tap branch
     * without a real soft keyboard.
     */
    private fun setKeyboardShown(activity: MainActivity, shown: Boolean) =
        MainActivity::class.java.getDeclaredField("keyboardShown").apply { isAccessible = true }.setBoolean(activity, shown)

    @Test
    fun startsWithTitleBlinkingCursorHintOnceAndFocus() {
        val activity = start().get()
        assertEquals("Terminal", activity.toolbar.title)
        assertEquals("|", activity.codeEdit.text.toString())
        assertEquals("Touch anywhere on the screen to toggle fullscreen mode", ShadowToast.getTextOfLatestToast())
        // After 500 ms the blink has removed the cursor and left the screen empty.
        idle(500)
        assertEquals("", activity.codeEdit.text.toString())
        assertTrue(activity.inputWatcher.hasFocus())
        // A second launch must not add a toast, so the count stays at 1 and the hint shows only
        // once.
        start()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun keystrokePrintsTheStartOfASnippet() {
        val activity = start().get()
        type(activity, 2)
        // At the default speed of 2, two keystrokes print 4 characters.
        assertEquals(4, code(activity).length)
        assertTrue(snippets().any { it.startsWith(code(activity)) })
    }

    @Test
    fun snippetsPrintWholeAndEachOnceBeforeAnyRepeats() {
        val activity = start().get()
        val unseen = snippets().toMutableList()
        // At 2 characters a keystroke, a snippet of length L takes (L + 1) / 2 keystrokes. A
        // 5-character snippet takes 3, and the sum covers printing each snippet once.
        type(activity, unseen.sumOf { (it.length + 1) / 2 })
        var rest = code(activity)
        // Peels known snippets off the front. A repeat is already gone from unseen, so first
        // throws NoSuchElementException and the test fails.
        while (rest.isNotEmpty()) {
            val snippet = unseen.first { rest.startsWith(it) }
            unseen.remove(snippet)
            rest = rest.removePrefix(snippet)
        }
        assertTrue(unseen.isEmpty())
    }

    @Test
    fun clearCodeEmptiesScreenAndNextKeystrokeStartsASnippet() {
        val activity = start().get()
        type(activity, 3)
        // Fires the Clear menu item as if it had been tapped.
        activity.toolbar.menu.performIdentifierAction(R.id.item_clear_code, 0)
        assertEquals("", code(activity))
        type(activity, 1)
        assertTrue(snippets().any { it.startsWith(code(activity)) })
    }

    @Test
    fun tapTogglesFullScreenByKeyboardState() {
        val activity = start().get()
        // While the keyboard counts as shown, a tap on codeEdit should hide the action bar and set
        // only the fullscreen flag.
        setKeyboardShown(activity, true)
        activity.codeEdit.performClick()
        idle(300)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.window.decorView.systemUiVisibility)
        // While it counts as hidden, a tap on rootView should restore the bar and clear every
        // flag.
        setKeyboardShown(activity, false)
        activity.rootView.performClick()
        idle(300)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(0, activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun rotationKeepsCodeWithoutStrayCursor() {
        val controller = start()
        type(controller.get(), 3)
        val old = controller.get()
        val shown = code(old)
        val activity = controller.recreate().get()
        // Runs whatever recreation has already queued.
        idle(0)
        // The old screen's blink loop stops with it
        val oldText = old.codeEdit.text.toString()
        idle(400)
        assertEquals(oldText, old.codeEdit.text.toString())
        // Restoring inputWatcher counts as a keystroke, so a new chunk may follow the kept code
        val text = activity.codeEdit.text.toString()
        assertTrue(text.startsWith(shown))
        // A cursor may remain only as the last character.
        assertFalse(text.dropLast(1).contains("|"))
    }

    @Test
    fun settingsChangeSpeedSizeTitleAndScreenOn() {
        val main = start().get()
        main.toolbar.menu.performIdentifierAction(R.id.item_settings, 0)
        // Settings is started for a result, and replaying RESULT_OK below is what makes
        // MainActivity reapply the preferences.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        val fragment = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        // ListPreference values are strings, so speed and size are set as text.
        fragment.findPreference<ListPreference>("pref_code_speed")!!.value = "4"
        fragment.findPreference<ListPreference>("pref_code_size")!!.value = "3"
        fragment.findPreference<EditTextPreference>("pref_toolbar_title")!!.text = "Root"
        fragment.findPreference<SwitchPreferenceCompat>("pref_screen_on")!!.isChecked = true
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        type(main, 1)
        // Speed "4" makes one keystroke print 4 characters.
        assertEquals(4, code(main).length)
        // Size "3" is expected to give a text size of 16.
        assertEquals(16f, main.codeEdit.textSize)
        assertEquals("Root", main.toolbar.title)
        assertTrue(main.codeEdit.keepScreenOn)
    }
}
