/*
 * JUnit 5 tests that share one linked instance and one resolver, set up once in @BeforeAll. Each
 * test records in its own ran list which listener callbacks fired. The helpers turn a resolution
 * into "STATUS path" text and register listeners that log their package name. Assertions made
 * right after sendChange depend on synchronous event delivery.
 */
package io.toro.coder.dependency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.martini.ipackage.PackageConfigEventType;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventHandler;

/**
 * Runs the jobs through the started bundle. Packages: orders, billing, common, other; orders
 * depends on billing, billing on common.
 */
public class DependencyResolverTest {
  private static String instance;

  private static DependencyResolver resolver;

  /**
   * A new list per test instance. The lambdas from listen() capture this, so each test sees only
   * its own listeners' callbacks.
   */
  private final List<String> ran = new ArrayList<>();

  @BeforeAll
  public static void linkInstance() throws Exception {
    // Each file's content is its own relative name. The temp folder's generated name becomes the
    // instance name.
    final java.nio.file.Path folder = Files.createTempDirectory("shop");
    for (final String name : List.of("orders/code/Order.txt", "billing/code/Invoice.txt", "common/code/Util.txt", "other/code/Other.txt")) {
      Files.createDirectories(folder.resolve(name).getParent());
      Files.writeString(folder.resolve(name), name);
    }
    // Only orders and billing declare dependencies, so common and other get empty sets.
    instance = DependencyExample.link(folder.toFile(), List.of("orders=billing", "billing=common"));
    resolver = DependencyExample.service(DependencyResolver.class);
  }

  private String resolve(final String packageName, final String path) {
    final Resolution resolution = resolver.resolveDependency(instance, packageName, new Path(path));
    // The path is concatenated as is, so an unresolved lookup reads "NOT_FOUND null".
    return resolution.getStatus() + " " + resolution.getPath();
  }

  private void listen(final String packageName) {
    resolver.addDependencyListener(instance, packageName, () -> this.ran.add(packageName));
  }

  @Test
  public void startRegistersTheComponent() throws Exception {
    final ServiceReference<?> reference = DependencyExample.start().getBundleContext().getServiceReference(DependencyResolver.class);
    // The array comparison fixes both the order of the registered interfaces and the EventHandler
    // entry. event.topics is compared as a single String.
    assertArrayEquals(new String[] { DependencyResolver.class.getName(), EventHandler.class.getName() }, (String[]) reference.getProperty("objectClass"));
    assertEquals("coder/integrate/package/changed", reference.getProperty("event.topics"));
  }

  @Test
  public void resolvesInDeclaredDependenciesOnly() {
    assertEquals("RESOLVED /" + instance + "/billing/code/Invoice.txt", resolve("orders", "code/Invoice.txt"));
    // common is reached only through billing, and resolution looks at direct dependencies.
    assertEquals("MISSING_DEPENDENCY /" + instance + "/common/code/Util.txt", resolve("orders", "code/Util.txt"));
    // A package resolves files in itself: other declares no dependencies yet finds code/Other.txt.
    assertEquals("RESOLVED /" + instance + "/other/code/Other.txt", resolve("other", "code/Other.txt"));
  }

  @Test
  public void folderMissingPathAndNullGiveNotFoundOrThrow() {
    // code exists as a folder in orders, yet it is expected to give NOT_FOUND, the same as the
    // missing None.txt.
    assertEquals("NOT_FOUND null", resolve("orders", "code"));
    assertEquals("NOT_FOUND null", resolve("orders", "code/None.txt"));
    // The expected message names the null parameter.
    assertEquals("null packageName", assertThrows(NullPointerException.class, () -> resolve(null, "code")).getMessage());
  }

  @Test
  public void fileListenerRunsUntilDisposedAfterSetFile() throws Exception {
    // The listener starts on Order.txt in orders, so the first orders change runs it once. After
    // setFile to other's file and dispose, the second orders change adds nothing.
    final FileDependencyListener listener = new FileDependencyListener(resolver,
      ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/" + instance + "/orders/code/Order.txt")), () -> this.ran.add("file"));
    DependencyExample.sendChange(instance, "orders", PackageConfigEventType.UPDATED);
    listener.setFile(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/" + instance + "/other/code/Other.txt")));
    listener.dispose();
    DependencyExample.sendChange(instance, "orders", PackageConfigEventType.UPDATED);
    assertEquals(List.of("file"), this.ran);
  }

  @Test
  public void changeRunsListenersOfChangedAndDependentPackagesOnly() throws Exception {
    // A change to common should reach common itself, billing directly and orders through billing,
    // but not other. The list is sorted because the order of the calls isn't asserted.
    List.of("orders", "billing", "common", "other").forEach(this::listen);
    DependencyExample.sendChange(instance, "common", PackageConfigEventType.UPDATED);
    assertEquals(List.of("billing", "common", "orders"), this.ran.stream().sorted().toList());
  }

  @Test
  public void eventWithoutEventTypeRunsNothing() throws Exception {
    listen("common");
    // A String under packageEventType instead of the enum value is expected to run no listener.
    DependencyExample.sendChange(instance, "common", "UPDATED");
    assertEquals(List.of(), this.ran);
  }

  @Test
  public void throwingListenerDoesNotStopTheOthers() throws Exception {
    final Runnable failing = () -> {
      throw new IllegalStateException("failing listener");
    };
    resolver.addDependencyListener(instance, "billing", failing);
    listen("orders");
    DependencyExample.sendChange(instance, "billing", PackageConfigEventType.UPDATED);
    // Removed with the same Runnable instance, so the failing listener can't affect later tests
    // that change billing.
    resolver.removeDependencyListener(instance, "billing", failing);
    // Only orders is recorded: billing's exception neither stopped the orders listener nor escaped
    // sendChange.
    assertEquals(List.of("orders"), this.ran);
  }
}
