/*
 * Realm model for one snippet; the defaults give Realm its required no-argument constructor.
 */
package app.terminal.core.model

import io.realm.RealmObject

open class CodeSnippet(var id: Int = 0, var text: String = "") : RealmObject()
