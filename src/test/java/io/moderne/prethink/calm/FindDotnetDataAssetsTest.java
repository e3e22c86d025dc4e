/*
 * Checks that FindDotnetDataAssets turns the data-holding classes of one C# source into DataAssets
 * rows and leaves out the rest. Order (Table annotation) becomes an entity, OrderDto and the
 * DataContract class Message become dtos, and Point becomes a record. Service, which has only a
 * method, yields no row.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.DataAssets;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetDataAssetsTest {

    @Test
    void findsEntitiesDtosAndRecords() {
        // Each row is flattened into one string, so containsExactly checks order, count and
        // content together. The property count matches the fields listed in brackets: OrderDto has
        // two public fields, giving "dto with 2 properties". Methods are not counted, and Point's
        // components X and Y are not counted either, so Point reports 0.
        assertThat(rows(new FindDotnetDataAssets(), DataAssets.class, cs("src/Model/Orders.cs", """
                package Shop.Model;
                @Table("orders") class Order { public int Id; void Recalculate() { } }
                class OrderDto { public String Name; public int Quantity; }
                @DataContract class Message { void Send() { } }
                record Point(int X, int Y) { }
                class Service { void Run() { } }
                """))
        ).extracting(r -> r.getClassName() + " " + r.getAssetType() + ": " + r.getDescription() + " [" + r.getFields() + "]")
                .containsExactly(
                        "Shop.Model.Order entity: entity with 1 properties [int Id]",
                        "Shop.Model.OrderDto dto: dto with 2 properties [String Name, int Quantity]",
                        "Shop.Model.Message dto: dto with 0 properties []",
                        "Shop.Model.Point record: record with 0 properties []");
    }
}
