/*
 * Immutable Resolution value. The constructor stores the status and path as given, with no checks,
 * and the getters return them unchanged, so a null path reaches callers as null.
 */
package io.toro.coder.dependency.internal;

import io.toro.coder.dependency.Resolution;

import org.eclipse.core.runtime.IPath;

/**
 * A resolution holding the status and path that it was given.
 */
public class DefaultResolution implements Resolution {
  private final Resolution.Status status;

  private final IPath path;

  public DefaultResolution(final Resolution.Status status, final IPath path) {
    this.status = status;
    this.path = path;
  }

  @Override
  public Resolution.Status getStatus() {
    return this.status;
  }

  @Override
  public IPath getPath() {
    return this.path;
  }
}
