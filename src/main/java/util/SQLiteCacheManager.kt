/*
 * Keeps a persistent mapping from arbitrary keys to generated filenames in a SQLite file, so the
 * same key gets the same name across runs. The object's init creates the table before any lookup
 * runs. generateUniqueFilename then reads or inserts rows through the FileNames table definition.
 */
package util

import org.ktorm.database.Database
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.insert
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.where
import org.ktorm.schema.Table
import org.ktorm.schema.varchar
import java.io.File
import java.util.UUID

object SQLiteCacheManager {

    /**
     * Connects to "cache.db" in the working directory.
     */
    private val database = Database.connect("jdbc:sqlite:cache.db")

    object FileNames : Table<Nothing>("filenames") {
        val key = varchar("key")
        val filename = varchar("filename")
    }

    init {
        createTableIfNotExists()
    }

    private fun createTableIfNotExists() {
        database.useConnection { conn ->
            conn.createStatement().use { statement ->
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS filenames (
                        key TEXT PRIMARY KEY,
                        filename TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }
    }

    /**
     * A key already stored returns its saved name. Otherwise a random UUID is drawn until no file
     * with that name exists in the working directory. The UUID is then inserted with the key and
     * returned. For example, the first call with "a" stores and returns a new UUID, and later
     * calls with "a" return that same UUID.
     */
    fun generateUniqueFilename(key: String): String {
        val existingFilename = database.from(FileNames)
            .select(FileNames.filename)
            .where { FileNames.key eq key }
            .map { it[FileNames.filename] }
            .firstOrNull()

        if (existingFilename != null) {
            return existingFilename
        } else {
            var uniqueFilename: String
            do {
                uniqueFilename = UUID.randomUUID().toString()
            } while (File(uniqueFilename).exists())

            database.insert(FileNames) {
                set(it.key, key)
                set(it.filename, uniqueFilename)
            }

            return uniqueFilename
        }
    }
}
