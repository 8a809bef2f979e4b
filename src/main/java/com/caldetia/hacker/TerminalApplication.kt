/*
 * Loads the bundled snippet asset into Realm on every process start, before any activity runs, so
 * TerminalState's count sees every snippet.
 */
package com.caldetia.hacker

import android.app.Application

import app.terminal.core.model.CodeSnippet
import io.realm.Realm

class TerminalApplication : Application() {

    // Fills the snippet store before MainActivity's TerminalState reads it; ids run from 0
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // Splitting at each line that is exactly "%" turns "a\n%\nb" into "a\n" and "b", and the %
        // line is dropped.
        val snippets = assets.open("snippets.txt").reader().readText().split(Regex("(?m)^%\n"))
        Realm.getDefaultInstance().executeTransaction { realm ->
            snippets.forEachIndexed { id, text -> realm.insert(CodeSnippet(id, text)) }
        }
    }
}
