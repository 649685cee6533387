/*
 * Three levels; their declaration order sets ordinal values and comparison order.
 */
package com.torneren.app.plan

enum class Level { BEGINNER, INTERMEDIATE, ADVANCED }
