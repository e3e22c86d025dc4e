/*
 * Emits one DtoFieldSchemas row for each property and each declared field variable in a C# class
 * whose type resolves, skipping members marked [JsonIgnore]. visitClassDeclaration hands every
 * direct body statement to visitMember. visitMember unwraps attributed statements and gathers the
 * wrapper's attributes together with the member's own, then calls emit. emit derives the
 * serialized name, the unwrapped element type and its collection, map and Nullable flags, an
 * OpenAPI format, a required flag and a validations JSON string. It then inserts the row.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.DtoFieldSchemas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * For each property/field in a C# class, emit a row with serialization name,
 * type, OpenAPI format, required flag, and a JSON-string of validation
 * attributes. Collection element types, dictionary value types and
 * {@code Nullable<T>} are unwrapped.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetDtoFieldSchemas extends Recipe {

    /**
     * Transient, so the table instance is rebuilt rather than serialized with the recipe; rows are
     * filed under the "architecture" group.
     */
    transient DtoFieldSchemas dtoFieldSchemas = new DtoFieldSchemas(this)
            .withGroup("architecture");

    private static final String DA_NS = "System.ComponentModel.DataAnnotations";
    private static final String REQUIRED = DA_NS + ".RequiredAttribute";
    private static final String STRING_LENGTH = DA_NS + ".StringLengthAttribute";
    private static final String MAX_LENGTH = DA_NS + ".MaxLengthAttribute";
    private static final String MIN_LENGTH = DA_NS + ".MinLengthAttribute";
    private static final String RANGE = DA_NS + ".RangeAttribute";
    private static final String EMAIL = DA_NS + ".EmailAddressAttribute";
    private static final String URL_ATTR = DA_NS + ".UrlAttribute";
    private static final String REGEX = DA_NS + ".RegularExpressionAttribute";

    private static final String JSON_PROPERTY_NAME_STJ = "System.Text.Json.Serialization.JsonPropertyNameAttribute";
    private static final String JSON_PROPERTY_NEWTONSOFT = "Newtonsoft.Json.JsonPropertyAttribute";
    private static final String JSON_IGNORE_STJ = "System.Text.Json.Serialization.JsonIgnoreAttribute";
    private static final String JSON_IGNORE_NEWTONSOFT = "Newtonsoft.Json.JsonIgnoreAttribute";

    /**
     * Integer full names that count as required when not wrapped in Nullable<T>; floating types
     * and Guid are not listed.
     */
    private static final Set<String> INTEGER_TYPES = new HashSet<>(Arrays.asList(
            "System.Byte", "System.SByte", "System.Int16", "System.UInt16",
            "System.Int32", "System.UInt32", "System.Int64", "System.UInt64"));

    /**
     * Keys are .NET full names as reported by a resolved class type. A member that resolves only
     * to a primitive keyword such as "int" finds no entry here and gets a format only from the
     * attribute fallback in emit.
     */
    private static final Map<String, String> FORMAT_BY_TYPE = new HashMap<>();

    static {
        FORMAT_BY_TYPE.put("System.Int32", "int32");
        FORMAT_BY_TYPE.put("System.UInt32", "int32");
        FORMAT_BY_TYPE.put("System.Int64", "int64");
        FORMAT_BY_TYPE.put("System.UInt64", "int64");
        FORMAT_BY_TYPE.put("System.Single", "float");
        FORMAT_BY_TYPE.put("System.Double", "double");
        FORMAT_BY_TYPE.put("System.DateTime", "date-time");
        FORMAT_BY_TYPE.put("System.DateTimeOffset", "date-time");
        FORMAT_BY_TYPE.put("System.DateOnly", "date");
        FORMAT_BY_TYPE.put("System.TimeOnly", "time");
        FORMAT_BY_TYPE.put("System.Guid", "uuid");
        FORMAT_BY_TYPE.put("System.Byte[]", "byte");
    }

    String displayName = "Find .NET DTO field schemas";

    String description = "Per-property schema rows for C# DTOs: serialized name (JsonPropertyName/JsonProperty), " +
               "OpenAPI format, required flag (DataAnnotations.RequiredAttribute / non-nullable value types), " +
               "and a validations JSON map.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                                List<J.Annotation> attributes,
                                                                ExecutionContext ctx) {
                JavaType.FullyQualified t = TypeUtils.asFullyQualified(classDecl.getType());
                if (t == null) {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                }
                // Recorded on every row as the owning type, so members of different classes with
                // the same name stay distinguishable.
                String ownerFqn = t.getFullyQualifiedName();

                for (Statement stmt : classDecl.getBody().getStatements()) {
                    // Only direct members of this body are examined here.
                    visitMember(ctx, ownerFqn, stmt);
                }
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }

            private void visitMember(ExecutionContext ctx, String ownerFqn, Statement stmt) {
                Statement target = stmt;
                // Attributes sit on the wrapping statement, so they must be read before
                // unwrapping. Only a wrapper's are read here: of() on a bare property or field
                // gives its own attributes, which are added below, and would count them twice.
                List<J.Annotation> attrs = Collections.emptyList();
                if (stmt instanceof Cs.AnnotatedStatement) {
                    attrs = CSharpAttributes.of(stmt);
                    target = ((Cs.AnnotatedStatement) stmt).getStatement();
                }

                if (target instanceof Cs.PropertyDeclaration) {
                    Cs.PropertyDeclaration prop = (Cs.PropertyDeclaration) target;
                    // A fresh list is built so the wrapper's attribute list is left unchanged
                    // while the property's own attribute lists are appended to it.
                    List<J.Annotation> propAttrs = new ArrayList<>(attrs);
                    propAttrs.addAll(CSharpAttributes.flatten(prop.getAttributeLists()));
                    emit(ctx, ownerFqn, prop.getName().getSimpleName(), prop.getTypeExpression().getType(), propAttrs);
                } else if (target instanceof J.VariableDeclarations) {
                    J.VariableDeclarations vd = (J.VariableDeclarations) target;
                    List<J.Annotation> fieldAttrs = new ArrayList<>(attrs);
                    // One combined list serves every variable in the declaration, so "int a, b;"
                    // yields two rows sharing the same attributes.
                    fieldAttrs.addAll(vd.getLeadingAnnotations());
                    for (J.VariableDeclarations.NamedVariable v : vd.getVariables()) {
                        emit(ctx, ownerFqn, v.getSimpleName(),
                                vd.getTypeExpression() == null ? null : vd.getTypeExpression().getType(),
                                fieldAttrs);
                    }
                }
            }

            private void emit(ExecutionContext ctx, String ownerFqn, String name,
                              @Nullable JavaType propType, List<J.Annotation> attrs) {
                // Checked first, so an ignored member produces no row and none of the later
                // derivation runs.
                if (CSharpAttributes.has(attrs, JSON_IGNORE_STJ) || CSharpAttributes.has(attrs, JSON_IGNORE_NEWTONSOFT)) {
                    return; // [JsonIgnore] suppresses the field entirely
                }

                String serializedName = name;
                String serializedNameSource = "csharp-name";
                // The System.Text.Json name wins. Newtonsoft's [JsonProperty] is read only when no
                // [JsonPropertyName] is present, so a [JsonPropertyName] without a string argument
                // leaves the C# name in place. Example: [JsonPropertyName("order_id")] on OrderId
                // gives "order_id" with source "json-property-name".
                J.Annotation jpn = CSharpAttributes.find(attrs, JSON_PROPERTY_NAME_STJ);
                if (jpn != null) {
                    String s = CSharpAttributes.firstStringArg(jpn);
                    if (s != null) {
                        serializedName = s;
                        serializedNameSource = "json-property-name";
                    }
                } else {
                    J.Annotation jp = CSharpAttributes.find(attrs, JSON_PROPERTY_NEWTONSOFT);
                    if (jp != null) {
                        String s = CSharpAttributes.firstStringArg(jp);
                        if (s != null) {
                            serializedName = s;
                            serializedNameSource = "json-property";
                        }
                    }
                }

                String typeFqn = null;
                String typeResolution = "unresolved";
                boolean isCollection = false;
                boolean isMap = false;
                boolean isOptional = false;
                boolean isPrimitiveValueType = false;

                if (propType != null) {
                    JavaType unwrapped = propType;
                    // Only one level is unwrapped, matched by prefix of the raw type's full name:
                    // List<Order> gives Order with isCollection, Dictionary<string, Order> gives
                    // the value type Order with isMap, and Nullable<int> gives int with
                    // isOptional.
                    if (propType instanceof JavaType.Parameterized) {
                        JavaType.Parameterized p = (JavaType.Parameterized) propType;
                        JavaType.FullyQualified rawType = p.getType();
                        if (rawType != null) {
                            String rawFqn = rawType.getFullyQualifiedName();
                            if (rawFqn.startsWith("System.Collections.Generic.IEnumerable") ||
                                rawFqn.startsWith("System.Collections.Generic.IList") ||
                                rawFqn.startsWith("System.Collections.Generic.List") ||
                                rawFqn.startsWith("System.Collections.Generic.ICollection") ||
                                rawFqn.startsWith("System.Collections.Generic.HashSet")) {
                                isCollection = true;
                                if (!p.getTypeParameters().isEmpty()) {
                                    unwrapped = p.getTypeParameters().get(0);
                                }
                            } else if (rawFqn.startsWith("System.Collections.Generic.Dictionary") ||
                                       rawFqn.startsWith("System.Collections.Generic.IDictionary")) {
                                isMap = true;
                                // A dictionary with fewer than two type arguments keeps the whole
                                // parameterized type as its element type.
                                if (p.getTypeParameters().size() >= 2) {
                                    unwrapped = p.getTypeParameters().get(1);
                                }
                            } else if (rawFqn.startsWith("System.Nullable")) {
                                isOptional = true;
                                if (!p.getTypeParameters().isEmpty()) {
                                    unwrapped = p.getTypeParameters().get(0);
                                }
                            }
                        }
                    }
                    // If neither a class nor a primitive resolves, typeFqn stays null and
                    // typeResolution stays "unresolved", which also leaves format null and the
                    // type-based required checks false.
                    JavaType.FullyQualified u = TypeUtils.asFullyQualified(unwrapped);
                    if (u != null) {
                        typeFqn = u.getFullyQualifiedName();
                        typeResolution = "resolved";
                    } else if (unwrapped instanceof JavaType.Primitive) {
                        JavaType.Primitive prim = (JavaType.Primitive) unwrapped;
                        typeFqn = prim.getKeyword();
                        typeResolution = "resolved";
                        // Every primitive other than String, None, Null and Void counts as a value
                        // type, e.g. int or bool, which feeds the required rule below.
                        if (prim != JavaType.Primitive.String &&
                            prim != JavaType.Primitive.None &&
                            prim != JavaType.Primitive.Null &&
                            prim != JavaType.Primitive.Void) {
                            isPrimitiveValueType = true;
                        }
                    }
                }

                // The type-based format takes precedence. A DateTime marked [EmailAddress] stays
                // "date-time", while a string marked [EmailAddress] becomes "email";
                // [EmailAddress] wins over [Url] when both are present.
                String format = typeFqn == null ? null : FORMAT_BY_TYPE.get(typeFqn);
                if (format == null) {
                    if (CSharpAttributes.has(attrs, EMAIL)) format = "email";
                    else if (CSharpAttributes.has(attrs, URL_ATTR)) format = "uri";
                }

                // Nullable<int> sets isOptional, so it is required only with [Required]. A plain
                // int resolved by keyword is required as a primitive value type, while a string
                // without [Required] is not.
                boolean required = CSharpAttributes.has(attrs, REQUIRED) ||
                                   (!isOptional && typeFqn != null && INTEGER_TYPES.contains(typeFqn)) ||
                                   (!isOptional && isPrimitiveValueType);

                String validations = buildValidationsJson(attrs);

                // The final column is always null in rows from this recipe.
                dtoFieldSchemas.insertRow(ctx, new DtoFieldSchemas.Row(
                        sourcePath(),
                        ownerFqn,
                        name,
                        serializedName,
                        serializedNameSource,
                        typeFqn,
                        typeResolution,
                        isCollection,
                        isMap,
                        isOptional,
                        format,
                        required,
                        validations,
                        null));
            }

            // Produces a JSON object keyed by the attribute's short name, each value an empty
            // object, so attribute arguments are not captured. [Required, StringLength(50)] gives
            // {"Required":{},"StringLength":{}}, and no matching attribute gives "{}". Keys follow
            // list order, a repeated attribute repeats its key, and attributes whose full name
            // does not resolve are skipped.
            private String buildValidationsJson(List<J.Annotation> attrs) {
                StringBuilder sb = new StringBuilder("{");
                boolean first = true;
                for (J.Annotation a : attrs) {
                    String f = CSharpAttributes.fqn(a);
                    if (f == null) continue;
                    String key = null;
                    if (REQUIRED.equals(f)) key = "Required";
                    else if (STRING_LENGTH.equals(f)) key = "StringLength";
                    else if (MAX_LENGTH.equals(f)) key = "MaxLength";
                    else if (MIN_LENGTH.equals(f)) key = "MinLength";
                    else if (RANGE.equals(f)) key = "Range";
                    else if (EMAIL.equals(f)) key = "EmailAddress";
                    else if (URL_ATTR.equals(f)) key = "Url";
                    else if (REGEX.equals(f)) key = "RegularExpression";
                    if (key != null) {
                        // A comma goes before every entry except the first, so the object never
                        // has a leading or trailing comma.
                        if (!first) sb.append(",");
                        sb.append("\"").append(key).append("\":{}");
                        first = false;
                    }
                }
                sb.append("}");
                return sb.toString();
            }
        };
    }
}
