package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Server settings: port, SSL, context path and protocol.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class ServerConfiguration extends DataTable<ServerConfiguration.Row> {

    public ServerConfiguration(Recipe recipe) {
        super(recipe,
                "Server configuration",
                "The port, SSL setting, context path and protocol the application serves on.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the configuration file.")
        String sourcePath;

        @Column(displayName = "Port",
                description = "The port the server listens on.")
        int port;

        @Column(displayName = "SSL enabled",
                description = "Whether SSL is enabled.")
        boolean sslEnabled;

        @Column(displayName = "Context path",
                description = "The context path, if set.")
        @Nullable
        String contextPath;

        @Column(displayName = "Protocol",
                description = "The protocol served (HTTP or HTTPS).")
        String protocol;
    }

}
