package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Detects .NET / xUnit / NUnit / MSTest test methods and sources.
 *
 * <h3>Covered frameworks</h3>
 * <ul>
 *   <li><b>xUnit</b>: {@code Xunit.FactAttribute}, {@code Xunit.TheoryAttribute};
 *       a {@code Skip} named argument marks the method as ignored.</li>
 *   <li><b>NUnit</b>: {@code NUnit.Framework.TestAttribute},
 *       {@code TestCaseAttribute}, {@code TestCaseSourceAttribute}.</li>
 *   <li><b>MSTest</b>: {@code Microsoft.VisualStudio.TestTools.UnitTesting.TestMethodAttribute},
 *       {@code DataTestMethodAttribute}.</li>
 * </ul>
 */
public final class DotnetTestDetection {

    private DotnetTestDetection() {
    }

    public static final String XUNIT_FACT        = "Xunit.FactAttribute";
    public static final String XUNIT_THEORY      = "Xunit.TheoryAttribute";
    public static final String NUNIT_TEST        = "NUnit.Framework.TestAttribute";
    public static final String NUNIT_TESTCASE    = "NUnit.Framework.TestCaseAttribute";
    public static final String NUNIT_TESTCASE_SOURCE = "NUnit.Framework.TestCaseSourceAttribute";
    public static final String NUNIT_TEST_FIXTURE = "NUnit.Framework.TestFixtureAttribute";
    public static final String NUNIT_IGNORE = "NUnit.Framework.IgnoreAttribute";
    public static final String MSTEST_METHOD     = "Microsoft.VisualStudio.TestTools.UnitTesting.TestMethodAttribute";
    public static final String MSTEST_DATA_METHOD = "Microsoft.VisualStudio.TestTools.UnitTesting.DataTestMethodAttribute";
    public static final String MSTEST_CLASS      = "Microsoft.VisualStudio.TestTools.UnitTesting.TestClassAttribute";
    public static final String MSTEST_IGNORE     = "Microsoft.VisualStudio.TestTools.UnitTesting.IgnoreAttribute";

    /**
     * Only exact method-level FQNs are listed. Fixture, class and ignore attributes are left out,
     * so they never make a method a test.
     */
    private static final Set<String> TEST_METHOD_ATTRS = new HashSet<>(Arrays.asList(
            XUNIT_FACT, XUNIT_THEORY,
            NUNIT_TEST, NUNIT_TESTCASE, NUNIT_TESTCASE_SOURCE,
            MSTEST_METHOD, MSTEST_DATA_METHOD));

    /** True iff any attribute on the method is one of the known test-method attributes. */
    public static boolean isTestMethod(List<J.Annotation> attributes) {
        for (J.Annotation a : attributes) {
            String fqn = CSharpAttributes.fqn(a);
            // Unresolved attributes are skipped, so a test attribute whose type did not resolve is
            // not recognised.
            if (fqn != null && TEST_METHOD_ATTRS.contains(fqn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the short framework tag (xUnit / NUnit / MSTest) matching
     * {@link #isTestMethod(List)}, or null when the attributes don't
     * look like a .NET test method.
     */
    public static @Nullable String testFramework(List<J.Annotation> attributes) {
        // The first recognised attribute in list order decides the tag. A method carrying both
        // xUnit and NUnit attributes gets the tag of whichever is listed first.
        for (J.Annotation a : attributes) {
            String fqn = CSharpAttributes.fqn(a);
            if (fqn == null) {
                continue;
            }
            if (XUNIT_FACT.equals(fqn) || XUNIT_THEORY.equals(fqn)) {
                return "xUnit";
            }
            if (NUNIT_TEST.equals(fqn) || NUNIT_TESTCASE.equals(fqn) || NUNIT_TESTCASE_SOURCE.equals(fqn)) {
                return "NUnit";
            }
            if (MSTEST_METHOD.equals(fqn) || MSTEST_DATA_METHOD.equals(fqn)) {
                return "MSTest";
            }
        }
        return null;
    }

    /**
     * True iff the method is explicitly skipped: {@code [Fact(Skip = ...)]} or
     * {@code [Theory(Skip = ...)]} for xUnit, {@code [Ignore]} for NUnit/MSTest.
     */
    public static boolean isIgnored(List<J.Annotation> attributes) {
        // Ignore attributes count on their own, even with no test attribute in the list.
        if (CSharpAttributes.has(attributes, NUNIT_IGNORE) || CSharpAttributes.has(attributes, MSTEST_IGNORE)) {
            return true;
        }
        for (J.Annotation a : attributes) {
            String fqn = CSharpAttributes.fqn(a);
            // Here fqn may be null; calling equals on the constant returns false instead of
            // throwing.
            if (XUNIT_FACT.equals(fqn) || XUNIT_THEORY.equals(fqn)) {
                // Only the presence of Skip is checked, not its value. A Skip whose value is empty
                // still counts as ignored.
                if (hasNamedArgument(a, "Skip")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True iff the attribute has a named argument {@code <name> = ...}. */
    public static boolean hasNamedArgument(J.Annotation attribute, String name) {
        if (attribute.getArguments() == null) {
            return false;
        }
        for (Expression arg : attribute.getArguments()) {
            if (arg instanceof J.Assignment) {
                J.Assignment asn = (J.Assignment) arg;
                // Only a plain identifier on the left-hand side is matched, and the comparison is
                // case-sensitive.
                if (asn.getVariable() instanceof J.Identifier
                        && name.equals(((J.Identifier) asn.getVariable()).getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True iff the source is a C# compilation unit whose path strongly implies
     * a test project or test file.
     */
    public static boolean isLikelyTestSource(SourceFile sourceFile) {
        // Non-C# sources are rejected before the path is looked at.
        if (!(sourceFile instanceof Cs.CompilationUnit)) {
            return false;
        }
        // Backslashes are normalised and the path lowercased, so Windows paths and any casing
        // match. For example, "src\Foo.Tests\BarTests.cs" becomes "src/foo.tests/bartests.cs",
        // which matches both ".tests." and "tests.cs". A relative path starting "tests/" misses
        // the "/tests/" check because there is no leading slash.
        String path = sourceFile.getSourcePath().toString().replace('\\', '/').toLowerCase();
        return path.contains("/tests/")
                || path.contains("/test/")
                || path.endsWith("tests.cs")
                || path.endsWith("test.cs")
                || path.contains(".tests.")
                || path.contains(".test.");
    }
}
