/*
 * Builds a fixed, ordered composite recipe that runs many discovery, metric and test-analysis
 * recipes over a repository and publishes what they find as named context bundles. The list runs
 * in this order: project metadata, endpoint, data-store, integration, messaging, configuration,
 * convention and dependency finders. After them come quality metrics, AI code comprehension and
 * test analysis, and then dependency reports. Most groups are followed by an ExportContext that
 * names, by fully qualified class name, the data tables it bundles under a title and two
 * descriptions. The only inputs are the six options, and provider and model get defaults before
 * use. The list ends by updating agent config files and generating a CALM diagram.
 */
package io.moderne.prethink;

import io.moderne.prethink.calm.FindAspNetCoreEndpoints;
import io.moderne.prethink.calm.FindCalmRelationships;
import io.moderne.prethink.calm.FindDataAssets;
import io.moderne.prethink.calm.FindDatabaseConnections;
import io.moderne.prethink.calm.FindDeploymentArtifacts;
import io.moderne.prethink.calm.FindDjangoEndpoints;
import io.moderne.prethink.calm.FindDotnetDataAssets;
import io.moderne.prethink.calm.FindDotnetDtoFieldSchemas;
import io.moderne.prethink.calm.FindDotnetEndpointContracts;
import io.moderne.prethink.calm.FindDotnetEndpointSecurity;
import io.moderne.prethink.calm.FindDotnetExceptionHandlers;
import io.moderne.prethink.calm.FindDotnetGraphQLEndpoints;
import io.moderne.prethink.calm.FindDotnetGrpcServices;
import io.moderne.prethink.calm.FindDotnetHttpClients;
import io.moderne.prethink.calm.FindDotnetMessagingConnections;
import io.moderne.prethink.calm.FindDotnetProjectMetadata;
import io.moderne.prethink.calm.FindDotnetScheduledTasks;
import io.moderne.prethink.calm.FindDotnetSecurityConfiguration;
import io.moderne.prethink.calm.FindDotnetServerConfiguration;
import io.moderne.prethink.calm.FindDotnetServiceComponents;
import io.moderne.prethink.calm.FindDotnetTestCoverage;
import io.moderne.prethink.calm.FindDtoFieldSchemas;
import io.moderne.prethink.calm.FindEndpointContracts;
import io.moderne.prethink.calm.FindEndpointSecurity;
import io.moderne.prethink.calm.FindEntityFrameworkConnections;
import io.moderne.prethink.calm.FindExceptionHandlers;
import io.moderne.prethink.calm.FindExpressEndpoints;
import io.moderne.prethink.calm.FindExternalServiceCalls;
import io.moderne.prethink.calm.FindFastAPIEndpoints;
import io.moderne.prethink.calm.FindFieldExamplesFromFixtures;
import io.moderne.prethink.calm.FindFlaskEndpoints;
import io.moderne.prethink.calm.FindGoDatabaseConnections;
import io.moderne.prethink.calm.FindGoGrpcServices;
import io.moderne.prethink.calm.FindGoHttpClients;
import io.moderne.prethink.calm.FindGoMessagingConnections;
import io.moderne.prethink.calm.FindGoProjectMetadata;
import io.moderne.prethink.calm.FindGoServiceEndpoints;
import io.moderne.prethink.calm.FindGoTestCoverage;
import io.moderne.prethink.calm.FindGraphQLEndpoints;
import io.moderne.prethink.calm.FindGrpcServices;
import io.moderne.prethink.calm.FindMessagingConnections;
import io.moderne.prethink.calm.FindMongooseSchemas;
import io.moderne.prethink.calm.FindNestJSEndpoints;
import io.moderne.prethink.calm.FindNodeErrorPatterns;
import io.moderne.prethink.calm.FindNodeHttpClients;
import io.moderne.prethink.calm.FindNodeMessaging;
import io.moderne.prethink.calm.FindNodeProjectMetadata;
import io.moderne.prethink.calm.FindNodeSecurityConfig;
import io.moderne.prethink.calm.FindNodeTestCoverage;
import io.moderne.prethink.calm.FindPrismaUsage;
import io.moderne.prethink.calm.FindProjectMetadata;
import io.moderne.prethink.calm.FindPythonProjectMetadata;
import io.moderne.prethink.calm.FindPythonTestCoverage;
import io.moderne.prethink.calm.FindSQLAlchemyModels;
import io.moderne.prethink.calm.FindScheduledTasks;
import io.moderne.prethink.calm.FindSecurityConfiguration;
import io.moderne.prethink.calm.FindServerConfiguration;
import io.moderne.prethink.calm.FindServiceComponents;
import io.moderne.prethink.calm.FindServiceEndpoints;
import io.moderne.prethink.calm.FindSignalRHubs;
import io.moderne.prethink.calm.FindTypeORMEntities;
import io.moderne.prethink.calm.FindWebSocketEndpoints;
import io.moderne.prethink.calm.GenerateCalmMermaidDiagram;
import io.moderne.prethink.quality.FindClassMetrics;
import io.moderne.prethink.quality.FindCodeSmells;
import io.moderne.prethink.quality.FindDotnetErrorPatterns;
import io.moderne.prethink.quality.FindGoCodeSmells;
import io.moderne.prethink.quality.FindGoPackageMetrics;
import io.moderne.prethink.quality.FindGoTypeMetrics;
import io.moderne.prethink.quality.FindMethodComplexity;
import io.moderne.prethink.quality.FindPackageMetrics;
import io.moderne.prethink.table.ClassDescriptions;
import io.moderne.prethink.table.ClassQualityMetrics;
import io.moderne.prethink.table.CodeSmells;
import io.moderne.prethink.table.DtoFieldSchemas;
import io.moderne.prethink.table.EndpointParameters;
import io.moderne.prethink.table.EndpointSchemas;
import io.moderne.prethink.table.EndpointSecurity;
import io.moderne.prethink.table.ExceptionHandlers;
import io.moderne.prethink.table.FieldExamples;
import io.moderne.prethink.table.MethodDescriptions;
import io.moderne.prethink.table.MethodQualityMetrics;
import io.moderne.prethink.table.PackageQualityMetrics;
import io.moderne.prethink.table.ScheduledTasks;
import io.moderne.prethink.table.TestGaps;
import io.moderne.prethink.table.TestMapping;
import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.coverage.FindTestCoverage;
import io.moderne.prethink.testing.coverage.FindTestGaps;
import io.moderne.prethink.testing.quality.FindDotnetFlakyTestPatterns;
import io.moderne.prethink.testing.quality.FindDotnetFragileTestData;
import io.moderne.prethink.testing.quality.FindDotnetGhostTests;
import io.moderne.prethink.testing.quality.FindDotnetOverlyBroadMocks;
import io.moderne.prethink.testing.quality.FindDotnetSilentTestFailures;
import io.moderne.prethink.testing.quality.FindDotnetTestCodeSmells;
import io.moderne.prethink.testing.quality.FindDotnetUnmockedExternalCalls;
import io.moderne.prethink.testing.quality.FindFlakyTestPatterns;
import io.moderne.prethink.testing.quality.FindFragileTestData;
import io.moderne.prethink.testing.quality.FindGhostTests;
import io.moderne.prethink.testing.quality.FindGoFlakyTestPatterns;
import io.moderne.prethink.testing.quality.FindGoFragileTestData;
import io.moderne.prethink.testing.quality.FindGoGhostTests;
import io.moderne.prethink.testing.quality.FindGoOverlyBroadMocks;
import io.moderne.prethink.testing.quality.FindGoSilentTestFailures;
import io.moderne.prethink.testing.quality.FindGoTestCodeSmells;
import io.moderne.prethink.testing.quality.FindGoUnmockedExternalCalls;
import io.moderne.prethink.testing.quality.FindNodeFlakyTestPatterns;
import io.moderne.prethink.testing.quality.FindNodeFragileTestData;
import io.moderne.prethink.testing.quality.FindNodeGhostTests;
import io.moderne.prethink.testing.quality.FindNodeTestCodeSmells;
import io.moderne.prethink.testing.quality.FindNodeUnmockedExternalCalls;
import io.moderne.prethink.testing.quality.FindOverlyBroadMocks;
import io.moderne.prethink.testing.quality.FindSilentTestFailures;
import io.moderne.prethink.testing.quality.FindTestCodeSmells;
import io.moderne.prethink.testing.quality.FindUnmockedExternalCalls;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeList;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.dependencies.DependencyList;
import org.openrewrite.java.dependencies.table.DependencyListReport;
import org.openrewrite.javascript.search.DependencyInsight;
import org.openrewrite.javascript.table.NodeDependenciesInUse;
import org.openrewrite.prethink.ExportContext;
import org.openrewrite.prethink.UpdatePrethinkContext;
import org.openrewrite.prethink.table.CalmRelationships;
import org.openrewrite.prethink.table.CodingConventions;
import org.openrewrite.prethink.table.DataAssets;
import org.openrewrite.prethink.table.DatabaseConnections;
import org.openrewrite.prethink.table.DependencyUsage;
import org.openrewrite.prethink.table.DeploymentArtifacts;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;
import org.openrewrite.prethink.table.ExternalServiceCalls;
import org.openrewrite.prethink.table.MessagingConnections;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.prethink.table.SecurityConfiguration;
import org.openrewrite.prethink.table.ServerConfiguration;
import org.openrewrite.prethink.table.ServiceComponents;
import org.openrewrite.prethink.table.ServiceEndpoints;

