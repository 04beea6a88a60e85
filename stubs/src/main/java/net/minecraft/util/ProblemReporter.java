// Stand-in for Minecraft's ProblemReporter (the game is not available here): collects save/load problems by path and logs them.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    @FunctionalInterface
    interface PathElement {
        String get();
    }

    record FieldPathElement(String name) implements PathElement {
        @Override
        public String get() {
            return name;
        }
    }

    @FunctionalInterface
    interface Problem {
        String description();
    }

    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final String path;
        private final Logger logger;
        private final List<String> problems;

        public ScopedCollector(PathElement root, Logger logger) {
            this(root.get(), logger, new ArrayList<>());
        }

        private ScopedCollector(String path, Logger logger, List<String> problems) {
            this.path = path;
            this.logger = logger;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new ScopedCollector(path + "." + child.get(), logger, problems);
        }

        @Override
        public void report(Problem problem) {
            problems.add(path + ": " + problem.description());
        }

        @Override
        public void close() {
            if (!problems.isEmpty()) {
                logger.warn("Problems while saving or loading:\n{}", String.join("\n", problems));
            }
        }
    }
}
