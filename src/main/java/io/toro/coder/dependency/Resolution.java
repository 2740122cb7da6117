package io.toro.coder.dependency;

import org.eclipse.core.runtime.IPath;

/**
 * A resolution of a file dependency.
 */
@SuppressWarnings("all")
public interface Resolution {
  /**
   * The status of the resolution.
   */
  public abstract Resolution.Status getStatus();

  /**
   * The path of the resolved resource, if any.
   */
  public abstract IPath getPath();

  /**
   * DependencyResolverImpl pairs NOT_FOUND with a null path. The other two statuses carry the
   * file's full workspace path.
   */
  public static enum Status {
    /**
     * The resource was not found.
     */
    NOT_FOUND,
    /**
     * The resource exists, but its package is not declared as a dependency.
     */
    MISSING_DEPENDENCY,
    /**
     * The resource exists in the same package or in a declared dependency.
     */
    RESOLVED;
  }
}
