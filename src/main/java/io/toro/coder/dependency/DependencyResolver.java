/*
 * Declares a service that resolves a relative path within an instance and package into a
 * Resolution, and keeps callbacks registered per instance and package name.
 */
package io.toro.coder.dependency;

import org.eclipse.core.runtime.IPath;

public interface DependencyResolver {
  public abstract Resolution resolveDependency(final String instanceName, final String packageName, final IPath relativePath);

  public abstract void addDependencyListener(final String instanceName, final String packageName, final Runnable runnable);

  public abstract void removeDependencyListener(final String instanceName, final String packageName, final Runnable runnable);
}
