/*
 * Command-line demo whose helpers the tests reuse. start() boots one Atomos OSGi framework per
 * JVM. service() waits for a service from it. link() creates and opens a workspace project over a
 * folder and declares its packages. sendChange() posts a package-changed event. Every helper goes
 * through start(), so they can be called in any order. main chains them: link, resolve each plain
 * path for the requesting package, attach a FileDependencyListener per resolved file, send a
 * change, dispose the listeners, send again, then stop the framework.
 */
package io.toro.coder.dependency;

import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.stub.DeclaredPackageManager;
import io.toro.martini.ipackage.PackageConfigEventType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The start: runs the bundle in an OSGi runtime with the package manager stand-in, links a folder
 * as an instance, resolves paths and sends a package change. Arguments: folder, requesting
 * package, changed package, then declarations such as orders=billing,common and relative paths.
 */
public class DependencyExample {
  /**
   * link() declares into this object and start() registers the same object, so the
   * IntegratePackageManager service answers with exactly what link() declared for the life of the
   * JVM.
   */
  public static final DeclaredPackageManager PACKAGE_MANAGER = new DeclaredPackageManager();

  private static Framework framework;

  public static void main(final String[] args) throws Exception {
    try {
      // Arguments after the first three mix declarations (with =) for link() and paths to resolve.
      // For example "/tmp/shop orders common orders=billing code/Invoice.txt" gives paths
      // [orders=billing, code/Invoice.txt]. Fewer than three arguments make subList throw
      // IndexOutOfBoundsException.
      final List<String> paths = List.of(args).subList(3, args.length);
      final String instanceName = link(new File(args[0]), paths);
      final DependencyResolver resolver = service(DependencyResolver.class);
      final List<FileDependencyListener> listeners = new ArrayList<>();
      for (final String path : paths.stream().filter((String it) -> !it.contains("=")).toList()) {
        final Resolution resolution = resolver.resolveDependency(instanceName, args[1], new Path(path));
        System.out.println(path + ": " + resolution.getStatus() + " " + resolution.getPath());
        // Only resolutions that carry a path get a listener. getFile turns the workspace full path
        // into a file handle.
        if (resolution.getPath() != null) {
          final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(resolution.getPath());
          listeners.add(new FileDependencyListener(resolver, file, () -> System.out.println("changed: " + file.getFullPath())));
        }
      }
      System.out.println("sending change of " + args[2]);
      sendChange(instanceName, args[2], PackageConfigEventType.UPDATED);
      listeners.forEach(FileDependencyListener::dispose);
      // The second send runs after every listener is disposed, so its output shows the disposed
      // state.
      System.out.println("sending it again after dispose");
      sendChange(instanceName, args[2], PackageConfigEventType.UPDATED);
    } finally {
      // Calls start() rather than reading the field, so a framework exists to stop even when an
      // argument failed before anything started it.
      start().stop();
    }
  }

  /**
   * Starts the runtime once for this JVM and registers the package manager stand-in.
   */
  public static synchronized Framework start() throws Exception {
    if (framework == null) {
      // Storage and workspace go to new temp directories, and storage is cleaned on first init, so
      // every run begins with an empty workspace. osgi.instance.area sets where the Eclipse
      // workspace lives.
      framework = Atomos.newAtomos().newFramework(Map.of(
        Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
        "osgi.instance.area", Files.createTempDirectory("workspace").toUri().toString()));
      framework.start();
      for (final Bundle bundle : framework.getBundleContext().getBundles()) {
        // Fragments are skipped because Bundle.start throws for a fragment.
        if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
          // Does nothing for an ACTIVE bundle and throws with the reason for one that can't be.
          bundle.start();
        }
      }
      // Registered inside the null check, so repeated start() calls never register a second copy.
      framework.getBundleContext().registerService(IntegratePackageManager.class, PACKAGE_MANAGER, null);
    }
    return framework;
  }

  public static <T> T service(final Class<T> type) throws Exception {
    // waitForService blocks up to 10 seconds and returns null on timeout, which requireNonNull
    // turns into an exception carrying the type name.
    final ServiceTracker<T, T> tracker = new ServiceTracker<>(start().getBundleContext(), type, null);
    tracker.open();
    return Objects.requireNonNull(tracker.waitForService(10000), type.getName());
  }

  /**
   * Links the folder as the project of an instance and declares its top folders as packages, with
   * the dependencies of each argument such as orders=billing,common.
   */
  public static String link(final File folder, final List<String> declarations) throws Exception {
    final Map<String, Set<String>> dependencies = new HashMap<>();
    for (final String declaration : declarations) {
      // The limit of 2 keeps any later = in the value, and entries without = are paths, which are
      // skipped here. orders=billing,common gives orders -> {billing, common}. A repeated name
      // such as billing,billing makes Set.of throw.
      final String[] parts = declaration.split("=", 2);
      if (parts.length == 2) {
        dependencies.put(parts[0], Set.of(parts[1].split(",")));
      }
    }
    final IWorkspace workspace = service(IWorkspace.class);
    // The project takes the folder's own name. create throws if a project of that name already
    // exists in the workspace.
    final IProject project = workspace.getRoot().getProject(folder.getName());
    final IProjectDescription description = workspace.newProjectDescription(project.getName());
    // Setting the location makes the project use the folder in place rather than a folder inside
    // the workspace area.
    description.setLocation(new Path(folder.getAbsolutePath()));
    project.create(description, null);
    project.open(null);
    // Only top-level folders become packages, in members() order. A folder with no declaration
    // gets an empty set. A declaration naming no folder is dropped.
    for (final IResource member : project.members()) {
      if (member instanceof IFolder) {
        PACKAGE_MANAGER.declarePackage(project.getName(), member.getName(), dependencies.getOrDefault(member.getName(), Set.of()));
      }
    }
    return project.getName();
  }

  public static void sendChange(final String instanceName, final String packageName, final Object eventType) throws Exception {
    // EventAdmin.sendEvent delivers synchronously, so the handlers have run when this returns.
    // eventType is Object so that a test can send a String instead of the enum.
    service(EventAdmin.class).sendEvent(new Event("coder/integrate/package/changed",
      Map.of("packageEventType", eventType, "projectName", instanceName, "packageName", packageName)));
  }
}
