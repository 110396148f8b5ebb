package dev.fenvotix.todo.shared;

public final class R {
    private R() {}
}
