/*
 * Stand-in for org.openrewrite.golang.tree.Go of OpenRewrite's Go module (rewrite-go), which is
 * not served here; no Go parser exists here either. Only the tree types and members this library
 * calls. Go code is held in J trees (funcs as J.MethodDeclaration, calls as J.MethodInvocation,
 * struct fields as J.VariableDeclarations, switch arms as J.Case...); these types hold what J has
 * no type for. Each one walks its J children in acceptJava, so any JavaVisitor (and its preVisit)
 * sees every node of a Go file and its visitX methods fire inside Go files as in Java ones.
 */
package org.openrewrite.golang.tree;

import lombok.Value;
import lombok.With;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Checksum;
import org.openrewrite.Cursor;
import org.openrewrite.FileAttributes;
import org.openrewrite.PrintOutputCapture;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaPrinter;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.internal.TypesInUse;
import org.openrewrite.java.tree.CoordinateBuilder;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.marker.Markers;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public interface Go extends J {

    /**
     * A Go source file. It is a JavaSourceFile so that a JavaVisitor, whose isAcceptable wants
     * one, walks it. Its imports are J.Imports whose qualid's simple name is the quoted import
     * path and whose alias is the import's name, if any.
     */
    @Value
    @With
    class CompilationUnit implements Go, JavaSourceFile {
        UUID id;
        Space prefix;
        Markers markers;
        Path sourcePath;
        @Nullable
        FileAttributes fileAttributes;
        @Nullable
        Charset charset;
        boolean charsetBomMarked;
        @Nullable
        Checksum checksum;

        /**
         * The name of the {@code package} clause.
         */
        J.@Nullable Identifier packageDecl;

        List<J.Import> imports;
        List<Statement> statements;
        Space eof;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return withPackageDecl((J.Identifier) v.visit(packageDecl, p))
                    .withImports(ListUtils.map(imports, i -> (J.Import) v.visit(i, p)))
                    .withStatements(ListUtils.map(statements, s -> (Statement) v.visit(s, p)));
        }

        @Override
        public TypesInUse getTypesInUse() {
            return TypesInUse.build(this);
        }

        /**
         * Go's package clause has no J.Package; it is {@link #getPackageDecl()}.
         */
        @Override
        public J.@Nullable Package getPackageDeclaration() {
            return null;
        }

        @Override
        public JavaSourceFile withPackageDeclaration(J.Package pkg) {
            throw new UnsupportedOperationException();
        }

        /**
         * Go has no classes.
         */
        @Override
        public List<J.ClassDeclaration> getClasses() {
            return Collections.emptyList();
        }

        @Override
        public JavaSourceFile withClasses(List<J.ClassDeclaration> classes) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Padding getPadding() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <P> TreeVisitor<?, PrintOutputCapture<P>> printer(Cursor cursor) {
            return new JavaPrinter<P>() {
                // Java's printer would print the path as a qualified name
                @Override
                public J visitImport(J.Import import_, PrintOutputCapture<P> p) {
                    p.append("import");
                    if (import_.getAlias() != null) {
                        p.append(' ').append(import_.getAlias().getSimpleName());
                    }
                    p.append(' ').append(import_.getQualid().getSimpleName());
                    return import_;
                }
            };
        }
    }

    /**
     * {@code type Name Definition}: the name's type is the Go type's fully qualified name.
     */
    @Value
    @With
    class TypeDecl implements Go, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        J.Identifier name;

        /**
         * A {@link StructType}, an {@link InterfaceType} or another type expression.
         */
        J definition;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return withName((J.Identifier) v.visitNonNull(name, p))
                    .withDefinition(v.visitNonNull(definition, p));
        }

        @Override
        public CoordinateBuilder.Statement getCoordinates() {
            return new CoordinateBuilder.Statement(this);
        }
    }

    /**
     * {@code struct { ... }}: one J.VariableDeclarations per field.
     */
    @Value
    @With
    class StructType implements Go {
        UUID id;
        Space prefix;
        Markers markers;
        J.Block body;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return withBody((J.Block) v.visitNonNull(body, p));
        }
    }

    /**
     * {@code interface { ... }}: one statement per method.
     */
    @Value
    @With
    class InterfaceType implements Go {
        UUID id;
        Space prefix;
        Markers markers;
        J.Block body;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return withBody((J.Block) v.visitNonNull(body, p));
        }
    }

    /**
     * An arm of a {@code select}: {@code case comm: body}, or {@code default: body} when comm is null.
     */
    @Value
    @With
    class CommClause implements Go, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable
        Statement comm;
        List<Statement> body;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return withComm((Statement) v.visit(comm, p))
                    .withBody(ListUtils.map(body, s -> (Statement) v.visit(s, p)));
        }

        @Override
        public CoordinateBuilder.Statement getCoordinates() {
            return new CoordinateBuilder.Statement(this);
        }
    }
}
