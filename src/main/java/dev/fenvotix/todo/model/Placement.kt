package dev.fenvotix.todo.model

/** Где задача живёт: во входящих, на конкретной дате или в «Когда-нибудь». */
enum class Placement { INBOX, SCHEDULED, SOMEDAY }
