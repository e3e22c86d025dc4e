/*
 * Tests the ComprehendCode recipe and its token counter on a small Java shop project and on Go
 * files, checking the method and class description tables. Model requests go to
 * ModelStandIn.baseUrl(), whose answers are checked for naming the prompt's types and for saying
 * whether a unit test calls the method. project() supplies four sources to the Java tests: a
 * repository interface, a record, a service that uses both, and a test class that calls the
 * service. The Go test builds trees with GoTrees.goFile, runs the recipe with CSharpTrees.run and
 * reads rows with CSharpTrees.rows.
 */
package io.moderne.prethink;

import io.moderne.prethink.ai.ModelStandIn;
import io.moderne.prethink.table.ClassDescriptions;
import io.moderne.prethink.table.MethodDescriptions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openrewrite.RecipeRun;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.SourceSpecs;

import static io.moderne.prethink.GoTrees.goFile;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.java.Assertions.srcTestJava;

class ComprehendCodeTest implements RewriteTest {

    /**
     * Returns a fresh array on each call; the assertions expect rows only for the three
     * main-source types and the service's constructor, place and compareTo, none for the test
     * class.
     */
    static SourceSpecs[] project() {
        return new SourceSpecs[]{
      srcMainJava(
        java(
          """
            package com.shop;
            public interface OrderRepository {
                Order save(Order order);
            }
            """
        ),
        java(
          """
            package com.shop;
            public record Order(String id) {}
            """
        ),
        java(
          """
            package com.shop;
            public class OrderService implements Comparable<OrderService> {
                private final OrderRepository repository;
                public OrderService(OrderRepository repository) {
                    this.repository = repository;
                }
                /** Javadoc stays out of the class pseudocode. */
                public Order place(String id) {
                    if (id.isEmpty()) {
                        throw new IllegalArgumentException("no id");
                    }
                    return repository.save(new Order(id));
                }
                public int compareTo(OrderService other) {
                    return 0;
                }
            }
            """
        )
      ),
      srcTestJava(
        java(
          """
            package com.shop;
            class OrderServiceTest {
                void testPlace() {
                    new OrderService(o -> o).place("1");
                }
            }
            """
        )
      )
        };
    }

    @Test
    void describesMethodsAndClassesWithTheModel() {
        // An API key is given here, so prompts are sent; noApiKeyAsksNothing passes null in that
        // position instead.
        rewriteRun(
          spec -> spec.recipe(new ComprehendCode("openai", "test-key", "stand-in", ModelStandIn.baseUrl(), null))
            .dataTable(MethodDescriptions.Row.class, rows -> {
                assertThat(rows).extracting(MethodDescriptions.Row::getMethodName)
                  .containsExactlyInAnyOrder("<constructor>", "place", "compareTo");
                // orElseThrow fails the test if no place row exists.
                MethodDescriptions.Row place = rows.stream().filter(r -> r.getMethodName().equals("place")).findFirst().orElseThrow();
                // The signature holds the declaring type, the method name, the return type and the
                // parameter types.
                assertThat(place.getMethodSignature()).isEqualTo("com.shop.OrderService{name=place,return=com.shop.Order,parameters=[java.lang.String]}");
                // The stand-in names the types of the prompt, and says so when a unit test calls the method
                assertThat(place.getDescription()).startsWith("Method place works with ")
                  .containsPattern("com\\.shop\\.Order[ ,]").contains("com.shop.OrderRepository", "Unit tests call it.");
                // The return type com.shop.Order is given by its simple name.
                assertThat(place.getReturnValueDescription()).isEqualTo("Returns Order.");
                // The techniques follow place's body in order: the if gives conditional branching
                // and the throw gives throwing exceptions.
                assertThat(place.getTechniques()).isEqualTo("Conditional branching, Throwing exceptions");
                // Every row, not only place, must report tokens used in both directions.
                assertThat(rows).allSatisfy(r -> assertThat(r.getInputTokens()).isPositive());
                assertThat(rows).allSatisfy(r -> assertThat(r.getOutputTokens()).isPositive());
                // No test calls compareTo, so its description must not carry the unit-test
                // sentence.
                assertThat(rows).filteredOn(r -> r.getMethodName().equals("compareTo"))
                  .extracting(MethodDescriptions.Row::getDescription).first().asString().doesNotContain("Unit tests");
            })
            .dataTable(ClassDescriptions.Row.class, rows -> {
                // Each of the three main-source types gets a row, and OrderServiceTest gets none.
                assertThat(rows).extracting(ClassDescriptions.Row::getClassName)
                  .containsExactlyInAnyOrder("com.shop.OrderRepository", "com.shop.Order", "com.shop.OrderService");
                // The pseudocode holds the fields and the method signatures, bodiless ones too
                assertThat(rows).extracting(ClassDescriptions.Row::getDescription).contains(
                  "Class OrderService holds repository and offers OrderService, place, compareTo.",
                  "Interface OrderRepository holds no fields and offers save.");
                // The pattern text lists Service with the implemented interface, generic argument
                // included.
                assertThat(rows).extracting(ClassDescriptions.Row::getArchitecturalPatterns)
                  .contains("Service, Implements Comparable<OrderService>");
                // Only input tokens are checked for class rows.
                assertThat(rows).allSatisfy(r -> assertThat(r.getInputTokens()).isPositive());
            }),
          project()
        );
    }

