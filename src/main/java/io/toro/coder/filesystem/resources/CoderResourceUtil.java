/*
 * Static helpers that read a workspace full path as /instance/package/... and look up a relative
 * path among an instance's top-level folders. The segment getters only index the path.
 * findResource rethrows any exception from the workspace unchecked through sneakyThrow.
 */
package io.toro.coder.filesystem.resources;

import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Maps workspace paths to instances (projects) and packages (folders directly inside a project).
 */
public final class CoderResourceUtil {
  private CoderResourceUtil() {
  }

  public static String getInstanceName(final IPath fullPath) {
    return fullPath.segment(0);
  }

  /**
   * IPath.segment gives null when the index is past the end, so a one-segment path such as /shop
   * has no package name.
   */
  public static String getIntegratePackageName(final IPath fullPath) {
    return fullPath.segment(1);
  }

  /**
   * The member at relativePath in the given package, else the first one in another package of the
   * same instance; empty when there is none or the instance is missing or closed.
   */
  public static Optional<IResource> findResource(final String instanceName, final String packageName, final IPath relativePath) {
    try {
      final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
      // getProject returns a handle even for a project that doesn't exist, and isOpen is false for
      // it, so a missing instance ends here with empty, just like a closed one.
      if (!project.isOpen()) {
        return Optional.empty();
      }
      IResource member = project.getFolder(packageName).findMember(relativePath);
      // The loop keeps going after a match but assigns only while member is null, so the requested
      // package wins, then the first folder in members() order that holds the path.
      for (final IResource packageFolder : project.members()) {
        if (member == null && packageFolder instanceof IFolder) {
          member = ((IFolder) packageFolder).findMember(relativePath);
        }
      }
      return Optional.ofNullable(member);
    } catch (final Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
