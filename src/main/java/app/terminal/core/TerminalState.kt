/*
 * Bundles what one printing session needs: the default Realm, its CodeSnippet count read once at
 * construction, a Random, an index set and print progress.
 */
package app.terminal.core

import java.util.Random

import app.terminal.core.model.CodeSnippet
import io.realm.Realm

class TerminalState {

    val realm: Realm = Realm.getDefaultInstance()
    // Snippet ids run from 0 to count - 1
    val count = realm.where(CodeSnippet::class.java).count()
    val random = Random()
    val usedIndices = HashSet<Int>()

    // The snippet being printed, and how far it is printed
    var text = ""
    var position = 0
    // Characters printed per keystroke
    var speed = 2
}
