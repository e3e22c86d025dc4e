/*
 * Classifies a source path as a Gradle build script by its ".gradle" or ".gradle.kts" ending.
 */
package io.moderne.prethink;

public final class SourcePaths {
  private SourcePaths() {}

  public static boolean isBuildScript(String sourcePath) {
    return sourcePath.endsWith(".gradle.kts")
        || sourcePath.endsWith(".gradle");
  }
}
