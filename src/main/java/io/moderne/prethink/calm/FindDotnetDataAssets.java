/*
 * For each C# class declaration whose type resolves, walks the direct body members once and
 * tallies data members against behaviour. Properties and fields both raise the data-member count.
 * Methods count unless they are constructors or named ToString, GetHashCode or Equals. Only
 * properties contribute "type name" descriptors. A fixed priority chain then labels the class
 * record, entity or dto, and a labelled class gets one row in the DataAssets table. Classes with
 * no label, or whose type does not resolve, produce no row, and all classes are still handed on to
 * the superclass visit.
 */
package io.moderne.prethink.calm;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DataAssets;

/**
 * Detect C# DTOs, records, and entity types — based on property/method ratio,
 * {@code [DataContract]} / {@code [Table]} attributes, and {@code record} kind.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetDataAssets extends Recipe {

    /**
     * Transient, so the table instance is rebuilt rather than serialized with the recipe; rows are
     * filed under the "architecture" group.
     */
    transient DataAssets dataAssets = new DataAssets(this)
            .withGroup("architecture");

    private static final String DATA_CONTRACT = "System.Runtime.Serialization.DataContractAttribute";
    private static final String EF_TABLE = "System.ComponentModel.DataAnnotations.Schema.TableAttribute";

    String displayName = "Find .NET data assets";

    String description = "Detect C# DTOs, records, and entity types based on property/method ratio, " +
               "[DataContract] / [Table] attributes, and `record` keyword.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                                List<J.Annotation> attributes,
                                                                ExecutionContext ctx) {
                // Without a resolved type there is no full name to report, so the class is passed
                // through unclassified.
                JavaType.FullyQualified t = TypeUtils.asFullyQualified(classDecl.getType());
                if (t == null) {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                }
                String classFqn = t.getFullyQualifiedName();
                int dot = classFqn.lastIndexOf('.');
                // A name such as "Shop.Orders.OrderDto" yields "OrderDto"; a name without a dot is
                // used whole.
                String simple = dot < 0 ? classFqn : classFqn.substring(dot + 1);

                int methodCount = 0;
                int propertyCount = 0;
                List<String> fieldDescriptors = new ArrayList<>();

                for (Statement stmt : classDecl.getBody().getStatements()) {
                    Statement target = stmt;
                    // Members carrying attributes arrive wrapped, so the inner statement is what
                    // gets classified; otherwise attributed properties would go uncounted.
                    if (stmt instanceof Cs.AnnotatedStatement) {
                        target = ((Cs.AnnotatedStatement) stmt).getStatement();
                    }
                    if (target instanceof Cs.PropertyDeclaration) {
                        propertyCount++;
                        Cs.PropertyDeclaration p = (Cs.PropertyDeclaration) target;
                        JavaType propType = p.getTypeExpression() == null ? null : p.getTypeExpression().getType();
                        JavaType.FullyQualified pt = TypeUtils.asFullyQualified(propType);
                        // "?" marks a property whose type did not resolve; a primitive (int, bool)
                        // resolves to no class but has its keyword, as in FindDotnetDtoFieldSchemas.
                        String typeName = pt != null ? pt.getClassName() :
                                propType instanceof JavaType.Primitive ? ((JavaType.Primitive) propType).getKeyword() : "?";
                        // Produces entries such as "int Id" or "Customer Owner", which are later
                        // joined with ", ".
                        fieldDescriptors.add(typeName + " " + p.getName().getSimpleName());
                    } else if (target instanceof J.MethodDeclaration) {
                        J.MethodDeclaration md = (J.MethodDeclaration) target;
                        // Skip constructors and common object-override methods
                        if (!md.isConstructor() &&
                            !"ToString".equals(md.getSimpleName()) &&
                            !"GetHashCode".equals(md.getSimpleName()) &&
                            !"Equals".equals(md.getSimpleName())) {
                            methodCount++;
                        }
                    } else if (target instanceof J.VariableDeclarations) {
                        // Fields are counted as data members.
                        propertyCount++;
                    }
                }

                String assetType = null;
                // The enum constant name is compared ignoring case, so any casing of "Record"
                // matches.
                String kind = classDecl.getKind().name();
                // Order decides ties: a record wins over any attribute, and [Table] wins over
                // [DataContract], so a record marked [Table] is still reported as "record".
                if ("Record".equalsIgnoreCase(kind)) {
                    assetType = "record";
                } else if (CSharpAttributes.has(attributes, EF_TABLE)) {
                    assetType = "entity";
                } else if (CSharpAttributes.has(attributes, DATA_CONTRACT)) {
                    assetType = "dto";
                } else if (propertyCount > 0 && methodCount == 0) {
                    assetType = "dto";
                } else if (propertyCount >= 3 && propertyCount > methodCount * 2) {
                    assetType = "dto";
                }

                if (assetType != null) {
                    // The summary reads like "dto with 5 properties", where the count includes
                    // fields; the last column is empty when the class has fields but no
                    // properties.
                    dataAssets.insertRow(ctx, new DataAssets.Row(
                            sourcePath(),
                            classFqn,
                            simple,
                            assetType,
                            assetType + " with " + propertyCount + " properties",
                            String.join(", ", fieldDescriptors)));
                }
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }
        };
    }
}
