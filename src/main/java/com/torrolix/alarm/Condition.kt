package com.torrolix.alarm

/** 알림 트리거 조건: 가격이 지정값 이상/이하에 도달할 때. [id]는 저장용 식별자. */
enum class Condition(val id: String, val label: String) {
    ABOVE("above", "이상 도달 시"),
    BELOW("below", "이하 도달 시");

    companion object {
        /** 알 수 없는 id 는 ABOVE 로 처리한다. */
        fun byId(id: String?): Condition = values().firstOrNull { it.id == id } ?: ABOVE
    }
}
