/*
 * Runs one C# file and four stub type declarations through the Entity Framework connections
 * recipe, then checks the DatabaseConnections rows in their exact order. The stub strings declare
 * the imported DbContext, ModelBuilder, SqlConnection and SqlMapper types, so the recipe can
 * resolve those types by their fully qualified names.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.DatabaseConnections;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindEntityFrameworkConnectionsTest {

    @Test
    void findsContextsEntitiesRelationshipsDapperAndAdoNet() {
        // ShopContext extends DbContext, so it gives a context row. The HasMany call in
        // OnModelCreating adds a relationship row whose repository column holds ModelBuilder.
        // Order takes its table name from @Table. Customer, marked with @Key, gets a table named
        // after its class. Plain has neither annotation and gives no row. In Repo, new
        // SqlConnection yields an ADO.NET row typed SqlServer, and the static SqlMapper.Query call
        // yields a Dapper row.
        assertThat(rows(new FindEntityFrameworkConnections(), DatabaseConnections.class, cs("src/Data/Shop.cs", """
                package Shop.Data;
                import Microsoft.EntityFrameworkCore.DbContext;
                import Microsoft.EntityFrameworkCore.ModelBuilder;
                import System.Data.SqlClient.SqlConnection;
                import Dapper.SqlMapper;
                class ShopContext extends DbContext {
                    void OnModelCreating(ModelBuilder b) { b.HasMany(); }
                }
                @Table("orders") class Order { public int Id; }
                class Customer { @Key public int Id; }
                class Plain { public int Id; }
                class Repo { void Load() { new SqlConnection(); SqlMapper.Query(); } }
                """,
                "package Microsoft.EntityFrameworkCore; public class DbContext {}",
                "package Microsoft.EntityFrameworkCore; public class ModelBuilder { public Object HasMany() { return null; } }",
                "package System.Data.SqlClient; public class SqlConnection {}",
                "package Dapper; public class SqlMapper { public static Object Query() { return null; } }"))
        ).extracting(r -> r.getFramework() + " " + r.getTableName() + " " + r.getEntityClass() + " " +
                          r.getRepositoryClass() + " " + r.getDatabaseType())
                .containsExactly(
                        "Entity Framework Core null null Shop.Data.ShopContext null",
                        "Entity Framework Core null Shop.Data.ShopContext Microsoft.EntityFrameworkCore.ModelBuilder relationship",
                        "Entity Framework Core orders Shop.Data.Order null null",
                        "Entity Framework Core Customer Shop.Data.Customer null null",
                        "ADO.NET null null System.Data.SqlClient.SqlConnection SqlServer",
                        "Dapper null null Dapper.SqlMapper null");
    }
}
