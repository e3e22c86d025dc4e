/*
 * Stand-in for org.openrewrite.golang.marker.GoResolutionResult of OpenRewrite's Go module
 * (rewrite-go), which is not served here. Only the members this library calls: what a Go
 * parser records from a go.mod file, as a marker on that file's PlainText.
 */
package org.openrewrite.golang.marker;

import lombok.Value;
import lombok.With;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.Marker;

import java.util.List;
import java.util.UUID;

@Value
@With
public class GoResolutionResult implements Marker {
    UUID id;

    /**
     * Path of the go.mod file, relative to the repository root.
     */
    String path;

    /**
     * The path of the {@code module} directive.
     */
    String modulePath;

    /**
     * The version of the {@code go} directive, null when the file has none.
     */
    @Nullable
    String goVersion;

    List<Require> requires;

    @Value
    public static class Require {
        String modulePath;
        String version;
    }
}
