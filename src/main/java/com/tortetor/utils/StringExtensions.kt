@file:JvmName("StringExtensions")

package com.tortetor.utils

// Kotlin access to the string helpers of StringUtilsKt (a Java class, which Kotlin cannot import
// as top-level functions or call as extensions).

fun localize(key: String): String = StringUtilsKt.localize(key)

fun CharSequence?.isValidEmail(): Boolean = StringUtilsKt.isValidEmail(this)

fun String.sha256(): String = StringUtilsKt.sha256(this)

@JvmName("sha256Of")
fun sha256(input: String): String = StringUtilsKt.sha256(input)
