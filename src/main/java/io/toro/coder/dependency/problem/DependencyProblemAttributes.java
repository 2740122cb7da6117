/*
 * Holds the attribute key for a dependency problem's required package name; cannot be
 * instantiated.
 */
package io.toro.coder.dependency.problem;

public abstract class DependencyProblemAttributes {
  public final static String ATTR_REQUIRED_PACKAGE_NAME = "io.toro.coder.dependency.requiredPackageName";

  private DependencyProblemAttributes() {
  }
}
