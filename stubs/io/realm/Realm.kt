// Stand-in for Realm Java: its native core doesn't run on a desktop JVM, so this store keeps objects in memory.
package io.realm

import android.content.Context

abstract class RealmObject

class Realm private constructor() {

    private val objects = ArrayList<RealmObject>()

    /**
     * Runs the block directly with no rollback, whereas Realm Java cancels the transaction when
     * the block throws.
     */
    fun executeTransaction(transaction: (Realm) -> Unit) = transaction(this)

    fun insert(item: RealmObject) {
        objects.add(item)
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(objects.filterIsInstance(clazz))

    companion object {

        private lateinit var defaultInstance: Realm

        // Each start of the app begins with an empty store
        fun init(context: Context) {
            defaultInstance = Realm()
        }

        fun getDefaultInstance() = defaultInstance
    }
}

class RealmQuery<E : RealmObject>(private val results: List<E>) {

    fun equalTo(fieldName: String, value: Int) = RealmQuery(results.filter {
        it.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }.get(it) == value
    })

    fun findFirst() = results.firstOrNull()

    fun count() = results.size.toLong()
}
