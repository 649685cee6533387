/*
 * Three plain choices, CANCEL, ADD and DELETE, with no behaviour attached.
 */
package com.torneren.app.net

enum class LegacyImportChoice { CANCEL, ADD, DELETE }
