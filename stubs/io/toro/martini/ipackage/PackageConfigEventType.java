/*
 * Only UPDATED is defined, the one kind this code sends.
 */
package io.toro.martini.ipackage;

/**
 * Stand-in for the package server's kinds of package configuration change.
 */
public enum PackageConfigEventType {
  UPDATED;
}
