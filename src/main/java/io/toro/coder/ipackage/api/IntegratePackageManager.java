/*
 * Service contract keyed by instance name. The example runtime registers DeclaredPackageManager
 * under this interface, so a lookup of this service type there gets answers from the packages
 * declared by link().
 */
package io.toro.coder.ipackage.api;

import io.toro.martini.ipackage.Package;

import java.util.List;

/**
 * The IDE's package manager service: the packages of an instance and their declared dependencies.
 */
public interface IntegratePackageManager {
  public abstract List<Package> getPackages(final String instanceName);

  /**
   * True when packageName declares dependencyName as a dependency or, if transitive, reaches it
   * through the packages that it depends on.
   */
  public abstract boolean hasPackageDependency(final String instanceName, final String packageName, final String dependencyName, final boolean transitive);
}
