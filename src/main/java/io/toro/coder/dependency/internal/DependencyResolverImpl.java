/*
 * Resolves file references across packages and notifies listeners when a package's configuration
 * changes. resolveDependency finds the file, then checks through the injected package manager
 * whether the file's package is the caller's own package or a dependency. Listeners sit in one
 * multimap shared by the registration methods and the event handler, and every access synchronizes
 * on that map. handleEvent runs for the package-changed topic and calls the listeners of the
 * changed package and of each package the manager reports as depending on it.
 * setIntegratePackageManager must run before resolving or handling events.
 */
package io.toro.coder.dependency.internal;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import io.toro.coder.dependency.DependencyResolver;
import io.toro.coder.dependency.Resolution;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.xtend.common.annotations.Logger;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageConfigEventType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.LoggerFactory;

@Logger
@Component(property = { "event.topics=coder/integrate/package/changed" })
@SuppressWarnings("all")
public class DependencyResolverImpl implements DependencyResolver, EventHandler {
  // Null until the declarative services runtime calls setIntegratePackageManager.
  @Extension
  private IntegratePackageManager packageManager;

  /**
   * Listeners keyed by instance name followed by package name.
   */
  private Multimap<String, Runnable> listeners = HashMultimap.<String, Runnable>create();

  @Reference
  public void setIntegratePackageManager(final IntegratePackageManager manager) {
    this.packageManager = manager;
  }

  @Override
  public Resolution resolveDependency(final String instanceName, final String packageName, final IPath relativePath) {
    // Each argument is required, and a null throws NullPointerException with the given message
    // before any lookup takes place.
    Objects.<String>requireNonNull(instanceName, "null instanceName");
    Objects.<String>requireNonNull(packageName, "null packageName");
    Objects.<IPath>requireNonNull(relativePath, "null relativePath");
    final Predicate<IResource> _function = (IResource it) -> {
      return (it instanceof IFile);
    };
    // Folders and other non-file resources are filtered out, so a path that names a folder gives
    // NOT_FOUND with a null path.
    final Optional<IResource> resource = CoderResourceUtil.findResource(instanceName, packageName, relativePath).filter(_function);
    boolean _isPresent = resource.isPresent();
    boolean _not = (!_isPresent);
    if (_not) {
      return new DefaultResolution(Resolution.Status.NOT_FOUND, null);
    }
    final IResource resourceValue = resource.get();
    final IFile file = ((IFile) resourceValue);
    // The owning package is read from the found file's own path rather than taken from the caller.
    final String dependencyName = CoderResourceUtil.getIntegratePackageName(file.getFullPath());
    // Example: a caller in package "orders" that finds a file owned by "orders" gets RESOLVED
    // without asking the manager. A file owned by "billing" gives MISSING_DEPENDENCY unless
    // hasPackageDependency(instance, "orders", "billing", false) returns true. Both results carry
    // the file's full path.
    if (((!com.google.common.base.Objects.equal(dependencyName, packageName)) && (!this.packageManager.hasPackageDependency(instanceName, packageName, dependencyName, false)))) {
      final IPath path = file.getFullPath();
      return new DefaultResolution(Resolution.Status.MISSING_DEPENDENCY, path);
    } else {
      final IPath resolvedPath = file.getFullPath();
      return new DefaultResolution(Resolution.Status.RESOLVED, resolvedPath);
    }
  }

  @Override
  public void addDependencyListener(final String instanceName, final String packageName, final Runnable callback) {
    synchronized (this.listeners) {
      // The key is the plain concatenation of instance name and package name, the same form that
      // handleEvent builds. A HashMultimap stores a repeated key and callback pair only once.
      this.listeners.put((instanceName + packageName), callback);
    }
  }

  @Override
  public void removeDependencyListener(final String instanceName, final String packageName, final Runnable callback) {
    synchronized (this.listeners) {
      // Removes only this exact callback under the key, so other callbacks for the same package
      // stay registered.
      this.listeners.remove((instanceName + packageName), callback);
    }
  }

  @Override
  public void handleEvent(final Event event) {
    final String topic = event.getTopic();
    boolean _equal = com.google.common.base.Objects.equal(topic, "coder/integrate/package/changed");
    if (_equal) {
      final Object _property = event.getProperty("packageEventType");
      // Events that carry no PackageConfigEventType under packageEventType are ignored, and any
      // value of that type triggers notification.
      if ((_property instanceof PackageConfigEventType)) {
        final String instanceName = ((String) event.getProperty("projectName"));
        final String packageName = ((String) event.getProperty("packageName"));
        // This call runs outside the lock, while the filter below still calls the manager with the
        // lock held.
        final List<Package> packages = this.packageManager.getPackages(instanceName);
        // The lock is held while listeners run, so registrations from other threads wait until
        // every callback has finished.
        synchronized (this.listeners) {
          // Notify the changed package and every package depending on it
          final Functions.Function1<Package, Boolean> _function = (Package it) -> {
            return Boolean.valueOf((
              com.google.common.base.Objects.equal(it.name(), packageName) || this.packageManager.hasPackageDependency(instanceName, it.name(), packageName, true)));
          };
          final Consumer<Package> _function_1 = (Package it) -> {
            final String _name = it.name();
            final String _plus = (instanceName + _name);
            final Consumer<Runnable> _function_2 = (Runnable listener) -> {
              try {
                listener.run();
              } catch (final Throwable _t) {
                // An Exception from one listener is logged, and the remaining listeners still run.
                if (_t instanceof Exception) {
                  final Exception e = (Exception)_t;
                  DependencyResolverImpl.logger.error("Error calling dependency listener", e);
                } else {
                  // Errors and other throwables that are not Exceptions propagate unchecked and
                  // stop notification of the listeners not yet called.
                  throw Exceptions.sneakyThrow(_t);
                }
              }
            };
            this.listeners.get(_plus).forEach(_function_2);
          };
          IterableExtensions.<Package>filter(packages, _function).forEach(_function_1);
        }
      }
    }
  }

  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DependencyResolverImpl.class);
}
