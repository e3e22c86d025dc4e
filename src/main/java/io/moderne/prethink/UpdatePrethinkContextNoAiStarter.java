/*
 * Builds a composite OpenRewrite recipe whose only behavior is the ordered list of sub-recipes it
 * registers in buildRecipeList; it overrides no visitor, so it edits nothing itself. Finder
 * recipes fill data tables, and after each group an ExportContext names the tables it gathers,
 * with a section title, a short summary and a longer usage note. UpdatePrethinkContext then
 * receives the one user option, targetConfigFile, and GenerateCalmMermaidDiagram is added last.
 * The display name and description are constant fields that Lombok turns into getters, so the
 * option is the only constructor argument.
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
import java.util.Collections;

import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeList;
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

/**
 * Starter recipe that runs the Prethink data tables and generates config files
 * without any recipe that requires an LLM provider.
 *
 * @see UpdatePrethinkContextStarter
 */
@lombok.Value
@EqualsAndHashCode(callSuper = false)
public class UpdatePrethinkContextNoAiStarter extends Recipe {

	@Option(displayName = "Target config file",
			description = "Which agent config file to update. If not specified, updates all found files.",
			required = false,
			example = "CLAUDE.md")
	@Nullable
	String targetConfigFile;

	String displayName = "Update Prethink context (no AI)";

	/**
	 * This is the same mechanism as displayName: the generated getDescription() returns this
	 * concatenated text, and no constructor parameter sets it. The text refers users to
	 * UpdatePrethinkContextStarter by name, so keep it in step if that class is renamed.
	 */
	String description = "Generate Moderne Prethink context files with architectural discovery, test coverage mapping, " +
			   "dependency inventory, and FINOS CALM architecture diagrams. This recipe does not require an LLM " +
			   "provider - use UpdatePrethinkContextStarter if you want AI-generated code comprehension and test summaries.";