    @Test
    void noApiKeyAsksNothing() {
        rewriteRun(
          spec -> spec.recipe(new ComprehendCode("openai", null, "stand-in", ModelStandIn.baseUrl(), null))
            .afterRecipe(run -> {
                // Without a key neither table is created at all, so getDataTable returns null
                // rather than an empty table.
                assertThat(run.getDataTable(MethodDescriptions.class.getName())).isNull();
                assertThat(run.getDataTable(ClassDescriptions.class.getName())).isNull();
            }),
          project()
        );
    }

    @Test
    void tokenCounterEstimatesTheSamePromptsWithoutAModel() {
        // The token counter builds the same prompts but never asks a model, so all output-derived
        // fields stay empty.
        rewriteRun(
          spec -> spec.recipe(new ComprehendCodeTokenCounter())
            .dataTable(MethodDescriptions.Row.class, rows -> {
                assertThat(rows).extracting(MethodDescriptions.Row::getMethodName)
                  .containsExactlyInAnyOrder("<constructor>", "place", "compareTo");
                assertThat(rows).allSatisfy(r -> {
                    // Description and techniques stay null, and output tokens and inference time
                    // stay zero, for every row.
                    assertThat(r.getDescription()).isNull();
                    assertThat(r.getTechniques()).isNull();
                    assertThat(r.getOutputTokens()).isZero();
                    assertThat(r.getInferenceTimeMs()).isZero();
                });
                // place's prompt carries its unit test and a longer body
                long place = rows.stream().filter(r -> r.getMethodName().equals("place")).findFirst().orElseThrow().getInputTokens();
                long compareTo = rows.stream().filter(r -> r.getMethodName().equals("compareTo")).findFirst().orElseThrow().getInputTokens();
                // compareTo's body is a single return, yet its estimate must exceed 100 tokens.
                assertThat(compareTo).isGreaterThan(100);
                // place must exceed compareTo by more than 30 tokens, the share the comment above
                // ties to its unit test and longer body.
                assertThat(place).isGreaterThan(compareTo + 30);
            }),
          project()
        );
    }

    /**
     * A Go type is described after the whole file, with the funcs that have it as receiver, even
     * those declared after it; a Go test file is not described.
     */
    @Test
    void describesGoTypesWithTheirReceiverFuncs() {
        // Same set-up as the Java test, with a key so that descriptions are requested.
        ComprehendCode recipe = new ComprehendCode("openai", "test-key", "stand-in", ModelStandIn.baseUrl(), null);
        // Maps the simple name Store to the full Go name the rows are expected to carry.
        Map<String, String> goNames = Map.of("Store", "example.com/app.Store");
        var store = goFile("app/store.go", """
          package app
          class Store {
              String name;
              String Get(String key) { return name + key; }
          }
          """, goNames);
        // Its funcs class holds TestGet, which calls Store's Get.
        var storeTest = goFile("app/store_test.go", """
          package app
          class funcs {
              void TestGet() { new Store().Get("k"); }
          }
          """, goNames);

        // Both files go through one run, so the store file is described only after the whole input
        // has been read.
        RecipeRun run = run(recipe, List.of(store, storeTest));
        // singleElement shows that the test file and its funcs class give no class row.
        assertThat(rows(run, ClassDescriptions.class)).singleElement().satisfies(row -> {
            assertThat(row.getClassName()).isEqualTo("example.com/app.Store");
            assertThat(row.getDescription()).startsWith("Struct Store holds").endsWith("offers Get.");
        });
        // A single expected tuple shows that TestGet gives no method row and that Get's row
        // carries Store's full name.
        assertThat(rows(run, MethodDescriptions.class))
          .extracting(MethodDescriptions.Row::getClassName, MethodDescriptions.Row::getMethodName)
          .containsExactly(org.assertj.core.groups.Tuple.tuple("example.com/app.Store", "Get"));
    }
}
