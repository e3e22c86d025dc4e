/*
 * Checks that FindDotnetDtoFieldSchemas writes one DtoFieldSchemas row per serialized property of
 * a DTO. The expected rows cover the serialized name, the resolved type, the format, the required
 * and collection flags, and the validation attributes.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.DtoFieldSchemas;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetDtoFieldSchemasTest {

    @Test
    void describesEachSerializedPropertyOfADto() {
        // Guid and List are given as extra sources so their types resolve. JsonPropertyName
        // renames Name to customer_name. Required and MaxLength become keys with empty objects in
        // the validations JSON, and the 80 does not appear. Guid gets format uuid. List<String>
        // reports its element type java.lang.String with collection=true. The JsonIgnore field
        // Secret has no row. Quantity, a plain int, is required=true, while the reference-typed Id
        // and Tags are not.
        assertThat(rows(new FindDotnetDtoFieldSchemas(), DtoFieldSchemas.class, cs("src/Model/OrderDto.cs", """
                package Shop.Model;
                import System.Guid;
                import System.Collections.Generic.List;
                class OrderDto {
                    public Guid Id;
                    @JsonPropertyName("customer_name") @Required @MaxLength(80) public String Name;
                    public int Quantity;
                    public List<String> Tags;
                    @JsonIgnore public String Secret;
                }
                """,
                "package System; public class Guid {}",
                "package System.Collections.Generic; public class List<T> {}"))
        ).extracting(r -> r.getFieldName() + " " + r.getSerializedName() + " " + r.getTypeFqn() + " " + r.getFormat() +
                          " required=" + r.isRequired() + " collection=" + r.isCollection() + " " + r.getValidationsJson())
                .containsExactly(
                        "Id Id System.Guid uuid required=false collection=false {}",
                        "Name customer_name java.lang.String null required=true collection=false {\"Required\":{},\"MaxLength\":{}}",
                        "Quantity Quantity int null required=true collection=false {}",
                        "Tags Tags java.lang.String null required=false collection=true {}");
    }
}