	@SuppressWarnings("ConstantConditions")
	@Override
	public void buildRecipeList(RecipeList recipes) {
		// Sub-recipes are added in this exact order. Each ExportContext follows the finders that
		// fill the tables it lists: for example, FindCalmRelationships sits directly before the
		// Architecture export that includes CalmRelationships, and FindMethodComplexity sits
		// before Method Quality Metrics. ExportContext takes a title, a summary, a usage note and
		// the fully qualified class names of its tables. UpdatePrethinkContext and
		// GenerateCalmMermaidDiagram follow every export, so a new finder belongs ahead of the
		// export that lists its table and ahead of those two final steps.
		recipes.recipe(new FindProjectMetadata())
			.recipe(new FindNodeProjectMetadata())
			.recipe(new FindPythonProjectMetadata())
			.recipe(new FindGoProjectMetadata())
			.recipe(new FindDotnetProjectMetadata())

			.recipe(new FindServiceEndpoints())
			.recipe(new FindEndpointContracts())
			.recipe(new FindNestJSEndpoints())
			.recipe(new FindExpressEndpoints())
			.recipe(new FindDjangoEndpoints())
			.recipe(new FindFastAPIEndpoints())
			.recipe(new FindFlaskEndpoints())
			.recipe(new FindGoServiceEndpoints())
			.recipe(new FindAspNetCoreEndpoints())
			.recipe(new FindGraphQLEndpoints())
			.recipe(new FindDotnetGraphQLEndpoints())
			.recipe(new FindGrpcServices())
			.recipe(new FindGoGrpcServices())
			.recipe(new FindDotnetGrpcServices())
			.recipe(new FindWebSocketEndpoints())
			.recipe(new FindSignalRHubs())
			.recipe(new FindDatabaseConnections())
			.recipe(new FindTypeORMEntities())
			.recipe(new FindMongooseSchemas())
			.recipe(new FindPrismaUsage())
			.recipe(new FindSQLAlchemyModels())
			.recipe(new FindGoDatabaseConnections())
			.recipe(new FindEntityFrameworkConnections())
			.recipe(new FindExternalServiceCalls())
			.recipe(new FindNodeHttpClients())
			.recipe(new FindGoHttpClients())
			.recipe(new FindDotnetHttpClients())
			.recipe(new FindMessagingConnections())
			.recipe(new FindNodeMessaging())
			.recipe(new FindGoMessagingConnections())
			.recipe(new FindDotnetMessagingConnections())
			.recipe(new FindServerConfiguration())
			.recipe(new FindDataAssets())
			.recipe(new FindDotnetDataAssets())
			.recipe(new FindDtoFieldSchemas())
			.recipe(new FindFieldExamplesFromFixtures())
			.recipe(new FindDeploymentArtifacts())
			.recipe(new FindSecurityConfiguration())
			.recipe(new FindNodeSecurityConfig())
			.recipe(new FindServiceComponents())
			.recipe(new FindScheduledTasks())
			.recipe(new FindDotnetScheduledTasks())
			.recipe(new FindDotnetServerConfiguration())
			.recipe(new FindDotnetSecurityConfiguration())
			.recipe(new FindDotnetServiceComponents())

			.recipe(new ExtractCodingConventions())
			.recipe(new ExtractErrorPatterns())
			.recipe(new FindExceptionHandlers())
			.recipe(new FindEndpointSecurity())
			.recipe(new FindDotnetEndpointSecurity())
			.recipe(new FindDotnetEndpointContracts())
			.recipe(new FindDotnetDtoFieldSchemas())
			.recipe(new FindDotnetExceptionHandlers())
			.recipe(new FindNodeErrorPatterns())
			.recipe(new FindGoErrorPatterns())
			.recipe(new FindDotnetErrorPatterns())
			.recipe(new FindGoCodingConventions())
			.recipe(new ExtractDependencyUsage())
			.recipe(new ExtractGoDependencies())
			.recipe(new ExportContext(
				"Project Identity",
				"Build system coordinates, names, and module structure",
				"Project-level identification for each build module including artifact ID, group ID, version, " +
				"display name, and description. Also includes parent project coordinates (e.g., Spring Boot starter parent) " +
				"and submodule counts for aggregator projects. Use this to identify what the project is, " +
				"understand parent-child relationships between modules, and determine whether a project is a simple or multi-module build.",
				Collections.singletonList(ProjectMetadata.class.getName())
			))
			.recipe(new ExportContext(
				"Coding Conventions",
				"Naming patterns, import organization, and coding style",
				"Detected coding conventions including naming patterns (class suffixes, method prefixes), " +
				"import organization, and documentation coverage. Use this to write code that matches the existing style of the codebase.",
				Collections.singletonList(CodingConventions.class.getName())
			))
			.recipe(new ExportContext(
				"Error Handling",
				"Exception handling strategies and logging patterns",
				"Error handling patterns detected in the codebase including try-catch usage, exception types, " +
				"handling strategies (log, rethrow, wrap, recover), and logging frameworks. " +
				"Use this to handle errors consistently with existing patterns.",
				Collections.singletonList(ErrorHandlingPatterns.class.getName())
			))
			.recipe(new ExportContext(
				"Api Contracts",
				"Endpoint contracts, DTO schemas, parameters, exception handlers, and fixture examples",
				"Complete raw material for generating OpenAPI 3.0.3 specs and consumer/provider contract tests " +
				"deterministically. Five CSVs: endpoint-request-response-schemas.csv (one row per endpoint*status, " +
				"with request body FQN, response body FQN, collection flag), endpoint-parameters.csv " +
				"(path/query/header/form params), dto-field-schemas.csv (per-field wire name, type, format, required " +
				"flag, validation JSON, @Schema example), exception-handlers.csv (@ControllerAdvice + controller-local " +
				"exception->status->body mappings), and field-example-values.csv (raw jsonPath->value rows mined from " +
				"src/test/resources fixtures). Join endpoint tables via the endpointId column to " +
				"service-endpoints.csv, and DTO tables via class FQN to data-assets.csv.",
				Arrays.asList(
					EndpointSchemas.class.getName(),
					EndpointParameters.class.getName(),
					DtoFieldSchemas.class.getName(),
					ExceptionHandlers.class.getName(),
					EndpointSecurity.class.getName(),
					FieldExamples.class.getName()
				)
			))
			.recipe(new ExportContext(
				"Library Usage",
				"How external libraries and frameworks are used",
				"Patterns of how external libraries are used throughout the codebase. " +
				"Shows which classes are commonly imported from each library and typical usage patterns. " +
				"Use this to use libraries consistently with existing code.",
				Collections.singletonList(DependencyUsage.class.getName())
			))
			.recipe(new ExportContext(
				"Scheduled Tasks",
				"Scheduled tasks, cron jobs, and background processing",
				"Scheduled tasks and background jobs detected in the application including cron expressions, " +
				"fixed rates, and fixed delays. Use this to understand what background processing the application performs.",
				Collections.singletonList(ScheduledTasks.class.getName())
			))

			.recipe(new FindCalmRelationships())
			.recipe(new ExportContext(
				"Architecture",
				"Services, endpoints, data stores, integrations, and deployment",
				"Architecture discovered in the codebase: service endpoints, data assets, database connections, " +
				"external service calls, messaging producers and consumers, service components, security and server " +
				"configuration, deployment artifacts, and the calls between in-repo classes. The Api Contracts tables join " +
				"service-endpoints.csv via its 'Entity ID' column and data-assets.csv via its 'Class name' column. " +
				"Use this to see what the application exposes, what it depends on, and how its parts connect.",
				Arrays.asList(
					ServiceEndpoints.class.getName(),
					DataAssets.class.getName(),
					DatabaseConnections.class.getName(),
					ExternalServiceCalls.class.getName(),
					MessagingConnections.class.getName(),
					ServiceComponents.class.getName(),
					SecurityConfiguration.class.getName(),
					ServerConfiguration.class.getName(),
					DeploymentArtifacts.class.getName(),
					CalmRelationships.class.getName()
				)
			))

			.recipe(new FindMethodComplexity())
			.recipe(new ExportContext(
				"Method Quality Metrics",
				"Per-method complexity and quality measurements",
				"Per-method code quality metrics including cyclomatic complexity, cognitive complexity, " +
				"nesting depth, ABC metric, and Halstead measures. Use this to identify complex methods " +
				"that may need refactoring or additional test coverage.",
				Collections.singletonList(MethodQualityMetrics.class.getName())
			))
			.recipe(new FindClassMetrics())
			.recipe(new FindGoTypeMetrics())
			.recipe(new ExportContext(
				"Class Quality Metrics",
				"Per-class cohesion, coupling, and complexity measurements",
				"Per-class code quality metrics including Weighted Methods per Class (WMC), " +
				"Lack of Cohesion (LCOM4), Tight Class Cohesion (TCC), Coupling Between Objects (CBO), " +
				"and Maintainability Index. Use this to identify classes that should be split or refactored.",
				Collections.singletonList(ClassQualityMetrics.class.getName())
			))
			.recipe(new FindPackageMetrics())
			.recipe(new FindGoPackageMetrics())
			.recipe(new ExportContext(
				"Package Quality Metrics",
				"Per-package coupling, stability, and dependency cycle analysis",
				"Per-package architectural metrics including afferent/efferent coupling, " +
				"instability, abstractness, distance from main sequence, and dependency cycle detection. " +
				"Use this to identify architectural decay and circular dependencies.",
				Collections.singletonList(PackageQualityMetrics.class.getName())
			))
			.recipe(new FindCodeSmells())
			.recipe(new FindGoCodeSmells())
			.recipe(new ExportContext(
				"Code Smells",
				"Detected design problems with severity and evidence",
				"Code smells detected using composite metric thresholds including God Class, Feature Envy, " +
				"and Data Class. Each smell includes severity rating and the metric evidence that triggered detection. " +
				"Use this to prioritize refactoring.",
				Collections.singletonList(CodeSmells.class.getName())
			))

			.recipe(new ComprehendCodeTokenCounter())
			.recipe(new ExportContext(
				"Token Estimates",
				"Estimated input tokens for method comprehension",
				"Estimated input token counts that would be sent to an LLM for method comprehension. " +
				"Use this to estimate AI costs before enabling code comprehension. " +
				"Descriptions and techniques are left blank.",
				Collections.singletonList(MethodDescriptions.class.getName())
			))

			// Test coverage and test quality
			.recipe(new FindNodeTestCoverage())
			.recipe(new FindPythonTestCoverage())
			.recipe(new FindGoTestCoverage())
			.recipe(new FindDotnetTestCoverage())
			.recipe(new FindTestCoverage(null, null, null, null, null))
			.recipe(new ExportContext(
				"Test Coverage",
				"Maps test methods to implementation methods they verify",
				"Maps test methods to the implementation methods they exercise. " +
				"Use this to find existing tests for code you're modifying, understand what behaviors " +
				"are already tested, and identify gaps in test coverage.",
				Collections.singletonList(TestMapping.class.getName())
			))
			.recipe(new FindTestGaps())
			.recipe(new ExportContext(
				"Test Gaps",
				"Public non-trivial methods lacking test coverage",
				"Public non-trivial methods that have no test coverage, ranked by risk score. " +
				"Risk score combines cyclomatic complexity with architectural centrality (how many " +
				"other methods call this one). Use this to prioritize where to add tests.",
				Collections.singletonList(TestGaps.class.getName())
			))
			.recipe(new FindFlakyTestPatterns())
			.recipe(new FindNodeFlakyTestPatterns())
			.recipe(new FindGoFlakyTestPatterns())
			.recipe(new FindDotnetFlakyTestPatterns())
			.recipe(new FindUnmockedExternalCalls())
			.recipe(new FindNodeUnmockedExternalCalls())
			.recipe(new FindGoUnmockedExternalCalls())
			.recipe(new FindDotnetUnmockedExternalCalls())
			.recipe(new FindSilentTestFailures())
			.recipe(new FindGoSilentTestFailures())
			.recipe(new FindDotnetSilentTestFailures())
			.recipe(new FindFragileTestData())
			.recipe(new FindNodeFragileTestData())
			.recipe(new FindGoFragileTestData())
			.recipe(new FindDotnetFragileTestData())
			.recipe(new FindGhostTests())
			.recipe(new FindNodeGhostTests())
			.recipe(new FindGoGhostTests())
			.recipe(new FindDotnetGhostTests())
			.recipe(new FindOverlyBroadMocks())
			.recipe(new FindGoOverlyBroadMocks())
			.recipe(new FindDotnetOverlyBroadMocks())
			.recipe(new FindTestCodeSmells())
			.recipe(new FindNodeTestCodeSmells())
			.recipe(new FindGoTestCodeSmells())
			.recipe(new FindDotnetTestCodeSmells())
			.recipe(new ExportContext(
				"Test Quality",
				"Test quality issues that may cause flakiness or silent failures",
				"Issues found in test code that may cause flakiness, silent failures, or maintenance burden. " +
				"Includes static waits, unmocked external calls, missing assertions, ghost tests, and test code smells.",
				Collections.singletonList(TestQualityIssues.class.getName())
			))

			.recipe(new DependencyList(DependencyList.Scope.TestRuntime, true, false))
			.recipe(new ExportContext(
				"Dependencies",
				"Project dependencies including transitive dependencies",
				"Complete dependency tree including transitive dependencies. " +
				"Use this to understand what libraries the project uses and avoid suggesting " +
				"dependencies that conflict with existing ones.",
				Collections.singletonList(DependencyListReport.class.getName())
			))
			.recipe(new DependencyInsight("*", null, null))
			.recipe(new ExportContext(
				"Node.js Dependencies",
				"npm package dependencies with versions, scopes, and licenses",
				"Node.js package dependencies from package.json including resolved versions, " +
				"dependency scopes (dependencies, devDependencies, etc.), direct vs transitive, " +
				"and license information. Use this to understand what npm packages the project " +
				"uses and avoid suggesting conflicting dependencies.",
				Collections.singletonList(NodeDependenciesInUse.class.getName())
			))
			.recipe(new UpdatePrethinkContext(targetConfigFile))
			.recipe(new GenerateCalmMermaidDiagram());
	}
}
