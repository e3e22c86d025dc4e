/*
 * Runs the Node architecture recipes plus a DependencyInsight over one small Express and NestJS
 * project, then checks one data table per assertion. The sources give each recipe a typical case:
 * an Express app with a router, a TypeORM entity, a Mongoose model, an AMQP publisher and a NestJS
 * controller. Four assertions use containsExactly and three use containsExactlyInAnyOrder, so
 * extra rows fail them. The dependency check only uses contains, so rows for other packages are
 * allowed.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.NodeProjects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.RecipeRun;
import org.openrewrite.javascript.search.DependencyInsight;
import org.openrewrite.javascript.table.NodeDependenciesInUse;
import org.openrewrite.prethink.table.DatabaseConnections;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;
import org.openrewrite.prethink.table.ExternalServiceCalls;
import org.openrewrite.prethink.table.MessagingConnections;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.prethink.table.SecurityConfiguration;
import org.openrewrite.prethink.table.ServiceEndpoints;

import java.nio.file.Path;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Architecture discovery on a Node.js project parsed by rewrite-javascript, with the recipes in the
 * starters' order.
 */
class NodeArchitectureTest {

    /**
     * JUnit's temporary directory serves as the project root passed to NodeProjects.parse, so each
     * run starts empty.
     */
    @Test
    void discoversAnExpressAndNestProject(@TempDir Path dir) {
        // FindNodeProjectMetadata runs first and DependencyInsight last. DependencyInsight uses
        // the "*" pattern, which lets both express and axios reach NodeDependenciesInUse.
        RecipeRun run = run(job(new FindNodeProjectMetadata(), new FindNestJSEndpoints(), new FindExpressEndpoints(), new FindTypeORMEntities(),
          new FindMongooseSchemas(), new FindPrismaUsage(), new FindNodeHttpClients(), new FindNodeMessaging(),
          new FindNodeSecurityConfig(), new FindNodeErrorPatterns(), new DependencyInsight("*", null, null)),
          NodeProjects.parse(dir,
            "src/app.ts", """
              import express from 'express';
              import cors from 'cors';
              import helmet from 'helmet';
              import axios from 'axios';
              import winston from 'winston';
              const logger = winston.createLogger();
              const app = express();
              const router = express.Router();
              app.use(cors());
              app.use(helmet());
              app.get('/orders', listOrders);
              router.post('/orders/:id/pay', async (req, res) => {
                try {
                  await axios.post('https://payments.example.com/charge', req.body);
                } catch (err) {
                  logger.error('payment failed', err);
                  res.status(502).end();
                }
              });
              app.use('/api', router);
              function listOrders(req: express.Request, res: express.Response) { res.json([]); }
              """,
            "src/order.entity.ts", """
              import { Entity, PrimaryGeneratedColumn } from 'typeorm';
              @Entity('orders')
              export class Order {
                @PrimaryGeneratedColumn() id!: number;
              }
              """,
            "src/customer.model.ts", """
              import mongoose from 'mongoose';
              export const Customer = mongoose.model('Customer', new mongoose.Schema({ name: String }));
              """,
            "src/events.ts", """
              import amqp from 'amqplib';
              export async function publish() {
                const channel = await (await amqp.connect('amqp://rabbit')).createChannel();
                channel.sendToQueue('invoices', Buffer.from('x'));
              }
              """,
            "src/users.controller.ts", """
              import { Controller, Get, Param } from '@nestjs/common';
              @Controller('users')
              export class UsersController {
                @Get(':id')
                findOne(@Param('id') id: string) { return id; }
              }
              """));

        // None of the listed sources is a package.json, so the single metadata row comes from the
        // project that NodeProjects.parse builds around them.
        assertThat(rows(run, ProjectMetadata.class)).extracting(ProjectMetadata.Row::getSourcePath,
            ProjectMetadata.Row::getArtifactId, ProjectMetadata.Row::getVersion, ProjectMetadata.Row::getDescription)
          .containsExactly(tuple("package.json", "orders-api", "1.2.0", "Orders service"));
        assertThat(rows(run, ServiceEndpoints.class)).extracting(ServiceEndpoints.Row::getEntityId,
            ServiceEndpoints.Row::getPath, ServiceEndpoints.Row::getMethodName, ServiceEndpoints.Row::getFramework)
          .containsExactlyInAnyOrder(
            tuple("endpoint:src/app.ts#GET:/orders", "/orders", "listOrders", "Express"),
            tuple("endpoint:src/app.ts#POST:/orders/:id/pay", "/orders/:id/pay", "anonymous", "Express"),
            tuple("endpoint:UsersController#findOne", "/users/:id", "findOne", "NestJS"));
        // @Entity('orders') takes the table from its string argument, and mongoose.model takes it
        // from its first argument, 'Customer'.
        assertThat(rows(run, DatabaseConnections.class)).extracting(DatabaseConnections.Row::getTableName,
            DatabaseConnections.Row::getFramework)
          .containsExactlyInAnyOrder(tuple("orders", "TypeORM"), tuple("Customer", "Mongoose"));
        // Only the axios call inside the router callback is expected; the winston logger and
        // amqp.connect add no external call.
        assertThat(rows(run, ExternalServiceCalls.class)).extracting(ExternalServiceCalls.Row::getTargetService,
            ExternalServiceCalls.Row::getClientType)
          .containsExactly(tuple("https://payments.example.com/charge", "axios"));
        // sendToQueue on the channel yields the single producer row, with the broker reported as
        // AMQP.
        assertThat(rows(run, MessagingConnections.class)).extracting(MessagingConnections.Row::getDestination,
            MessagingConnections.Row::getRole, MessagingConnections.Row::getBroker)
          .containsExactly(tuple("invoices", "producer", "AMQP"));
        // cors() gives CORS and helmet() gives SecurityHeaders.
        assertThat(rows(run, SecurityConfiguration.class)).extracting(SecurityConfiguration.Row::getConfigurationType)
          .containsExactlyInAnyOrder("CORS", "SecurityHeaders");
        // The single catch calls logger.error before responding, and it is classed as log.
        assertThat(rows(run, ErrorHandlingPatterns.class)).extracting(ErrorHandlingPatterns.Row::getSourcePath,
            ErrorHandlingPatterns.Row::getHandlingStrategy)
          .containsExactly(tuple("src/app.ts", "log"));
        // The versions come from the project NodeProjects.parse builds, since no source above
        // names them.
        assertThat(rows(run, NodeDependenciesInUse.class)).extracting(NodeDependenciesInUse.Row::getPackageName,
            NodeDependenciesInUse.Row::getVersion, NodeDependenciesInUse.Row::getScope)
          .contains(tuple("express", "4.22.3", "dependencies"), tuple("axios", "1.22.0", "dependencies"));
    }
}
