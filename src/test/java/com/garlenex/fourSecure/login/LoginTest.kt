package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun logsInToTheMainScreen() {
        val main = login()
        assertEquals(MainActivity::class.java, main.javaClass)
    }
}
