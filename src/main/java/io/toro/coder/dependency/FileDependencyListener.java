/*
 * Wraps a callback so that it runs whenever the resolver notifies the instance and package that
 * contain a given file. The constructor registers this listener under keys taken from the file's
 * full path. setFile moves that registration to another file, and dispose removes it. When the
 * resolver calls run, run forwards to the callback.
 */
package io.toro.coder.dependency;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;

public class FileDependencyListener implements Runnable {
  private final DependencyResolver resolver;

  private final Runnable callback;

  @Accessors(AccessorType.PUBLIC_SETTER)
  private IFile file;

  public FileDependencyListener(final DependencyResolver resolver, final IFile file, final Runnable callback) {
    this.resolver = Objects.requireNonNull(resolver, "null resolver");
    this.file = Objects.requireNonNull(file, "null file");
    this.callback = Objects.requireNonNull(callback, "null callback");
    final String instanceName = CoderResourceUtil.getInstanceName(file.getFullPath());
    final String packageName = CoderResourceUtil.getIntegratePackageName(file.getFullPath());
    // Registration happens inside the constructor, so the listener is live as soon as it is built
    // and keeps receiving notifications until dispose is called.
    resolver.addDependencyListener(instanceName, packageName, this);
  }

  @Override
  public void run() {
    if ((this.callback != null)) {
      this.callback.run();
    }
  }

  /**
   * Keys are recomputed from the current file. setFile moves the registration with the file, so
   * these keys match the ones used at registration.
   */
  public void dispose() {
    final String instanceName = CoderResourceUtil.getInstanceName(this.file.getFullPath());
    final String packageName = CoderResourceUtil.getIntegratePackageName(this.file.getFullPath());
    this.resolver.removeDependencyListener(instanceName, packageName, this);
  }

  /**
   * The listener is unregistered before the field is reassigned, because dispose builds its keys
   * from the current file. Reversing the order would leave the old registration in place and add a
   * second one.
   */
  public void setFile(final IFile file) {
    this.dispose();
    this.file = file;
    this.resolver.addDependencyListener(CoderResourceUtil.getInstanceName(file.getFullPath()), CoderResourceUtil.getIntegratePackageName(file.getFullPath()), this);
  }
}
