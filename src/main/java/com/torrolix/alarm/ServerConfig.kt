package com.torrolix.alarm

/** 서버·데이터 주소. */
object ServerConfig {
    /**
     * Every client reads its host and secret here. Each value is read at every access from a JVM
     * system property (inder.*), so a host such as the tests can point the app at its stand-ins;
     * the literal after ?: is the default, compiled into the app and readable by anyone holding
     * the APK.
     */
    val LIQ get() = System.getProperty("inder.liq") ?: "http://203.0.113.10:5023"
    val LIQ_PW get() = System.getProperty("inder.liq_pw") ?: "<LIQ_PASSWORD>"

    val CHAT get() = System.getProperty("inder.chat") ?: "$BASE/c"
    val SECRET get() = System.getProperty("inder.secret") ?: "<API_SECRET>"

    val DATA get() = System.getProperty("inder.data") ?: "$BASE/d"

    const val BASE = "https://app.reminder-backend.example"

    /** 서버 차트 페이지 (ChartView) */
    val CHART get() = System.getProperty("inder.chart") ?: "https://feed.example/data"
    /** 공개 시세 API (PriceFetcher) */
    val BYBIT get() = System.getProperty("inder.bybit") ?: "https://api.bybit.com"
    val BINANCE get() = System.getProperty("inder.binance") ?: "https://fapi.binance.com"
}
