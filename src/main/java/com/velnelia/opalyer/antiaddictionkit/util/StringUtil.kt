package com.velnelia.opalyer.antiaddictionkit.util

object StringUtil {
    /** 4-16 characters, the first a letter or digit. */
    fun checkPassword(pwd: String): Boolean = Regex("^[A-Za-z0-9].{3,15}$").matches(pwd)
}
