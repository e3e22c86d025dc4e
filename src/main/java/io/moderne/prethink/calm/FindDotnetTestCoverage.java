/*
 * Records each C# test method as a TestMapping row so that tests can later be linked to coverage.
 * The visitor receives each method declaration together with its attribute list.
 * DotnetTestDetection.isTestMethod decides from those attributes whether the method is a test.
 * Each test method gives one row with its source path, declaring class and method name; the
 * remaining columns are left null or zero. Every branch calls super, so traversal into the method
 * body always continues.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetTestCoverage extends Recipe {

    /**
     * Output table; transient so that it stays out of the recipe's serialized form.
     */
    transient TestMapping testMapping = new TestMapping(this);

    String displayName = "Find .NET test coverage";

    String description = "Identify xUnit ([Fact]/[Theory]), NUnit ([Test]/[TestCase]) and MSTest " +
               "([TestMethod]/[DataTestMethod]) test methods in C# source and record them in " +
               "the test mapping table for downstream coverage linking.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                // Methods whose type did not resolve are skipped, because the declaring type below
                // is read from the method type.
                if (method.getMethodType() == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                // The test decision rests only on the attributes passed in by the visitor, not on
                // the method's name or signature.
                if (!DotnetTestDetection.isTestMethod(attributes)) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(method.getMethodType().getDeclaringType());
                // The test class is null when the declaring type is not fully qualified, and the
                // row is still written.
                String testClass = declaring == null ? null : declaring.getFullyQualifiedName();
                // Only the file, class and method are known here; the other columns are null or
                // 0L, to be filled by other steps.
                testMapping.insertRow(ctx, new TestMapping.Row(
                        sourcePath(),
                        testClass,
                        method.getSimpleName(),
                        null, null, null, null,
                        null, 0L, 0L, 0L));
                return super.visitMethodDeclaration(method, attributes, ctx);
            }
        };
    }
}
