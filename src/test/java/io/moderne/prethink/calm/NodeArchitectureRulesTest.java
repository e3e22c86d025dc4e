/*
 * Runs the nine Node architecture recipes as one job over a single parsed project built from edge
 * cases, then checks each data table the job fills. Each source file targets one group of rules.
 * src/startup.ts repeats the same kinds of calls inside callbacks, promise chains and other calls'
 * arguments, so nested detection is covered too. Every assertion uses containsExactlyInAnyOrder,
 * so inputs that must yield no row are checked as strictly as those that must yield one.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.NodeProjects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.RecipeRun;
import org.openrewrite.prethink.table.DatabaseConnections;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;
import org.openrewrite.prethink.table.ExternalServiceCalls;
import org.openrewrite.prethink.table.MessagingConnections;
import org.openrewrite.prethink.table.SecurityConfiguration;
import org.openrewrite.prethink.table.ServiceEndpoints;

import java.nio.file.Path;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The rules of the Node architecture recipes on one project of edge cases.
 */
class NodeArchitectureRulesTest {

    /**
     * JUnit gives each run a fresh temporary directory, which serves as the project root passed to
     * NodeProjects.parse.
     */
    @Test
    void rulesAndBranches(@TempDir Path dir) {
        RecipeRun run = run(job(new FindNestJSEndpoints(), new FindExpressEndpoints(), new FindTypeORMEntities(), new FindMongooseSchemas(),
          new FindPrismaUsage(), new FindNodeHttpClients(), new FindNodeMessaging(), new FindNodeSecurityConfig(), new FindNodeErrorPatterns()),
          NodeProjects.parse(dir,
            "src/routes.ts", """
              import express from 'express';
              import cors from 'cors';
              const app = express();
              const router = express.Router();
              const wrap = (f: express.RequestHandler) => f;
              const requireAuth: express.RequestHandler = (req, res, next) => next();
              app.get('title');
              app.get('users', (req, res) => res.end());
              router.delete('/users/:id', requireAuth, removeUser);
              router.get('/health', wrap((req, res) => res.end()));
              app.use(express.json(), cors());
              function removeUser(req: express.Request, res: express.Response) { res.end(); }
              """,
            "src/api.controller.ts", """
              import { Controller, Get, Post, Delete } from '@nestjs/common';
              @Controller()
              export class RootController {
                @Get() root() { return 'ok'; }
              }
              @Controller('/api/')
              export class ItemsController {
                @Post('/items') add() { return 1; }
                @Delete(':id') remove() { return 1; }
                helper() { return 0; }
              }
              export class NotAController {
                @Get('x') x() { return 1; }
              }
              """,
            "src/entities.ts", """
              import { Entity, PrimaryColumn } from 'typeorm';
              import mongoose from 'mongoose';
              @Entity({ name: 'line_items' })
              export class LineItem { @PrimaryColumn() id!: number; }
              @Entity()
              export class Invoice { @PrimaryColumn() id!: number; }
              const name = 'Dynamic';
              mongoose.model(name, new mongoose.Schema({}));
              """,
            "src/local-decorator.ts", """
              function Entity() { return (c: any) => c; }
              @Entity()
              export class NotAnOrmEntity {}
              """,
            "src/clients.ts", """
              import axios from 'axios';
              import amqp from 'amqplib';
              export async function sync() {
                await axios.get('/relative');
                await axios.post('https://other.example.com');
                await fetch('https://api.example.com/x');
                const channel = await (await amqp.connect('amqp://rabbit')).createChannel();
                await channel.consume('jobs', m => m);
              }
              """,
            "src/service.ts", """
              export class Service {
                run() {
                  try { work(); } catch (e) { throw e; }
                  try { work(); } catch (e) {}
                  try { work(); } catch (e: unknown) { retry(); }
                  try { work(); } finally { try { retry(); } catch (e: any) { throw e; } }
                  try { work(); } catch (e) { try { retry(); } catch (again: unknown) {} }
                }
              }
              function work() {}
              function retry() {}
              """,
            // Calls nested in callbacks, chains and other calls' arguments
            "src/startup.ts", """
              import express from 'express';
              import mongoose from 'mongoose';
              import amqp from 'amqplib';
              import axios from 'axios';
              import got from 'got';
              import jwt from 'jsonwebtoken';
              import { PrismaClient } from '@prisma/client';
              const app = express();
              const prisma = new PrismaClient();
              mongoose.connect('mongodb://db/shop').then(() => {
                mongoose.model('Product', new mongoose.Schema({}));
                app.get('/products', async (req, res) => {
                  jwt.verify(String(req.headers.authorization), 'secret');
                  res.json(await prisma.product.findMany());
                });
              });
              export async function relay() {
                const channel = await (await amqp.connect('amqp://rabbit')).createChannel();
                channel.assertQueue('requests').then(() => channel.sendToQueue('replies', Buffer.from('x')));
                await axios.post('https://audit.example.com/levels', await got('https://stock.example.com/level').json());
              }
              """,
            // What prisma generate would write for the model
            "src/prisma.d.ts", """
              declare module '@prisma/client' {
                export class PrismaClient {
                  product: { findMany(): Promise<unknown[]> };
                }
              }
              """));

        // Three calls yield no endpoint: app.get('title'), which has no handler; app.get('users',
        // ...), whose path lacks a leading slash; and app.use. Behind middleware the handler is
        // the last argument (removeUser), a wrapped handler takes the wrapper's name (wrap), and
        // an inline arrow is named anonymous, even inside the mongoose then callback. Express rows
        // use the file path as service class and NestJS rows the controller. NestJS joins paths
        // with single slashes: '/api/' and '/items' give '/api/items', and an empty @Controller()
        // with @Get() gives '/'. helper and NotAController add nothing.
        assertThat(rows(run, ServiceEndpoints.class)).extracting(ServiceEndpoints.Row::getHttpMethod,
            ServiceEndpoints.Row::getPath, ServiceEndpoints.Row::getMethodName, ServiceEndpoints.Row::getServiceClass)
          .containsExactlyInAnyOrder(
            tuple("DELETE", "/users/:id", "removeUser", "src/routes.ts"),
            tuple("GET", "/health", "wrap", "src/routes.ts"),
            tuple("GET", "/products", "anonymous", "src/startup.ts"),
            tuple("GET", "/", "root", "RootController"),
            tuple("POST", "/api/items", "add", "ItemsController"),
            tuple("DELETE", "/api/:id", "remove", "ItemsController"));
        // An @Entity name option sets the table, and @Entity() falls back to the class name.
        // mongoose.model takes its string first argument, and the Prisma call gives the model
        // property product as both table and entity. mongoose.model called with the variable name
        // gives no row, and neither does the class under the locally declared Entity decorator.
        assertThat(rows(run, DatabaseConnections.class)).extracting(DatabaseConnections.Row::getTableName,
            DatabaseConnections.Row::getEntityClass)
          .containsExactlyInAnyOrder(tuple("line_items", "LineItem"), tuple("Invoice", "Invoice"),
            tuple("Product", "Product"), tuple("product", "product"));
        // The two axios calls in src/clients.ts produce a single expected row, with the fallback
        // target 'External Service' and a null base URL. A full URL fills both target and base
        // URL, and this holds for the got call sitting inside the axios.post argument list.
        assertThat(rows(run, ExternalServiceCalls.class)).extracting(ExternalServiceCalls.Row::getClientType,
            ExternalServiceCalls.Row::getTargetService, ExternalServiceCalls.Row::getBaseUrl)
          .containsExactlyInAnyOrder(tuple("axios", "External Service", null),
            tuple("fetch", "https://api.example.com/x", "https://api.example.com/x"),
            tuple("axios", "https://audit.example.com/levels", "https://audit.example.com/levels"),
            tuple("got", "https://stock.example.com/level", "https://stock.example.com/level"));
        // consume and assertQueue are both reported with role consumer, and sendToQueue inside the
        // then callback is reported as producer. connect and createChannel add no row.
        assertThat(rows(run, MessagingConnections.class)).extracting(MessagingConnections.Row::getDestination,
            MessagingConnections.Row::getRole)
          .containsExactlyInAnyOrder(tuple("jobs", "consumer"), tuple("requests", "consumer"), tuple("replies", "producer"));
        // cors() beside express.json() in one app.use gives a CORS row with no auth method, and
        // jwt.verify inside the route callback gives the JWT row. The requireAuth middleware adds
        // nothing.
        assertThat(rows(run, SecurityConfiguration.class)).extracting(SecurityConfiguration.Row::getConfigurationType,
            SecurityConfiguration.Row::getAuthMethod)
          .containsExactlyInAnyOrder(tuple("CORS", null), tuple("Authentication", "JWT"));
        // There is one row per catch clause, all credited to Service.run, including catches nested
        // in a finally block and in another catch. An untyped catch variable is reported as Error
        // and an annotated one by its annotation. A catch that only throws is rethrow, an empty
        // one is ignore, and any other body is handle. The outer catch of the last try counts as
        // handle because it holds the inner try, and the finally-only try adds no row itself.
        assertThat(rows(run, ErrorHandlingPatterns.class)).extracting(ErrorHandlingPatterns.Row::getClassName,
            ErrorHandlingPatterns.Row::getMethodName, ErrorHandlingPatterns.Row::getExceptionTypes,
            ErrorHandlingPatterns.Row::getHandlingStrategy)
          .containsExactlyInAnyOrder(
            tuple("Service", "run", "Error", "rethrow"),
            tuple("Service", "run", "Error", "ignore"),
            tuple("Service", "run", "unknown", "handle"),
            tuple("Service", "run", "any", "rethrow"),
            tuple("Service", "run", "Error", "handle"),
            tuple("Service", "run", "unknown", "ignore"));
    }
}
