package io.toro.martini.ipackage;

/**
 * Stand-in for the package server's package type: only its name is used here.
 */
public record Package(String name) {
}
