/*
 * Holds one stored note's fields, as Storage reads and writes them.
 */
package com.welrivel.calux

data class NoteItem(val id: String, val title: String, val content: String, val category: String, val updatedAt: Long)