import static java.util.Collections.singletonList;

/**
 * Lombok makes every field private and final and adds getters. The generated constructor takes
 * only the six option fields, because initialized final fields are left out of it. The getters for
 * displayName and description supply the values Recipe asks for. With callSuper set to false,
 * equality and hashing use this class's fields only, so two instances with the same options
 * compare equal.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class UpdatePrethinkContextStarter extends Recipe {

    /**
     * A null or blank value is replaced by a fixed default provider string inside buildRecipeList.
     * The resolved value goes only to ComprehendCode and FindTestCoverage.
     */
    @Option(displayName = "Provider",
            description = "LLM provider for generating test summaries: openai, gemini, or poolside.",
            required = false,
            example = "poolside")
    @Nullable
    String provider;

    /**
     * Passed unchanged, null included, to the same two recipes that receive the provider. No
     * default is applied here.
     */
    @Option(displayName = "API key",
            description = "API key for the LLM provider.",
            required = false,
            example = "ps-...")
    @Nullable
    String apiKey;

    /**
     * Resolved like the provider: null, empty or whitespace-only input becomes a fixed default
     * model string before it reaches ComprehendCode and FindTestCoverage.
     */
    @Option(displayName = "Model",
            description = "Model name to use for generating test summaries.",
            required = false,
            example = "Malibu-v2.20251021")
    @Nullable
    String model;

    /**
     * Forwarded as-is, so a null here stays null for the receiving recipes, which then decide
     * which endpoint to use.
     */
    @Option(displayName = "Base URL",
            description = "Custom base URL for the LLM provider.",
            required = false,
            example = "https://divers.poolsi.de/openai/v1/")
    @Nullable
    String baseUrl;

    /**
     * Boxed so that "not set" can be null. It is forwarded unchanged to both LLM-configured
     * recipes, with no range handling in this class.
     */
    @Option(displayName = "Requests per minute",
            description = "Rate limit for LLM requests.",
            required = false,
            example = "60")
    @Nullable
    Integer requestsPerMinute;

    /**
     * Read by a single consumer, UpdatePrethinkContext, which is added near the end of the list.
     * Null keeps the behaviour described in the option text, which is to update every config file
     * found.
     */
    @Option(displayName = "Target config file",
            description = "Which agent config file to update. If not specified, updates all found files.",
            required = false,
            example = "CLAUDE.md")
    @Nullable
    String targetConfigFile;

    /**
     * Initialized in place, so Lombok leaves it out of the constructor and exposes it through
     * getDisplayName, which overrides Recipe's accessor.
     */
    String displayName = "Update Prethink context (with AI)";

    /**
     * The concatenated literals form one compile-time constant. Like displayName, it is excluded
     * from the constructor and served through a generated getter.
     */
    String description = "Generate Moderne Prethink context files with AI-generated code comprehension, " +
            "test coverage mapping, dependency inventory, and FINOS CALM architecture diagrams. " +
            "Maps tests to implementation methods and optionally generates AI summaries of what each test verifies " +
            "when LLM provider is configured.";

    /**
     * Resolves the two defaulted options into locals and then appends every child recipe
     * unconditionally; nothing here checks language, build tool or option values. Recipes in a
     * list run in the order they are added. For that reason, each ExportContext sits after the
     * finders placed ahead of it, and the config update and diagram steps come last.
     */
    @Override
    public void buildRecipeList(RecipeList recipes) {
        // Provider and model defaults when not set
        String provider = StringUtils.isBlank(this.provider) ? "poolside" : this.provider;
        // These locals shadow the fields of the same name. The later ComprehendCode and
        // FindTestCoverage calls therefore get the resolved provider and model, but the raw
        // apiKey, baseUrl and requestsPerMinute fields. Example: provider null and model "   "
        // both become their defaults, while a null apiKey stays null.
        String model = StringUtils.isBlank(this.model) ? "Malibu-v2.20251021" : this.model;

        // Project metadata (run first)
        recipes.recipe(new FindProjectMetadata());
        // Each ecosystem's metadata finder is added for every run, whatever the project is written
        // in. The Project Identity export further down is placed after all five.
        recipes.recipe(new FindNodeProjectMetadata());
        recipes.recipe(new FindPythonProjectMetadata());
        recipes.recipe(new FindGoProjectMetadata());
        recipes.recipe(new FindDotnetProjectMetadata());

        // Endpoint discovery - find API endpoints
        recipes.recipe(new FindServiceEndpoints());
        // Kept beside FindServiceEndpoints. The Api Contracts export text below says its endpoint
        // tables join service-endpoints.csv through the endpoint id column.
        recipes.recipe(new FindEndpointContracts());

        // Framework-specific endpoint discovery
        recipes.recipe(new FindNestJSEndpoints());
        // Every framework finder is added regardless of which frameworks the repository uses. A
        // new framework finder that fills a table named by the Architecture export should stay
        // above that export.
        recipes.recipe(new FindExpressEndpoints());
        recipes.recipe(new FindDjangoEndpoints());
        recipes.recipe(new FindFastAPIEndpoints());
        recipes.recipe(new FindFlaskEndpoints());
        recipes.recipe(new FindGoServiceEndpoints());
        recipes.recipe(new FindAspNetCoreEndpoints());

        // GraphQL endpoint discovery
        recipes.recipe(new FindGraphQLEndpoints());
        // The .NET GraphQL finder follows the general one in the same way the other
        // ecosystem-specific finders follow theirs.
        recipes.recipe(new FindDotnetGraphQLEndpoints());

        // gRPC service discovery
        recipes.recipe(new FindGrpcServices());
        // These gRPC finders, like the others, are added unconditionally, and all of them precede
        // the Architecture export.
        recipes.recipe(new FindGoGrpcServices());
        recipes.recipe(new FindDotnetGrpcServices());

        // WebSocket and real-time communication endpoint discovery
        recipes.recipe(new FindWebSocketEndpoints());
        // SignalR hub discovery sits with WebSocket discovery under the real-time group.
        recipes.recipe(new FindSignalRHubs());

        // Database connection discovery - find DB dependencies and data assets
        recipes.recipe(new FindDatabaseConnections());
        // ORM- and driver-specific finders follow the general database finder. Their position
        // ahead of the Architecture export matters if they fill the DatabaseConnections or
        // DataAssets tables it bundles.
        recipes.recipe(new FindTypeORMEntities());
        recipes.recipe(new FindMongooseSchemas());
        recipes.recipe(new FindPrismaUsage());
        recipes.recipe(new FindSQLAlchemyModels());
        recipes.recipe(new FindGoDatabaseConnections());
        recipes.recipe(new FindEntityFrameworkConnections());

        // External service discovery - find third-party integrations
        recipes.recipe(new FindExternalServiceCalls());
        // HTTP client finders for each ecosystem follow the general external-call finder and run
        // before FindCalmRelationships and the Architecture export.
        recipes.recipe(new FindNodeHttpClients());
        recipes.recipe(new FindGoHttpClients());
        recipes.recipe(new FindDotnetHttpClients());

        // Messaging system discovery
        recipes.recipe(new FindMessagingConnections());
        // Messaging finders per ecosystem. The Architecture export bundles MessagingConnections,
        // so these must stay above it.
        recipes.recipe(new FindNodeMessaging());
        recipes.recipe(new FindGoMessagingConnections());
        recipes.recipe(new FindDotnetMessagingConnections());

        // Configuration discovery - find deployment and infrastructure settings
        recipes.recipe(new FindServerConfiguration());
        // This group mixes data-asset, DTO schema, fixture, deployment, security, component and
        // scheduling finders. All of them are added before the Api Contracts, Scheduled Tasks and
        // Architecture exports, so any rows they produce are already there when those exports are
        // reached.
        recipes.recipe(new FindDataAssets());
        recipes.recipe(new FindDotnetDataAssets());
        recipes.recipe(new FindDtoFieldSchemas());
        // The Api Contracts export text describes field-example rows mined from test resource
        // fixtures, and this finder is placed ahead of that export.
        recipes.recipe(new FindFieldExamplesFromFixtures());
        recipes.recipe(new FindDeploymentArtifacts());
        recipes.recipe(new FindSecurityConfiguration());
        recipes.recipe(new FindNodeSecurityConfig());
        recipes.recipe(new FindServiceComponents());
        recipes.recipe(new FindScheduledTasks());
        recipes.recipe(new FindDotnetScheduledTasks());
        recipes.recipe(new FindDotnetServerConfiguration());
        recipes.recipe(new FindDotnetSecurityConfiguration());
        recipes.recipe(new FindDotnetServiceComponents());

        // Convention and pattern extraction - learn from existing code patterns
        recipes.recipe(new ExtractCodingConventions());
        // ExtractCodingConventions and ExtractErrorPatterns are named without an import, so they
        // belong to this same package. The same holds for FindGoErrorPatterns,
        // FindGoCodingConventions, ExtractDependencyUsage, ExtractGoDependencies and
        // ComprehendCode.
        recipes.recipe(new ExtractErrorPatterns());
        // Exception handler and endpoint security finders come before the Api Contracts export,
        // which lists both ExceptionHandlers and EndpointSecurity among its tables.
        recipes.recipe(new FindExceptionHandlers());
        recipes.recipe(new FindEndpointSecurity());

        // .NET-specific endpoint discovery
        recipes.recipe(new FindDotnetEndpointSecurity());
        // The .NET counterparts of the contract, DTO and exception-handler finders also sit above
        // the Api Contracts export.
        recipes.recipe(new FindDotnetEndpointContracts());
        recipes.recipe(new FindDotnetDtoFieldSchemas());
        recipes.recipe(new FindDotnetExceptionHandlers());

        // Node.js-specific pattern discovery
        recipes.recipe(new FindNodeErrorPatterns());

        // Go-specific pattern discovery
        recipes.recipe(new FindGoErrorPatterns());

        // .NET-specific pattern discovery
        recipes.recipe(new FindDotnetErrorPatterns());

        // Go coding conventions
        recipes.recipe(new FindGoCodingConventions());

        // Dependency usage extraction runs before the Library Usage export, which bundles the
        // DependencyUsage table. The Go variant follows it.
        recipes.recipe(new ExtractDependencyUsage());
        recipes.recipe(new ExtractGoDependencies());

        // Export configurations
        recipes.recipe(new ExportContext("Project Identity",
                "Build system coordinates, names, and module structure",
                "Project-level identification for each build module including artifact ID, group ID, version, " +
                        "display name, and description. Also includes parent project coordinates (e.g., Spring Boot starter parent) " +
                        "and submodule counts for aggregator projects. Use this to identify what the project is, " +
                        "understand parent-child relationships between modules, and determine whether a project " +
                        "is a simple or multi-module build.",
                singletonList(ProjectMetadata.class.getName())
        ));

        // Each export passes a title, a short summary, a longer description and a list of table
        // class names obtained through Class.getName, which yields the fully qualified name.
        recipes.recipe(new ExportContext("Coding Conventions",
                "Naming patterns, import organization, and coding style",
                "Detected coding conventions including naming patterns (class suffixes, method prefixes), " +
                        "import organization, and documentation coverage. Use this to write code that matches " +
                        "the existing style of the codebase.",
                singletonList(CodingConventions.class.getName())
        ));

        // A single-table export; singletonList gives an immutable one-element list.
        recipes.recipe(new ExportContext("Error Handling",
                "Exception handling strategies and logging patterns",
                "Error handling patterns detected in the codebase including try-catch usage, exception types, " +
                        "handling strategies (log, rethrow, wrap, recover), and logging frameworks. " +
                        "Use this to handle errors consistently with existing patterns.",
                singletonList(ErrorHandlingPatterns.class.getName())
        ));

        // Arrays.asList builds a fixed-size list of six table names in the order shown. The
        // description documents the CSV join keys that consumers of this bundle rely on.
        recipes.recipe(new ExportContext("Api Contracts",
                "Endpoint contracts, DTO schemas, parameters, exception handlers, and fixture examples",
                "Complete raw material for generating OpenAPI 3.0.3 specs and consumer/provider contract tests deterministically. " +
                        "Five CSVs: endpoint-request-response-schemas.csv (one row per endpoint*status, with request body FQN, response body FQN, collection flag), " +
                        "endpoint-parameters.csv (path/query/header/form params), " +
                        "dto-field-schemas.csv (per-field wire name, type, format, required flag, validation JSON, @Schema example), " +
                        "exception-handlers.csv (@ControllerAdvice + controller-local exception->status->body mappings), and " +
                        "field-example-values.csv (raw jsonPath->value rows mined from src/test/resources fixtures). " +
                        "Join endpoint tables via the endpointId column to service-endpoints.csv, and DTO tables via class FQN to data-assets.csv.",
                Arrays.asList(EndpointSchemas.class.getName(), EndpointParameters.class.getName(),
                        DtoFieldSchemas.class.getName(), ExceptionHandlers.class.getName(),
                        EndpointSecurity.class.getName(), FieldExamples.class.getName())
        ));

        // Bundles only DependencyUsage. The separate Dependencies and Node.js Dependencies exports
        // later carry the full dependency trees.
        recipes.recipe(new ExportContext("Library Usage",
                "How external libraries and frameworks are used",
                "Patterns of how external libraries are used throughout the codebase. Shows which classes " +
                        "are commonly imported from each library and typical usage patterns. " +
                        "Use this to use libraries consistently with existing code.",
                singletonList(DependencyUsage.class.getName())
        ));

        // Follows FindScheduledTasks and FindDotnetScheduledTasks, which were added in the
        // configuration group above.
        recipes.recipe(new ExportContext("Scheduled Tasks",
                "Scheduled tasks, cron jobs, and background processing",
                "Scheduled tasks and background jobs detected in the application including cron expressions, " +
                        "fixed rates, and fixed delays. Use this to understand what background processing " +
                        "the application performs.",
                singletonList(ScheduledTasks.class.getName())
        ));

        // Added after every discovery group in the list and ahead of the Architecture export, the
        // last of the exports that describe architecture.
        recipes.recipe(new FindCalmRelationships());

        // Placed right after FindCalmRelationships, which fills the last of these tables.
        recipes.recipe(new ExportContext("Architecture",
                "Services, endpoints, data stores, integrations, and deployment",
                "Architecture discovered in the codebase: service endpoints, data assets, database connections, " +
                        "external service calls, messaging producers and consumers, service components, security and server " +
                        "configuration, deployment artifacts, and the calls between in-repo classes. The Api Contracts tables join " +
                        "service-endpoints.csv via its 'Entity ID' column and data-assets.csv via its 'Class name' column. " +
                        "Use this to see what the application exposes, what it depends on, and how its parts connect.",
                Arrays.asList(ServiceEndpoints.class.getName(), DataAssets.class.getName(),
                        DatabaseConnections.class.getName(), ExternalServiceCalls.class.getName(),
                        MessagingConnections.class.getName(), ServiceComponents.class.getName(),
                        SecurityConfiguration.class.getName(), ServerConfiguration.class.getName(),
                        DeploymentArtifacts.class.getName(), CalmRelationships.class.getName())
        ));

        // Code quality metrics - method, class, package level measurements
        recipes.recipe(new FindMethodComplexity());
        // From here on, each metric finder is followed directly by the export for its table, so a
        // new metric should be added as a finder-then-export pair in the same way.
        recipes.recipe(new ExportContext("Method Quality Metrics",
                "Per-method complexity and quality measurements",
                "Per-method code quality metrics including cyclomatic complexity, cognitive complexity, " +
                        "nesting depth, ABC metric, and Halstead measures.",
                singletonList(MethodQualityMetrics.class.getName())
        ));

        // The class and Go type metric finders are both placed ahead of the single Class Quality
        // Metrics export.
        recipes.recipe(new FindClassMetrics());
        recipes.recipe(new FindGoTypeMetrics());
        // One export covers both the JVM class metrics and the Go type metrics added just above.
        recipes.recipe(new ExportContext("Class Quality Metrics",
                "Per-class cohesion, coupling, and complexity measurements",
                "Per-class code quality metrics including WMC, LCOM4, TCC, CBO, and Maintainability Index.",
                singletonList(ClassQualityMetrics.class.getName())
        ));

        // Package-level finders for the general case and for Go, both ahead of the Package Quality
        // Metrics export.
        recipes.recipe(new FindPackageMetrics());
        recipes.recipe(new FindGoPackageMetrics());
        // Its description mentions instability, abstractness and dependency cycle detection for
        // each package.
        recipes.recipe(new ExportContext("Package Quality Metrics",
                "Per-package coupling, stability, and dependency cycle analysis",
                "Per-package architectural metrics including coupling, instability, abstractness, " +
                        "and dependency cycle detection.",
                singletonList(PackageQualityMetrics.class.getName())
        ));

        // The smell finders come after the method, class and package metric finders. The export
        // text describes smells as composite metric thresholds.
        recipes.recipe(new FindCodeSmells());
        recipes.recipe(new FindGoCodeSmells());
        // Bundles the CodeSmells table filled by the two smell finders above.
        recipes.recipe(new ExportContext("Code Smells",
                "Detected design problems with severity and evidence",
                "Code smells detected using composite metric thresholds including God Class, " +
                        "Feature Envy, and Data Class.",
                singletonList(CodeSmells.class.getName())
        ));

        // Code comprehension - AI-generated descriptions for classes and methods
        recipes.recipe(new ComprehendCode(provider, apiKey, model, baseUrl, requestsPerMinute));
        // ComprehendCode, just above, receives the resolved provider and model plus the raw
        // remaining LLM settings. This export bundles its two description tables, methods first
        // and then classes.
        recipes.recipe(new ExportContext("Code Comprehension",
                "AI-generated descriptions for classes and methods",
                "AI-generated descriptions of classes and methods. Use this to quickly understand " +
                        "what code does without reading every line. Particularly helpful for unfamiliar " +
                        "parts of the codebase.",
                Arrays.asList(MethodDescriptions.class.getName(), ClassDescriptions.class.getName())
        ));

        // Test coverage - find tests, map to implementation, extract test summaries and quality issues
        // Parse test data from each language first
        recipes.recipe(new FindNodeTestCoverage());
        // Each ecosystem's test parser is added unconditionally, as with the discovery finders,
        // and all of them precede FindTestCoverage.
        recipes.recipe(new FindPythonTestCoverage());
        recipes.recipe(new FindGoTestCoverage());
        recipes.recipe(new FindDotnetTestCoverage());
        // Map tests to implementation methods and generate summaries
        recipes.recipe(new FindTestCoverage(provider, apiKey, model, baseUrl, requestsPerMinute));
        // Placed right after FindTestCoverage, which gets the same five LLM settings as
        // ComprehendCode. It bundles only the TestMapping table.
        recipes.recipe(new ExportContext("Test Coverage",
                "Maps test methods to implementation methods they verify",
                "Maps test methods to the implementation methods they exercise. " +
                        "Use this to find existing tests for code you're modifying, " +
                        "understand what behaviors are already tested, " +
                        "and identify gaps in test coverage. " +
                        "When an LLM provider is configured, includes AI-generated summaries of what each test verifies.",
                singletonList(TestMapping.class.getName())
        ));

        // Test gaps - methods lacking test coverage, ranked by risk score
        recipes.recipe(new FindTestGaps());
        // According to its text, the risk score combines cyclomatic complexity with architectural
        // centrality. FindMethodComplexity and FindCalmRelationships are both added earlier in the
        // list.
        recipes.recipe(new ExportContext("Test Gaps",
                "Public non-trivial methods lacking test coverage",
                "Public non-trivial methods that have no test coverage, ranked by risk score. " +
                        "Risk score combines cyclomatic complexity with architectural centrality.",
                singletonList(TestGaps.class.getName())
        ));

        // Test quality - detect issues that may cause flakiness or silent failures
        recipes.recipe(new FindFlakyTestPatterns());
        // The test-quality finders are grouped by issue kind. Each kind starts with a general
        // finder, followed by the ecosystem variants listed for it.
        recipes.recipe(new FindNodeFlakyTestPatterns());
        recipes.recipe(new FindGoFlakyTestPatterns());
        recipes.recipe(new FindDotnetFlakyTestPatterns());
        // Unmocked external call detection for the general case and then per ecosystem.
        recipes.recipe(new FindUnmockedExternalCalls());
        recipes.recipe(new FindNodeUnmockedExternalCalls());
        recipes.recipe(new FindGoUnmockedExternalCalls());
        recipes.recipe(new FindDotnetUnmockedExternalCalls());
        // The silent-failure finders; as with every group, each entry is added whatever languages
        // the repository contains.
        recipes.recipe(new FindSilentTestFailures());
        recipes.recipe(new FindGoSilentTestFailures());
        recipes.recipe(new FindDotnetSilentTestFailures());
        // Fragile test data finders, which all run before the shared Test Quality export.
        recipes.recipe(new FindFragileTestData());
        recipes.recipe(new FindNodeFragileTestData());
        recipes.recipe(new FindGoFragileTestData());
        recipes.recipe(new FindDotnetFragileTestData());
        // Ghost test finders. The Test Quality export text lists ghost tests among the issues it
        // carries.
        recipes.recipe(new FindGhostTests());
        recipes.recipe(new FindNodeGhostTests());
        recipes.recipe(new FindGoGhostTests());
        recipes.recipe(new FindDotnetGhostTests());
        // Overly broad mock finders, in the same general-then-ecosystem order.
        recipes.recipe(new FindOverlyBroadMocks());
        recipes.recipe(new FindGoOverlyBroadMocks());
        recipes.recipe(new FindDotnetOverlyBroadMocks());
        // Test code smell finders close the group just before its export.
        recipes.recipe(new FindTestCodeSmells());
        recipes.recipe(new FindNodeTestCodeSmells());
        recipes.recipe(new FindGoTestCodeSmells());
        recipes.recipe(new FindDotnetTestCodeSmells());
        // A single TestQualityIssues table bundles the output of every test-quality finder added
        // above.
        recipes.recipe(new ExportContext("Test Quality",
                "Test quality issues that may cause flakiness or silent failures",
                "Issues found in test code that may cause flakiness, silent failures, or maintenance burden. " +
                        "Includes static waits, unmocked external calls, missing assertions, ghost tests, and test code smells.",
                singletonList(TestQualityIssues.class.getName())
        ));

        // The dependency listing uses the TestRuntime scope and two positional boolean arguments.
        // It sits directly before the Dependencies export, which bundles the DependencyListReport
        // table.
        recipes.recipe(new DependencyList(DependencyList.Scope.TestRuntime, true, false));
        // Dependency information - what libraries are used
        recipes.recipe(new ExportContext("Dependencies",
                "Project dependencies including transitive dependencies",
                "Complete dependency tree including transitive dependencies. " +
                        "Use this to understand what libraries the project uses " +
                        "and avoid suggesting dependencies that conflict with existing ones.",
                singletonList(DependencyListReport.class.getName())
        ));

        //Special dependency search for packages
        recipes.recipe(new DependencyInsight("*", null, null));

        // Comes after the DependencyInsight search with a wildcard pattern and bundles
        // NodeDependenciesInUse. Only the agent config update, given targetConfigFile, and the
        // CALM diagram generation follow it.
        recipes.recipe(new ExportContext("Node.js Dependencies",
                "npm package dependencies with versions, scopes, and licenses",
                "Node.js package dependencies from package.json including resolved versions, " +
                        "dependency scopes (dependencies, devDependencies, etc.), direct vs transitive, " +
                        "and license information. Use this to understand what npm packages the project uses " +
                        "and avoid suggesting conflicting dependencies.",
                singletonList(NodeDependenciesInUse.class.getName())
        ));

        // Update agent config files with all the discovered context
        recipes.recipe(new UpdatePrethinkContext(targetConfigFile));

        // Generate CALM mermaid diagram
        recipes.recipe(new GenerateCalmMermaidDiagram());
    }
}
