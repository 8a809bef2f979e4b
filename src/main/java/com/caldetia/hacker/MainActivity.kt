/*
 * Imitates a terminal typing code: each edit to the hidden inputWatcher field appends the next few
 * characters of a stored code snippet to codeEdit. terminalState carries the current snippet, read
 * position, chunk speed and the snippet ids already shown from one keystroke to the next. A
 * handler loop blinks a trailing "|" cursor, so every write to codeEdit checks cursorVisible to
 * keep that bar as the last character. Taps switch between a keyboard-and-toolbar mode and a full
 * screen mode, and the settings are applied again when the settings screen returns.
 */
package com.caldetia.hacker

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import app.terminal.core.TerminalState
import app.terminal.core.model.CodeSnippet

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), TextWatcher {
    
    // Survives between keystrokes; an empty text is the signal to draw a new random snippet on the
    // next change.
    private val terminalState = TerminalState()
    // Main-looper handler shared by the blinker and the show and hide runnables, so any of them
    // can be cancelled with removeCallbacks.
    private val handler = Handler(Looper.getMainLooper())

    // True exactly while codeEdit ends with the "|" cursor character; any code that rewrites
    // codeEdit must strip and re-add it.
    private var cursorVisible = false

    private var keyboardShown = false

    private val cursorBlinker = object : Runnable {

        // Each run either removes the last character, assumed to be the bar, or appends one, and
        // then reposts itself, so one blink cycle takes 800 ms.
        override fun run() {
            codeEdit.text = if (cursorVisible) {
                codeEdit.text.subSequence(0, codeEdit.text.length - 1).toString()
            } else {
                codeEdit.text.toString() + "|"
            }
            cursorVisible = !cursorVisible
            handler.postDelayed(this, 400)
        }
    }

    private var fullScreen = false

    // Setting systemUiVisibility back to 0 brings the status bar back; toggleFullScreen runs this
    // 300 ms after a tap.
    private val showUiRunnable = Runnable {
        supportActionBar?.show()
        window.decorView.systemUiVisibility = 0
    }

    private val hideUiRunnable = Runnable {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        supportActionBar?.title = "Terminal"

        // The keyboard counts as shown when it takes more than 500px of the screen
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView.height
            // Example: a 1920 px root view with a 1200 px visible frame gives 720, which is over
            // 500, so the keyboard counts as shown.
            val keypadHeight = screenHeight - (r.bottom - r.top)
            keyboardShown = keypadHeight > 500
        }

        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(KEY_CURRENT_CODE)) {
                // The saved text never includes the cursor bar, and cursorVisible starts false, so
                // the blinker can add the bar again cleanly.
                codeEdit.text = bundle.getString(KEY_CURRENT_CODE)
                scrollView.scrollTo(0, bundle.getInt(KEY_SCROLL_POSITION))
            }
        }

        // Only the fact that inputWatcher changed matters; its contents are never read.
        inputWatcher.addTextChangedListener(this)

        // Must be set here because onPostCreate reads the hint flag from it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        applyPreferences()

        // The same toggle is attached to every layer of the screen, so a tap anywhere switches the
        // mode.
        rootView.setOnClickListener {
            toggleFullScreen(this)
        }
        scrollView.setOnClickListener {
            toggleFullScreen(this)
        }
        scrollChild.setOnClickListener {
            toggleFullScreen(this)
        }
        codeEdit.setOnClickListener {
            toggleFullScreen(this)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.item_settings -> {
                // The same request code is checked in onActivityResult to apply preferences again.
                startActivityForResult(Intent(this, SettingsActivity::class.java), 911)
                return true
            }
            R.id.item_clear_code -> {
                // Keeps a visible bar, so the blinker's next step removes "|" rather than a
                // character of code.
                codeEdit.text = if (cursorVisible) "|" else ""
                // An empty text makes the next keystroke draw a snippet, and clearing usedIndices
                // makes every id available again.
                terminalState.apply {
                    text = ""
                    position = 0
                    usedIndices.clear()
                }
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        with(terminalState) {
            if (text.isEmpty()) {
                // Draws ids in [0, count) until it finds an unused one, but stops retrying once
                // usedIndices holds count entries, so repeats are allowed after every id is used.
                var randomId = random.nextInt(this.count.toInt())
                while (usedIndices.contains(randomId) && usedIndices.size < this.count) {
                    randomId = random.nextInt(this.count.toInt())
                }
                // If no snippet has that id, text stays empty, this keystroke prints nothing, and
                // the next one draws again.
                text = realm.where(CodeSnippet::class.java)
                    .equalTo("id", randomId).findFirst()?.text ?: ""
                usedIndices.add(randomId)
            }
            // Example with a text of length 5 and speed 2: the calls print "ab" and "cd", then "e"
            // with a reset, because 4 + 2 < 5 is false.
            val chunk = if (position + speed < text.length) {
                text.substring(position, position + speed).also {
                    position += speed
                }
            } else {
                if (position < text.length) {
                    text.substring(position, text.length).also {
                        position = 0
                        text = ""
                    }
                } else {
                    position = 0
                    text = ""
                    ""
                }
            }
            val currentText = codeEdit.text.toString()
            codeEdit.text = if (cursorVisible) {
                // Removes the bar, appends the chunk and puts the bar back at the end.
                currentText.substring(0, currentText.length - 1) + chunk + "|"
            } else {
                currentText + chunk
            }
            scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reads the settings again whenever this request returns, whatever resultCode is.
        if (requestCode == 911) {
            applyPreferences()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    fun applyPreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The speed is stored as a string and parsed, so a value that is not a number throws here.
        terminalState.speed = preferences.getString("pref_code_speed", "2")!!.toInt()
        // Sizes 1 to 3 map to 12, 14 and 16 sp; any other value leaves the text size unchanged.
        when (preferences.getString("pref_code_size", "1")!!.toInt()) {
            1 -> codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            2 -> codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            3 -> codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        toolbar.title = preferences.getString("pref_toolbar_title", "Terminal")
        codeEdit.keepScreenOn = preferences.getBoolean("pref_screen_on", false)
    }

    companion object {

        private const val KEY_CURRENT_CODE = "KEY_CURRENT_CODE"
        private const val KEY_SCROLL_POSITION = "KEY_SCROLL_POSITION"
        private const val KEY_IS_FULL_SCREEN = "KEY_IS_FULL_SCREEN"
        private const val KEY_IS_KEYBOARD_SHOWN = "KEY_IS_KEYBOARD_SHOWN"
        private const val PREF_KEY_FULL_SCREEN_HINT_READ = "KEY_FULL_SCREEN_HINT_READ"

        // Shows keyboard and UI when the keyboard is hidden, otherwise hides both
        fun toggleFullScreen(mainActivity: MainActivity) {
            val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (!mainActivity.keyboardShown) {
                // Called when the keyboard is hidden, so this toggle brings it up.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY)

                mainActivity.supportActionBar?.show()
                mainActivity.rootView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                mainActivity.fullScreen = false
                // Cancels the opposite runnable so that, after quick taps, only the last chosen
                // state runs after 300 ms.
                mainActivity.handler.removeCallbacks(mainActivity.hideUiRunnable)
                mainActivity.handler.postDelayed(mainActivity.showUiRunnable, 300)
            } else {
                mainActivity.supportActionBar?.hide()
                mainActivity.fullScreen = true
                mainActivity.handler.removeCallbacks(mainActivity.showUiRunnable)
                mainActivity.handler.postDelayed(mainActivity.hideUiRunnable, 300)
                // Hides the keyboard from codeEdit's window, which counts as shown on the next
                // layout pass.
                imm.hideSoftInputFromWindow(mainActivity.codeEdit.windowToken, 0)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Starts the blink loop, which keeps reposting itself until onDestroy.
        handler.post(cursorBlinker)

        // Only checks whether the key exists, so the toast shows once per install of the
        // preferences.
        if (!sharedPreferences.contains(PREF_KEY_FULL_SCREEN_HINT_READ)) {
            Toast.makeText(this, "Touch anywhere on the screen to toggle fullscreen mode", Toast.LENGTH_LONG).show()
            sharedPreferences.edit().putBoolean(PREF_KEY_FULL_SCREEN_HINT_READ, true).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // After 500 ms, gives focus to the hidden inputWatcher and asks for the keyboard, so
        // typing reaches onTextChanged.
        inputWatcher.postDelayed({
            inputWatcher.isFocusableInTouchMode = true
            inputWatcher.requestFocus()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(inputWatcher, 0)
        }, 500)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // Drops the trailing bar when it is showing, so the saved text is only code.
        bundle.putString(KEY_CURRENT_CODE, codeEdit.text.toString().dropLast(if (cursorVisible) 1 else 0))
        bundle.putInt(KEY_SCROLL_POSITION, scrollView.scrollY)
        bundle.putBoolean(KEY_IS_FULL_SCREEN, fullScreen)
        bundle.putBoolean(KEY_IS_KEYBOARD_SHOWN, keyboardShown)
        super.onSaveInstanceState(bundle)
    }

    override fun onDestroy() {
        // Ends the self-reposting blink loop so it stops touching codeEdit once the activity is
        // destroyed.
        handler.removeCallbacks(cursorBlinker)
        super.onDestroy()
    }
}
