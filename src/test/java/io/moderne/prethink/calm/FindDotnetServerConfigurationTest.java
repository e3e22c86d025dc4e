/*
 * Checks that FindDotnetServerConfiguration reads ports, protocols and path bases from
 * appsettings.json Kestrel endpoints and launchSettings.json profiles. It writes one
 * ServerConfiguration row per distinct URL.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ServerConfiguration;

import static io.moderne.prethink.calm.CSharpTrees.json;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetServerConfigurationTest {

    @Test
    void readsKestrelUrlsAndPathBaseOfAppSettingsAndLaunchSettings() {
        // In appsettings.json, each Kestrel endpoint Url gives its port and its scheme as
        // protocol, and the top-level PathBase "/shop" is the context path. "Again" has the same
        // port 5000 and http scheme as "Http", so it adds no row. In launchSettings.json,
        // applicationUrl is split at ";" into two rows in order, with an empty, non-null context
        // path. config.json has a top-level Url but gives no row.
        assertThat(rows(new FindDotnetServerConfiguration(), ServerConfiguration.class,
                json("src/Api/appsettings.json", """
                        {"PathBase": "/shop", "Kestrel": {"Endpoints": {
                          "Http": {"Url": "http://localhost:5000"}, "Https": {"Url": "https://localhost:5001"},
                          "Again": {"Url": "http://0.0.0.0:5000"}}}}
                        """),
                json("src/Api/Properties/launchSettings.json",
                        "{\"profiles\": {\"Api\": {\"applicationUrl\": \"https://localhost:7001;http://localhost:5001\"}}}"),
                json("src/Api/config.json", "{\"Url\": \"http://localhost:7000\"}"))
        ).extracting(r -> r.getSourcePath() + " " + r.getPort() + " " + r.getProtocol() + " " + r.getContextPath())
                .containsExactly(
                        "src/Api/appsettings.json 5000 http /shop",
                        "src/Api/appsettings.json 5001 https /shop",
                        "src/Api/Properties/launchSettings.json 7001 https ",
                        "src/Api/Properties/launchSettings.json 5001 http ");
    }
}
