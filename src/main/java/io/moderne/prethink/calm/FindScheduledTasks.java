/*
 * Walks Java source trees and writes one ScheduledTasks row for each method it recognises as a
 * scheduled or timer-driven task. Class visits work out whether the current class is a Quartz job
 * and store that in two visitor fields. Method visits then read those fields and also match each
 * leading annotation by exact fully qualified name. Schedule details come only from literal named
 * annotation attributes, through extractAttributeValue and extractLiteralValue, and each row
 * records a schedule type, an expression and an optional initial delay.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ScheduledTasks;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects scheduled/timer APIs and emits data to {@link ScheduledTasks}.
 * <p>
 * Supported:
 * <ul>
 *   <li>Spring: @Scheduled, @Schedules</li>
 *   <li>Quartz: org.quartz.Job implementations, QuartzJobBean subclasses</li>
 *   <li>Jakarta/Javax EJB Timer: @Schedule (EJB), @Timeout</li>
 *   <li>JobRunr: @Recurring</li>
 *   <li>Quarkus: @Scheduled</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindScheduledTasks extends Recipe {

    /**
     * Rows from every visitor go into this one table, which is grouped under "architecture". Being
     * transient keeps it out of Lombok's generated equals and hashCode.
     */
    transient ScheduledTasks scheduledTasks = new ScheduledTasks(this).withGroup("architecture");

    /**
     * Each of these names is compared with String.equals against a resolved annotation type, so an
     * annotation only matches when its type is exactly this one.
     */
    private static final String SPRING_SCHEDULED =
            "org.springframework.scheduling.annotation.Scheduled";
    private static final String SPRING_SCHEDULES =
            "org.springframework.scheduling.annotation.Schedules";

    /**
     * Checked against the interfaces listed on the class's own type and its immediate supertype,
     * by exact name.
     */
    private static final String QUARTZ_JOB = "org.quartz.Job";
    private static final String SPRING_QUARTZ_JOB_BEAN =
            "org.springframework.scheduling.quartz.QuartzJobBean";

    private static final String JAKARTA_SCHEDULE = "jakarta.ejb.Schedule";
    private static final String JAVAX_SCHEDULE = "javax.ejb.Schedule";
    private static final String JAKARTA_TIMEOUT = "jakarta.ejb.Timeout";
    private static final String JAVAX_TIMEOUT = "javax.ejb.Timeout";

    private static final String JOBRUNR_RECURRING =
            "org.jobrunr.jobs.annotations.Recurring";

    private static final String QUARKUS_SCHEDULED = "io.quarkus.scheduler.Scheduled";

    @Getter
    final String displayName = "Find scheduled tasks";

    @Getter
    final String description = "Identify scheduled tasks and background jobs in the application. " +
            "Supports Spring @Scheduled, Quarkus @Scheduled, Quartz Job, Jakarta/Javax EJB Timer, and JobRunr @Recurring annotations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A fresh anonymous visitor is built on each call, so the Quartz fields below start out
        // false and null for every visitor instance.
        return new JavaIsoVisitor<ExecutionContext>() {
            // Per-visitor state: every class declaration resets it and restores the enclosing
            // class's values on the way out, so method visits read their own class's flags.
            private boolean isQuartzJob;
            @Nullable
            private String quartzFramework;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Classes without type attribution are returned without calling super, so none of
                // their methods or nested classes are visited and they add no rows.
                if (classDecl.getType() == null) {
                    return classDecl;
                }
                // Saving the outer values lets a nested class reset the flags without clearing
                // them for its enclosing class. For example, a Job class that holds a nested
                // helper gets its flags back after the helper is visited, so a later execute
                // method in the outer class is still recorded.
                boolean outerIsQuartzJob = isQuartzJob;
                @Nullable String outerQuartzFramework = quartzFramework;
                isQuartzJob = false;
                quartzFramework = null;

                // Check for Quartz Job interface
                if (classDecl.getType().getInterfaces() != null) {
                    // The loop does not stop at the first match, but setting the same two values
                    // again has no further effect.
                    for (JavaType.FullyQualified iface : classDecl.getType().getInterfaces()) {
                        if (QUARTZ_JOB.equals(iface.getFullyQualifiedName())) {
                            isQuartzJob = true;
                            quartzFramework = "Quartz";
                        }
                    }
                }

                // Check for QuartzJobBean superclass
                JavaType.FullyQualified supertype = classDecl.getType().getSupertype();
                if (supertype != null && SPRING_QUARTZ_JOB_BEAN.equals(supertype.getFullyQualifiedName())) {
                    isQuartzJob = true;
                    quartzFramework = "Quartz";
                }

                // The super call visits the class body, and each visitMethodDeclaration reached
                // from it sees the flags set above. The restore has to come after it.
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                isQuartzJob = outerIsQuartzJob;
                quartzFramework = outerQuartzFramework;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Neither this early return nor the normal return at the end calls super. Because
                // of that, local and anonymous classes inside method bodies are never visited.
                if (method.getMethodType() == null) {
                    return method;
                }

                // The class name comes from the method's declaring type and not from the enclosing
                // J.ClassDeclaration.
                String className = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                // This throws if no SourceFile is on the cursor path. During a normal visit of a
                // compilation unit there is always one.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                String methodSignature = method.getMethodType().toString();

                // Check method annotations
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    // An annotation whose type cannot be resolved to a fully qualified type is
                    // skipped, and it adds no row.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) continue;
                    String annoFqn = annoType.getFullyQualifiedName();

                    // Spring @Scheduled
                    if (SPRING_SCHEDULED.equals(annoFqn)) {
                        emitSpringScheduled(ctx, annotation, sourcePath, className,
                                method.getSimpleName(), methodSignature);
                    }

                    // Spring @Schedules (container for multiple @Scheduled)
                    if (SPRING_SCHEDULES.equals(annoFqn) && annotation.getArguments() != null) {
                        // Handles a single nested annotation argument and an array initializer.
                        // For example, @Schedules({@Scheduled(cron = "a"), @Scheduled(fixedRate =
                        // 5)}) gives two Spring rows, one "cron" with "a" and one "fixedRate" with
                        // "5".
                        for (Expression arg : annotation.getArguments()) {
                            if (arg instanceof J.Annotation) {
                                emitSpringScheduled(ctx, (J.Annotation) arg, sourcePath,
                                        className, method.getSimpleName(), methodSignature);
                            }
                            if (arg instanceof J.NewArray) {
                                J.NewArray newArray = (J.NewArray) arg;
                                if (newArray.getInitializer() != null) {
                                    for (Expression elem : newArray.getInitializer()) {
                                        if (elem instanceof J.Annotation) {
                                            emitSpringScheduled(ctx, (J.Annotation) elem, sourcePath,
                                                    className, method.getSimpleName(), methodSignature);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Jakarta/Javax EJB @Schedule
                    if (JAKARTA_SCHEDULE.equals(annoFqn) || JAVAX_SCHEDULE.equals(annoFqn)) {
                        // Builds a three-field "second minute hour" string from the literal
                        // attributes. Missing fields become 0, as EJB defaults second, minute and
                        // hour to "0". For example hour = "2", minute = "30" gives "0 30 2", and
                        // no attributes gives "0 0 0". Other attributes are not read.
                        String hour = extractAttributeValue(annotation, "hour");
                        String minute = extractAttributeValue(annotation, "minute");
                        String second = extractAttributeValue(annotation, "second");
                        StringBuilder cronExpr = new StringBuilder();
                        if (second != null) {
                            cronExpr.append(second);
                        } else {
                            cronExpr.append("0");
                        }
                        cronExpr.append(" ");
                        if (minute != null) {
                            cronExpr.append(minute);
                        } else {
                            cronExpr.append("0");
                        }
                        cronExpr.append(" ");
                        if (hour != null) {
                            cronExpr.append(hour);
                        } else {
                            cronExpr.append("0");
                        }

                        // Both the jakarta and javax annotations are written with the same
                        // framework label, and no delay is recorded.
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath,
                                className,
                                method.getSimpleName(),
                                methodSignature,
                                "Jakarta EJB Timer",
                                "cron",
                                cronExpr.toString(),
                                null
                        ));
                    }

                    // Jakarta/Javax EJB @Timeout
                    if (JAKARTA_TIMEOUT.equals(annoFqn) || JAVAX_TIMEOUT.equals(annoFqn)) {
                        // A timeout method gets a "trigger" row with no expression and no delay.
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath,
                                className,
                                method.getSimpleName(),
                                methodSignature,
                                "Jakarta EJB Timer",
                                "trigger",
                                null,
                                null
                        ));
                    }

                    // JobRunr @Recurring
                    if (JOBRUNR_RECURRING.equals(annoFqn)) {
                        // A null check decides the type. A cron that is not a literal, such as a
                        // constant reference, gives null and so a "trigger" row. An empty literal
                        // cron still counts as "cron", with an empty expression.
                        String cron = extractAttributeValue(annotation, "cron");
                        String scheduleType = cron != null ? "cron" : "trigger";
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath,
                                className,
                                method.getSimpleName(),
                                methodSignature,
                                "JobRunr",
                                scheduleType,
                                cron,
                                null
                        ));
                    }

                    // Quarkus @Scheduled
                    if (QUARKUS_SCHEDULED.equals(annoFqn)) {
                        String cron = extractAttributeValue(annotation, "cron");
                        String every = extractAttributeValue(annotation, "every");
                        String delay = extractAttributeValue(annotation, "delay");
                        String scheduleType;
                        String expression;

                        // Priority is cron, then every, and empty strings count as absent. For
                        // example, cron = "" and every = "10s" gives "fixedRate" with "10s".
                        // Setting neither gives "trigger" with a null expression.
                        if (StringUtils.isNotEmpty(cron)) {
                            scheduleType = "cron";
                            expression = cron;
                        } else if (StringUtils.isNotEmpty(every)) {
                            scheduleType = "fixedRate";
                            expression = every;
                        } else {
                            scheduleType = "trigger";
                            expression = null;
                        }

                        // The delay is stored only when it is a non-empty literal, so delay = ""
                        // is recorded as null.
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath,
                                className,
                                method.getSimpleName(),
                                methodSignature,
                                "Quarkus",
                                scheduleType,
                                expression,
                                StringUtils.isNotEmpty(delay) ? delay : null
                        ));
                    }
                }

                // Quartz Job.execute()
                if (isQuartzJob && "execute".equals(method.getSimpleName())) {
                    scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                            sourcePath,
                            className,
                            method.getSimpleName(),
                            methodSignature,
                            quartzFramework,
                            "trigger",
                            null,
                            null
                    ));
                }

                // QuartzJobBean.executeInternal()
                if (isQuartzJob && "executeInternal".equals(method.getSimpleName())) {
                    scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                            sourcePath,
                            className,
                            method.getSimpleName(),
                            methodSignature,
                            quartzFramework,
                            "trigger",
                            null,
                            null
                    ));
                }

                return method;
            }

            // Picks one schedule type by priority: cron, then fixedRate or fixedRateString, then
            // fixedDelay or fixedDelayString, and otherwise "trigger". Presence is tested with
            // null checks, not emptiness. For example, @Scheduled(fixedDelay = 5000, initialDelay
            // = 1000) gives "fixedDelay" with "5000" and a delay of "1000".
            private void emitSpringScheduled(ExecutionContext ctx, J.Annotation annotation,
                                             String sourcePath, String className, String methodName,
                                             String methodSignature) {
                String cron = extractAttributeValue(annotation, "cron");
                String fixedRate = extractAttributeValue(annotation, "fixedRate");
                String fixedRateString = extractAttributeValue(annotation, "fixedRateString");
                String fixedDelay = extractAttributeValue(annotation, "fixedDelay");
                String fixedDelayString = extractAttributeValue(annotation, "fixedDelayString");
                String initialDelay = extractAttributeValue(annotation, "initialDelay");
                String initialDelayString = extractAttributeValue(annotation, "initialDelayString");

                String scheduleType;
                String expression;
                if (cron != null) {
                    scheduleType = "cron";
                    expression = cron;
                } else if (fixedRate != null || fixedRateString != null) {
                    scheduleType = "fixedRate";
                    // When both forms are present, the numeric attribute wins over its String
                    // variant. For example, fixedRate = 10 with fixedRateString = "20" gives "10".
                    expression = fixedRate != null ? fixedRate : fixedRateString;
                } else if (fixedDelay != null || fixedDelayString != null) {
                    scheduleType = "fixedDelay";
                    expression = fixedDelay != null ? fixedDelay : fixedDelayString;
                } else {
                    scheduleType = "trigger";
                    expression = null;
                }

                // The numeric initialDelay is likewise preferred, and the result is null when
                // neither is a literal.
                String delay = initialDelay != null ? initialDelay : initialDelayString;

                scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                        sourcePath,
                        className,
                        methodName,
                        methodSignature,
                        "Spring",
                        scheduleType,
                        expression,
                        delay
                ));
            }

            @Nullable
            private String extractAttributeValue(J.Annotation annotation, String attrName) {
                if (annotation.getArguments() == null) return null;
                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // The empty string covers assignment targets that are not plain
                        // identifiers, so such arguments never match a name.
                        String name = assignment.getVariable() instanceof J.Identifier
                                ? ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                        if (attrName.equals(name)) {
                            return extractLiteralValue(assignment.getAssignment());
                        }
                    }
                }
                return null;
            }

            @Nullable
            private String extractLiteralValue(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value != null ? value.toString() : null;
                }
                return null;
            }
        };
    }
}
