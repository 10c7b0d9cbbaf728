package com.torrolix.alarm

/** 서버·데이터 주소. */
object ServerConfig {
    /**
     * These constants are compiled into the app and readable by anyone holding the APK.
     */
    const val LIQ = "http://203.0.113.10:5023"
    const val LIQ_PW = "<LIQ_PASSWORD>"

    const val CHAT = "https://app.reminder-backend.example/c"
    const val SECRET = "<API_SECRET>"

    const val DATA = "https://app.reminder-backend.example/d"

    const val BASE = "https://app.reminder-backend.example"
}
