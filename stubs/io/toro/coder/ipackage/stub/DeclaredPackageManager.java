/*
 * Keeps declared packages per instance in declaration order. An unknown instance or package gives
 * an empty list or false. Transitive checks recurse through the declared sets.
 */
package io.toro.coder.ipackage.stub;

import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.martini.ipackage.Package;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the IDE's package manager service: answers from the packages and direct
 * dependencies that the start declares for each instance.
 */
public class DeclaredPackageManager implements IntegratePackageManager {
  private final Map<String, Map<String, Set<String>>> instances = new LinkedHashMap<>();

  public synchronized void declarePackage(final String instanceName, final String packageName, final Set<String> dependencies) {
    this.instances.computeIfAbsent(instanceName, (String it) -> new LinkedHashMap<>()).put(packageName, dependencies);
  }

  @Override
  public synchronized List<Package> getPackages(final String instanceName) {
    return this.instances.getOrDefault(instanceName, Map.of()).keySet().stream().map(Package::new).collect(Collectors.toList());
  }

  @Override
  public synchronized boolean hasPackageDependency(final String instanceName, final String packageName, final String dependencyName, final boolean transitive) {
    for (final String dependency : this.instances.getOrDefault(instanceName, Map.of()).getOrDefault(packageName, Set.of())) {
      if (dependency.equals(dependencyName) || (transitive && this.hasPackageDependency(instanceName, dependency, dependencyName, true))) {
        return true;
      }
    }
    return false;
  }
}
